// Stand-in for com.loopj.android.image.RecyclingImageView: the ImageView the image loader sets bitmaps on.
// Bitmaps here are plain (no recycling pool), so it adds nothing to ImageView but the overridable setter.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
	}
}
