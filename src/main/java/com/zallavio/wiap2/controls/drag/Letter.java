/*
 * A Button showing one letter tile in the bundled font, with its size derived from the screen
 * width. It keeps a count that starts at 1 and changes through incCount and decCount, though
 * renderCount draws nothing here.
 */
package com.zallavio.wiap2.controls.drag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zallavio.wiap2.R;

public class Letter extends Button {

    private int count;

    public Letter(Context c, char letter) {

        super(c);
        count = 1;

        setText(letter+"");

        // Set background
        Drawable bg;
        bg = getResources().getDrawable(R.drawable.letter);
        setBackgroundDrawable(bg);

        // Eight tiles per row after a 20 px margin: a 1080 px screen gives (1080 - 20) / 8 =
        // 132.5, which the + 0.5 rounds to 133 px wide and 148 px tall.
        int width = (int) (((getResources().getDisplayMetrics().widthPixels - 20) / 8.0f) + 0.5f);

        Typeface fontHeader = Typeface.createFromAsset(c.getAssets(), "fonts/LilitaOne-Regular.ttf");
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        setTypeface(fontHeader);
        setTextColor(0xFF0F0F0F);
        setShadowLayer(1, 0, 0, Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setZ(1);

        setLayoutParams(new LinearLayout.LayoutParams(width, (int) (width * 1.12)));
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

    }
}
