/*
 * A RelativeLayout that holds a letter tile and shows an "xN" badge in its top right corner while
 * its count is above 1. count starts at 0 and changes only through incCount and decCount, each of
 * which rebuilds the badge; LetterTarget changes it as tiles enter and leave slots.
 */
package com.zallavio.wiap2.controls.drag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.wiap2.R;

public class LetterContainer extends RelativeLayout {

    private RelativeLayout countView;
    private int count = 0;

    public LetterContainer(Context context) {
        super(context);
    }

    public void incCount() {
        count++;
        renderCount();
    }

    public void decCount() {
        count--;
        renderCount();
    }

    public void renderCount() {

        // The old badge is removed on every call, so a count of 1 or less shows none. countView
        // can then point at a detached view, which removeView ignores.
        if (countView != null)
            removeView(countView);

        if (count > 1) {

            countView = new RelativeLayout(getContext());
            countView.setBackgroundResource(R.drawable.clues_count_bg);

            TextView countViewText = new TextView(getContext());
            countViewText.setText("x" + count);
            countViewText.setTextColor(Color.WHITE);
            countViewText.setShadowLayer(2, 1, 1, Color.BLACK);
            countViewText.setTextSize(12);
            countViewText.setGravity(Gravity.CENTER);

            Typeface fontSlider = Typeface.createFromAsset(getContext().getAssets(), "fonts/LilitaOne-Regular.ttf");
            countViewText.setTypeface(fontSlider);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                countView.setZ(2);

            // The text view is added before its params are read: a child that RelativeLayout adds
            // without params gets RelativeLayout.LayoutParams, which the cast below relies on.
            countView.addView(countViewText);

            RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) countViewText.getLayoutParams ();
            tlp.addRule(ALIGN_PARENT_RIGHT);
            tlp.addRule (ALIGN_PARENT_TOP);
            // Badge size comes from the container's own layout width, which must already be set: a
            // width of 133 gives 66 by 53 px.
            tlp.width = (int)(this.getLayoutParams().width * 0.50);
            tlp.height = (int)(this.getLayoutParams().width * 0.40);
            countViewText.setLayoutParams(tlp);

            addView(countView);

            // These params are edited in place after addView; the layout pass that addView
            // requested reads them.
            RelativeLayout.LayoutParams countViewParams = (RelativeLayout.LayoutParams) countView.getLayoutParams ();
            countViewParams.addRule(ALIGN_PARENT_RIGHT);
            countViewParams.addRule (ALIGN_PARENT_TOP);
            countViewParams.width = (int)(this.getLayoutParams().width * 0.50);
            countViewParams.height = (int)(this.getLayoutParams().width * 0.40);
            bringChildToFront(countView);

            invalidate();
        }
    }
}
