/*
 * A square answer slot that takes one Letter tile, by drag and drop or by setButton. It hides the
 * tile and shows its letter, and hands the tile back when it is replaced or when the slot's text
 * is pressed to drag it out again. The tile's LetterContainer count is lowered when the tile
 * enters a slot and raised when it leaves. letter holds the expected character used by isCorrect,
 * flash and reveal. Once locked, the slot ignores presses and hover and pushes back dropped tiles;
 * in blurred mode its text is shown through a swirl filter.
 */
package com.zallavio.wiap2.controls.drag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageSwirlFilter;

public class LetterTarget extends RelativeLayout implements DropTarget {

    private DragController mDragController;
    private DragLayer mDragLayer;
    private TextView letterTextView;
    private Context context;
    public boolean blurred;
    private LetterTargetListener listener;
    /**
     * The tile held here, or null when the slot is empty. Its grandparent must be a
     * LetterContainer, since every hand-over casts it to reach the count.
     */
    public Button currentLetter;
    public char letter;
    /**
     * Set only by lockLetter and never cleared in this class.
     */
    private boolean isLocked;

    public LetterTarget(final Context context, DragController dragController, DragLayer dragLayer, boolean blurred) {

        super(context);
        this.blurred = blurred;
        this.context = context;
        mDragController = dragController;
        mDragLayer = dragLayer;

        Drawable bg;
        bg = context.getResources().getDrawable(R.drawable.target_letter_bg);
        setBackgroundDrawable(bg);

        // Ten slots per row after a 30 px margin: a 1080 px screen gives (1080 - 30) / 10 = 105,
        // which the + 0.5 leaves at 105 px square.
        int width = (int) (((getResources().getDisplayMetrics().widthPixels - 30) / 10.0f) + 0.5f);

        setLayoutParams(new RelativeLayout.LayoutParams(width, width));

        Typeface fontHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
        letterTextView = new TextView(context);
        letterTextView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        letterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        letterTextView.setTypeface(fontHeader);
        letterTextView.setGravity(Gravity.CENTER);
        letterTextView.setTextColor(Color.BLACK);
        letterTextView.setShadowLayer(1, 1, 1, Color.WHITE);

        // Without a DragController the text gets no touch listener, so a held tile cannot be
        // pulled out by pressing it.
        if (mDragController != null) {
            letterTextView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    final int action = ev.getAction();

                    // Handle the touch on the letter here
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:

                            // A press on an unlocked slot that holds a tile empties the slot and
                            // starts dragging that tile, and returning true consumes the press. In
                            // any other case false is returned, so the event goes on.
                            if (!isLocked && currentLetter != null) {

                                // Check to see if we drag something
                                letterTextView.setText("");

                                // Clear our current one
                                if (currentLetter.getVisibility() == View.GONE)
                                    ((LetterContainer)currentLetter.getParent().getParent()).incCount();
                                // The count is raised only if the tile was hidden, so a tile that
                                // is already visible is not counted twice. The tile is passed to
                                // startDrag both as the dragged view and as the drag info.
                                currentLetter.setVisibility(View.VISIBLE);
                                setDefaultBg();
                                mDragController.startDrag(currentLetter, mDragLayer, currentLetter, DragController.DRAG_ACTION_MOVE);

                                // Cleared after startDrag, so if the tile is dropped back on this
                                // slot, onDrop finds it empty and does not hand a tile back.
                                currentLetter = null;
                                return true;
                            }
                            break;
                    }

                    return false;
                }
            });
        }

        addView(letterTextView);

        // Blur if set
        if (blurred) {
            // Runs at the first global layout and then removes itself, so the swirl is applied
            // once, to whatever text the view holds at that moment.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    Bitmap bmp = getBitmapFromView(letterTextView);
                    GPUImage gpuImage = new GPUImage(getContext());
                    // The filtered bitmap is produced inside the try, so if the filter fails, the
                    // plain text stays visible.
                    gpuImage.setFilter(new GPUImageSwirlFilter(3, 3, new PointF(0.5f,0.5f)));
                    gpuImage.setImage(bmp);

                    try {

                        Bitmap filteredBmp = gpuImage.getBitmapWithFilterApplied();

                        ImageView bgImage = new ImageView(getContext());
                        bgImage.setImageBitmap(filteredBmp);
                        bgImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // The text is hidden with alpha 0 rather than removed, so later setText
                        // calls still reach it.
                        letterTextView.setAlpha(0);
                        addView(bgImage);

                        RelativeLayout.LayoutParams olp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        olp.setMargins(0, 10, 0, 10);
                        bgImage.setLayoutParams(olp);

                    } catch (Exception ex) {
                    }

                    // remove global listener
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }


    /**
     * Measures the view with UNSPECIFIED specs so it takes its natural size, lays it out at the
     * origin, and draws it into an ARGB_8888 bitmap of that size. Bitmap.createBitmap rejects a
     * width or height of zero.
     */
    public static Bitmap getBitmapFromView(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),               Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return bitmap;
    }

    private void setDefaultBg() {
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg));
    }

    public void setEventListener(LetterTargetListener eventListener) {
        listener = eventListener;
    }

    public boolean isSet() {
        return currentLetter != null;
    }

    /**
     * As a hint, shows the expected letter in orange for 1.3 s, then shows the held tile's letter
     * again and the background that matches whether a tile is held; a slot locked meanwhile keeps
     * what locking set. The wait runs on a worker thread and the restore runs on the UI thread, so
     * context must be an Activity.
     */
    public void flash() {

        // A slot that is already locked is not flashed.
        if (!isLocked) {

            letterTextView.setText("" + letter);
            letterTextView.setTextColor(0xFFFFA742);
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));

            new Thread(new Runnable() {
                public void run() {
                    try {

                        Thread.sleep(1300);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                // A reveal or a solved word during the flash locked the slot
                                if (isLocked) return;
                                letterTextView.setTextColor(Color.BLACK);

                                // Set background depending on if we have letter or not
                                if (currentLetter == null)
                                    setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg));
                                else
                                    setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));

                                // Put back the letter of the tile held now, which a drop or a
                                // press during the flash may have changed
                                letterTextView.setText(currentLetter == null ? "" : currentLetter.getText());
                            }
                        });

                    } catch (InterruptedException e) {


                    }
                }
            }).start();
        }
    }

    /**
     * True only when a tile is held and its text equals the expected letter as a one-character
     * string; an empty slot is never correct.
     */
    public boolean isCorrect() {
        return currentLetter != null && currentLetter.getText().equals("" + letter);
    }

    /**
     * Places a tile without a drag. The previous tile is shown again and its container count
     * raised, then the new tile's container count is lowered and the tile hidden; null empties the
     * slot. Unlike onDrop, it does not check isLocked and does not call the listener.
     */
    public void setButton(Button b) {
        try {

            // Clear existing button
            if (currentLetter != null) {
                currentLetter.setVisibility(View.VISIBLE);
                ((LetterContainer)currentLetter.getParent().getParent()).incCount();
            }

            // Set new one
            currentLetter = b;
            // Update our count
            if (currentLetter != null)
                ((LetterContainer)currentLetter.getParent().getParent()).decCount();

            // If null, put target bg back
            if (currentLetter == null) {
                letterTextView.setText("");
                setDefaultBg();
            } else {
                currentLetter.setVisibility(View.GONE);
                letterTextView.setText(currentLetter.getText());
                setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
            }

        } catch (Exception e) {

        }
    }

    /**
     * Called by onDrop after an unlocked slot takes a tile.
     */
    public interface LetterTargetListener {
        void checkCorrect();
    }

    public void setLetter(char l) {
        letter = l;
    }

    /**
     * Shows the expected letter whether or not a tile is held. currentLetter is left as it is, so
     * isCorrect still reports on the held tile.
     */
    public void reveal() {
        letterTextView.setText("" + letter);
        lockLetter();
    }

    /**
     * Locking is permanent for this view: from here on, presses, hover, flash and drops leave the
     * slot as it is set here.
     */
    public void lockLetter() {
        isLocked = true;
        letterTextView.setTextColor(0xFFFFA742);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
    }

    public boolean isLocked() {
        return isLocked;
    }

    /* DROP TARGET SETTINGS */

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {

        // If locked, push current Letter back
        if (isLocked) {
            // A locked slot keeps its content; the dropped tile is only made visible again, with
            // no count change.
            Button droppedLetter = (Button)dragInfo;
            droppedLetter.setVisibility(View.VISIBLE);

        } else {

            // Put back the current letter if there is one
            if (currentLetter != null) {
                // The old tile goes back before the new one is taken. Swapping two tiles from the
                // same container therefore raises and then lowers its count, leaving it unchanged.
                currentLetter.setVisibility(View.VISIBLE);
                ((LetterContainer)currentLetter.getParent().getParent()).incCount();
            }

            // Set the current letter to incoming letter and hide it
            currentLetter = (Letter) dragInfo;
            // Update our count
            ((LetterContainer)currentLetter.getParent().getParent()).decCount();

            // dragInfo is cast to Letter, so only Letter tiles may be dropped here.
            currentLetter.setVisibility(View.GONE);
            // currentLetter and the text are updated before checkCorrect runs below, so the
            // listener sees the new tile through isCorrect.
            letterTextView.setText(currentLetter.getText());

            // Play drop sound
            if (((WordsInAPic2) context.getApplicationContext()).getSoundsOn())
                ((WordsInAPic2) context.getApplicationContext()).playDropSound();

            // Check if it is correct
            if (listener != null)
                listener.checkCorrect();

            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
        }
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // The hover background appears only on unlocked slots; onDragExit restores the empty or
        // filled background.
        if (!isLocked)
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_hover));
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        if (!isLocked) {
            // If we already have a letter, make background back to normal
            if (currentLetter == null)
                setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg));
            else
                setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
        }
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // Every drop is accepted, locked or not; onDrop decides what a locked slot does with the
        // tile.
        return true;
    }

    @Override
    public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle) {
        return null;
    }

}
