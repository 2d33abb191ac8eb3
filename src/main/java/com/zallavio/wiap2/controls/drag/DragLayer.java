package com.zallavio.wiap2.controls.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Holds the word rows and the letter rows. Its touch events go to the DragController, and the
 * picture of a dragged tile is drawn inside it.
 */
public class DragLayer extends RelativeLayout implements DragSource {

    private DragController mDragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDragController(DragController controller) {
        mDragController = controller;
        controller.setDragLayer(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragController != null && mDragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController != null && mDragController.onTouchEvent(ev);
    }

    @Override
    public void onDropCompleted(View target, boolean success) {
    }

    @Override
    public boolean allowDrag() {
        return true;
    }

}
