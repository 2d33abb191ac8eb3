package com.zallavio.wiap2.controls;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.zallavio.wiap2.application.WordsInAPic2;

/**
 * Press feedback for a RelativeLayout. Unlike the button and image versions, it tolerates a
 * missing background; only the tint is skipped, and the scale still runs.
 */
public class RelativeLayoutPressTouchListener implements View.OnTouchListener {

	/**
	 * Null before the first press. The click test then throws inside the try and no click fires.
	 */
	private Point pressPoint;

	@Override
	public boolean onTouch(View v, MotionEvent m) {

		// Unmasked action: pointer-up/down of extra fingers and moves are consumed without effect.
		switch (m.getAction()) {

		case MotionEvent.ACTION_DOWN:

			final RelativeLayout RelativeLayout = (RelativeLayout) v;

			// play button click sound
			((WordsInAPic2) RelativeLayout.getContext()
					.getApplicationContext()).playButtonClick();

			// Without a background there is nothing to tint, but the scale still runs.
			if (RelativeLayout.getBackground() != null) {
				RelativeLayout.getBackground().setColorFilter(0x77000000,
						PorterDuff.Mode.SRC_ATOP);
				RelativeLayout.invalidate();
			}

			// Shrinks to 92.5% around the center. Fill-after keeps it there until release.
			ScaleAnimation scale = new ScaleAnimation(1, 0.925f, 1, 0.925f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scale.setDuration(100);
			// Needed to keep the result of
			// the animation
			scale.setFillAfter(true);
			RelativeLayout.startAnimation(scale);

			pressPoint = new Point((int) m.getX(), (int) m.getY());

			break;

		case MotionEvent.ACTION_UP:

			final RelativeLayout RelativeLayout2 = (RelativeLayout) v;

			// check whether the user is performing click or not
			Point releasePoint = new Point((int) m.getX(), (int) m.getY());
			int k = 0;
			try {
				// Click only when both offsets are under 30 px. A 30 px move on either axis
				// cancels it.
				k = (Math.abs(releasePoint.x - pressPoint.x) < 30
						&& Math.abs(releasePoint.y - pressPoint.y) < 30 ? 1
						: 0);
			} catch (Exception e) {
			}

			if (k == 1)
				RelativeLayout2.performClick();

			if (RelativeLayout2.getBackground() != null) {
				RelativeLayout2.getBackground().clearColorFilter();
				RelativeLayout2.invalidate();
			}

			// Starts from 0.925, the size the press animation left behind.
			ScaleAnimation scale1 = new ScaleAnimation(0.925f, 1, 0.925f, 1,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scale1.setDuration(100);
			scale1.setFillAfter(true); // Needed to keep the result of the
										// animation

			// This listener is for ScaleAnimation
			scale1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (RelativeLayout2.getBackground() != null) {
						RelativeLayout2.getBackground().clearColorFilter();
						RelativeLayout2.invalidate();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			RelativeLayout2.startAnimation(scale1);

			break;

		// Cancel, e.g. a scrolling parent taking the gesture, restores the look without a click.
		case MotionEvent.ACTION_CANCEL:

			final RelativeLayout RelativeLayout3 = (RelativeLayout) v;

			if (RelativeLayout3.getBackground() != null) {
				RelativeLayout3.getBackground().clearColorFilter();
				RelativeLayout3.invalidate();
			}

			ScaleAnimation scale2 = new ScaleAnimation(0.925f, 1, 0.925f, 1,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scale2.setDuration(100);
			scale2.setFillAfter(true); // Needed to keep the result of the
										// animation
			scale2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (RelativeLayout3.getBackground() != null) {
						RelativeLayout3.getBackground().clearColorFilter();
						RelativeLayout3.invalidate();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			RelativeLayout3.startAnimation(scale2);

			break;
		}

		// Consumes every event, so the layout's own click handling never runs.
		return true;
	}
}
