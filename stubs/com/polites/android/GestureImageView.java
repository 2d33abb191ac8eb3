// Stand-in for com.polites.android.GestureImageView: a small working replacement. An ImageView drawn through
// a matrix: the image is first fitted (or cropped, for CENTER_CROP) and centred; pinch zooms, a drag moves
// it and a tap is a click. The minimum zoom given to setMinScale is relative to the scale that fits the
// image to the view's width.
package com.polites.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureImageView extends ImageView {
	private static final float MAX_ZOOM = 5f;

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private boolean mCrop;
	private float mMinScale;
	private float mBaseScale = 1f;
	private float mScale = 1f;

	public GestureImageView(Context context) {
		super(context);
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float lower = mMinScale * getFitScaleHorizontal();
				float next = Math.max(lower, Math.min(mScale * detector.getScaleFactor(), mBaseScale * MAX_ZOOM));
				mMatrix.postScale(next / mScale, next / mScale, detector.getFocusX(), detector.getFocusY());
				mScale = next;
				setImageMatrix(mMatrix);
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mMatrix.postTranslate(-distanceX, -distanceY);
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	// The asked type decides the first fit (CENTER_CROP covers the view, others fit inside it); the image
	// itself is always drawn through the matrix.
	@Override
	public void setScaleType(ScaleType scaleType) {
		mCrop = scaleType == ScaleType.CENTER_CROP;
		resetImage();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetImage();
	}

	public void setMinScale(float min) {
		mMinScale = min;
		resetImage();
	}

	public float getFitScaleHorizontal() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || getWidth() == 0) return 1f;
		return (float) getWidth() / d.getIntrinsicWidth();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	private void resetImage() {
		Drawable d = getDrawable();
		if (mMatrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
			return;
		float dw = d.getIntrinsicWidth();
		float dh = d.getIntrinsicHeight();
		float sx = getWidth() / dw;
		float sy = getHeight() / dh;
		mBaseScale = Math.max(mCrop ? Math.max(sx, sy) : Math.min(sx, sy), mMinScale * sx);
		mScale = mBaseScale;
		mMatrix.setScale(mScale, mScale);
		mMatrix.postTranslate((getWidth() - dw * mScale) / 2, (getHeight() - dh * mScale) / 2);
		setImageMatrix(mMatrix);
	}
}
