/*
 * Draws a user image in one of two shapes set from XML attributes. With isSquare set it is a
 * rectangle whose corners are rounded by cornerRadius in dp; otherwise it is a circle, which can
 * carry a dark rim and two strokes. Used as the touch listener of an ImageView, it tints the image
 * on press and performs a click on a release within 15 px of the press; a userId of 0 turns this
 * off. setMyUserBackground chooses the inner stroke color used at the next draw.
 */
package com.zallavio.wiap2.controls;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.loopj.android.image.RecyclingImageView;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;

public class SquareImage extends RecyclingImageView implements View.OnTouchListener, View.OnClickListener {

    /**
     * A userId of 0 turns touch handling off; setUserId also redraws.
     */
    public long userId;
    public boolean hasBorder, blurred, isSquare;
    public int cornerRadius;
    /**
     * Set on ACTION_DOWN and read on ACTION_UP to tell a tap from a drag; null until the first
     * press.
     */
    private Point downPoint;
    /**
     * Selects the yellow rather than the blue inner stroke when the circle has a border.
     */
    private boolean myUser;

    public SquareImage(Context context)
    {
        super(context);
    }

    /**
     * Only this constructor reads the SquareImage attributes; with the one-argument constructor
     * all four fields keep their defaults (false and 0) until they are set directly.
     */
    public SquareImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SquareImage,
                0, 0
        );

        try {
            hasBorder = a.getBoolean(R.styleable.SquareImage_hasBorder, false);
            blurred = a.getBoolean(R.styleable.SquareImage_blurred, false);
            isSquare = a.getBoolean(R.styleable.SquareImage_isSquare, false);
            cornerRadius = a.getInt(R.styleable.SquareImage_cornerRadius, 0);
        }
        finally {
            // recycle in finally returns the TypedArray even if a read throws; a must not be used
            // after this.
            a.recycle();
        }
    }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override protected void onDraw(Canvas canvas) {

        try {

            if (isSquare) {

                // cornerRadius is in dp: 8 at density 2.0 becomes a 16 px radius, truncated by the
                // int cast. The clip has to be set before super.onDraw so the image is drawn
                // inside it.
                if (cornerRadius > 0) {
                    Path clipPath = new Path();
                    float density = getResources().getDisplayMetrics().density;
                    // Both branches add the same full-view rounded rectangle; the four-float
                    // addRoundRect overload exists only from Lollipop, so older versions build a
                    // RectF.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        clipPath.addRoundRect(0, 0, getWidth(), getHeight(), (int)(cornerRadius*density), (int)(cornerRadius*density), Path.Direction.CW);
                    else {
                        RectF rect = new RectF(0, 0, getWidth(), getHeight());
                        clipPath.addRoundRect(rect, (int)(cornerRadius*density), (int)(cornerRadius*density), Path.Direction.CW);
                    }
                    canvas.clipPath(clipPath);
                }

                super.onDraw(canvas);

            } else {

                // Every circle is centered at half the height on both axes, so it spans x from 0
                // to the height; a view wider than it is tall leaves its right side outside the
                // circle.
                Path clipPath = new Path();
                Path clipPath2 = new Path();
                float inset = 2;

                if (hasBorder) {

                    // Outer disc: a height of 100 gives center (50, 50) and radius 49, filled with
                    // the rim color. Each later clipPath intersects with this one, so nothing is
                    // drawn outside it.
                    clipPath2.addCircle(((float)getHeight())/2, ((float)getHeight())/2, ((float)getHeight())/2 - 1, Path.Direction.CW);
                    canvas.clipPath(clipPath2);
                    canvas.drawColor(0xFF333333);

                    // The inner disc is shifted up by inset: a height of 100 gives center (50, 48)
                    // and radius 48. This leaves 3 px of rim at the bottom, 1 px at the sides and
                    // none at the top. White is filled first, so any transparent parts of the
                    // image show white.
                    clipPath.addCircle(((float)getHeight())/2, ((float)getHeight())/2 - inset, ((float)getHeight())/2 - inset, Path.Direction.CW);
                    canvas.clipPath(clipPath);
                    canvas.drawColor(Color.WHITE);
                    super.onDraw(canvas);

                    Paint strokePaint = new Paint();
                    strokePaint.setColor(Color.WHITE);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    // Stroke widths scale with the view width: 100 px gives 2.5 px for the white
                    // ring and 3 px for the colored one.
                    strokePaint.setStrokeWidth(((float)getWidth())*0.025f);

                    Paint strokePaint2 = new Paint();
                    if (myUser)
                        strokePaint2.setColor(0xFFEBBD36); // Yellow border
                    else
                        strokePaint2.setColor(0xFF7BC7D9); // Blue border

                    strokePaint2.setStyle(Paint.Style.STROKE);
                    strokePaint2.setStrokeWidth(((float)getWidth())*0.03f);
                    // Strokes are centered on their path and still clipped to the inner disc, so
                    // only the inner half of the white ring shows. The colored ring sits inside
                    // it, at radius 50 - 3 - 2 = 45 for a 100 px square view.
                    canvas.drawCircle(((float)getHeight())/2, ((float)getHeight())/2 - inset, ((float)getHeight())/2 - inset, strokePaint);
                    canvas.drawCircle(((float)getHeight())/2, ((float)getHeight())/2 - inset, ((float)getHeight())/2 - strokePaint2.getStrokeWidth() - inset, strokePaint2);

                } else {
                    // Without a border the clip is the full inscribed circle, with a radius of
                    // half the height, filled white before the image is drawn.
                    clipPath.addCircle(((float)getHeight())/2, ((float)getHeight())/2, ((float)getHeight())/2, Path.Direction.CW);
                    canvas.clipPath(clipPath);
                    canvas.drawColor(Color.WHITE);
                    super.onDraw(canvas);
                }
            }

        } catch (Exception ex) {
        }

    }

    /**
     * The touch handler reads userId on every event, so a change takes effect from the next touch.
     */
    public void setUserId(long _userId) {
        userId = _userId;
        invalidate();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // With a userId of 0 there is no tint and no click, but the return below still consumes
        // the event.
        if (userId != 0) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    // v is cast to ImageView and its drawable is tinted, so the listener must be
                    // attached to an ImageView that has a drawable. The application context must
                    // be WordsInAPic2 for the click sound.
                    ImageView imgButton = (ImageView) v;
                    ((WordsInAPic2) imgButton.getContext().getApplicationContext()).playButtonClick();
                    imgButton.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    imgButton.invalidate();

                    // Remember where the touch started
                    downPoint = new Point((int)event.getX(), (int)event.getY());

                    break;

                case MotionEvent.ACTION_UP:

                    ImageView releasedImage = (ImageView) v;
                    Point upPoint = new Point((int)event.getX(), (int)event.getY());
                    boolean click = false;

                    try {

                        // A tap moves less than 15 px on both axes. Down at (10, 10) and up at
                        // (20, 22) give 10 and 12, which is a click; up at (30, 10) gives 20 on x,
                        // which is not. An UP without an earlier DOWN leaves downPoint null; the
                        // exception is caught and click stays false.
                        click = Math.abs(upPoint.x - downPoint.x) < 15 && Math.abs(upPoint.y - downPoint.y) < 15;

                    } catch (Exception e) {
                    }
                    if (click)
                        releasedImage.performClick();
                    // The tint is cleared after performClick, whether or not the release counted
                    // as a click.
                    releasedImage.getDrawable().clearColorFilter();
                    releasedImage.invalidate();
                    break;

                // A cancelled touch, e.g. taken over by a scrolling parent, only clears the tint.
                case MotionEvent.ACTION_CANCEL:

                    ImageView cancelledImage = (ImageView) v;
                    cancelledImage.getDrawable().clearColorFilter();
                    cancelledImage.invalidate();
                    break;
            }

        }

        // Returning true keeps the rest of the gesture coming here, so UP and CANCEL arrive after
        // DOWN. It also keeps the view's own onTouchEvent from running, which is why performClick
        // is called directly above.
        return true;
    }

    @Override
    public void onClick(View v) {

        if (userId != 0) {
            Activity context = (Activity) this.getContext();
        }
    }

    /**
     * This only stores the flag; the stroke color changes at the next draw, so call it before the
     * view is drawn or invalidate afterwards.
     */
    public void setMyUserBackground(boolean isMine) {
        myUser = isMine;
    }
}
