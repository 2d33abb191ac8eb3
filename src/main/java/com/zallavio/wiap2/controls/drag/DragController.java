package com.zallavio.wiap2.controls.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Runs a drag: a picture of the dragged view follows the finger, the drop targets under it get
 * enter, over and exit, and the drop goes to the target under the finger. With DRAG_ACTION_MOVE
 * the dragged view is hidden during the drag. After an accepted drop the target decides what the
 * view shows; after a drop on nothing it is shown again.
 */
public class DragController {

    public static final int DRAG_ACTION_MOVE = 0;

    private Context mContext;
    private DragLayer mDragLayer;
    private ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();

    private boolean mDragging;
    private DragSource mDragSource;
    private Object mDragInfo;
    private View mOriginator;
    private DragView mDragView;
    private DropTarget mLastDropTarget;

    // Screen coordinates of the last ACTION_DOWN
    private float mMotionDownX;
    private float mMotionDownY;
    // Where the finger holds the picture
    private int mTouchOffsetX;
    private int mTouchOffsetY;

    public DragController(Context context) {
        mContext = context;
    }

    void setDragLayer(DragLayer dragLayer) {
        mDragLayer = dragLayer;
    }

    public void addDropTarget(DropTarget target) {
        mDropTargets.add(target);
    }

    /**
     * A view that has no size yet has nothing to draw, so it starts no drag.
     */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        if (v.getWidth() <= 0 || v.getHeight() <= 0 || mDragLayer == null)
            return;

        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));

        mDragSource = source;
        mDragInfo = dragInfo;
        mOriginator = v;
        mLastDropTarget = null;
        mDragging = true;

        // The picture is held at its centre, so a drag lifted from a slot starts under the finger
        mTouchOffsetX = bitmap.getWidth() / 2;
        mTouchOffsetY = bitmap.getHeight() / 2;
        mDragView = new DragView(mContext, bitmap);
        mDragLayer.addView(mDragView, new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        moveDragView(mMotionDownX, mMotionDownY);

        if (dragAction == DRAG_ACTION_MOVE)
            v.setVisibility(View.GONE);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMotionDownX = ev.getRawX();
                mMotionDownY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging)
                    endDrag(drop(ev.getRawX(), ev.getRawY()));
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging)
                    endDrag(false);
                break;
        }
        return mDragging;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging)
            return false;

        float x = ev.getRawX();
        float y = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                moveDragView(x, y);
                DropTarget target = findDropTarget(x, y);
                if (target != mLastDropTarget && mLastDropTarget != null)
                    mLastDropTarget.onDragExit(mDragSource, (int) x, (int) y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                if (target != null) {
                    if (target != mLastDropTarget)
                        target.onDragEnter(mDragSource, (int) x, (int) y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                    else
                        target.onDragOver(mDragSource, (int) x, (int) y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                }
                mLastDropTarget = target;
                break;
            case MotionEvent.ACTION_UP:
                endDrag(drop(x, y));
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
        }
        return true;
    }

    private boolean drop(float x, float y) {
        DropTarget target = findDropTarget(x, y);
        if (target == null)
            return false;

        target.onDragExit(mDragSource, (int) x, (int) y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
        mLastDropTarget = null;
        if (!target.acceptDrop(mDragSource, (int) x, (int) y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo)) {
            mDragSource.onDropCompleted((View) target, false);
            return false;
        }
        target.onDrop(mDragSource, (int) x, (int) y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
        mDragSource.onDropCompleted((View) target, true);
        return true;
    }

    private void endDrag(boolean accepted) {
        if (!accepted) {
            mOriginator.setVisibility(View.VISIBLE);
            if (mLastDropTarget != null)
                mLastDropTarget.onDragExit(mDragSource, 0, 0, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
        }
        mDragLayer.removeView(mDragView);
        mDragView = null;
        mLastDropTarget = null;
        mDragging = false;
    }

    /**
     * Targets that aren't shown, such as rows taken off the screen, are passed over.
     */
    private DropTarget findDropTarget(float x, float y) {
        int[] location = new int[2];
        for (int i = mDropTargets.size() - 1; i >= 0; i--) {
            View view = (View) mDropTargets.get(i);
            if (!view.isShown())
                continue;
            view.getLocationOnScreen(location);
            if (x >= location[0] && x < location[0] + view.getWidth() && y >= location[1] && y < location[1] + view.getHeight())
                return mDropTargets.get(i);
        }
        return null;
    }

    private void moveDragView(float x, float y) {
        int[] location = new int[2];
        mDragLayer.getLocationOnScreen(location);
        mDragView.setX(x - location[0] - mTouchOffsetX);
        mDragView.setY(y - location[1] - mTouchOffsetY);
    }

}
