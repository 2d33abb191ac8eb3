/*
 * Gives a RelativeLayout press feedback and click detection from raw touch events. Down plays the
 * app's click sound, darkens the background if there is one and shrinks the layout to 92.5% around
 * its centre. Up and cancel clear the tint and scale back over 100 ms. The down position is kept
 * in pressPoint, and up fires performClick only when the release lies under 30 px from it on both
 * axes.
 */
package com.zallavio.wiap2.controls;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.zallavio.wiap2.application.WordsInAPic2;

public class RelativeLayoutPressTouchListener implements View.OnTouchListener {

	/**
	 * This is null until the first ACTION_DOWN; an up with no earlier down throws inside the try
	 * and leaves click at 0.
	 */
	private Point pressPoint;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:

			final RelativeLayout layout = (RelativeLayout) v;

			// play button click sound
			((WordsInAPic2) layout.getContext()
					.getApplicationContext()).playButtonClick();

			// A layout may have no background drawable, so the tint and its clearing are skipped
			// when it is null; the scale still runs.
			if (layout.getBackground() != null) {
				layout.getBackground().setColorFilter(0x77000000,
						PorterDuff.Mode.SRC_ATOP);
				layout.invalidate();
			}

			ScaleAnimation scale = new ScaleAnimation(1, 0.925f, 1, 0.925f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scale.setDuration(100);
			// Needed to keep the result of
			// the animation
			scale.setFillAfter(true);
			layout.startAnimation(scale);

			pressPoint = new Point((int) event.getX(), (int) event.getY());

			break;

		case MotionEvent.ACTION_UP:

			final RelativeLayout releasedLayout = (RelativeLayout) v;

			// check whether the user is performing click or not
			Point releasePoint = new Point((int) event.getX(), (int) event.getY());
			int click = 0;
			try {
				// Each axis is tested on its own, so a release at (29,29) after a press at (0,0)
				// clicks, although its straight-line distance is about 41 px.
				click = (Math.abs(releasePoint.x - pressPoint.x) < 30
						&& Math.abs(releasePoint.y - pressPoint.y) < 30 ? 1
						: 0);
			} catch (Exception e) {
			}

			// Because every event is consumed, the layout's own click detection never runs, and
			// this call is the only click.
			if (click == 1)
				releasedLayout.performClick();

			if (releasedLayout.getBackground() != null) {
				releasedLayout.getBackground().clearColorFilter();
				releasedLayout.invalidate();
			}

			ScaleAnimation releaseScale = new ScaleAnimation(0.925f, 1, 0.925f, 1,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			releaseScale.setDuration(100);
			releaseScale.setFillAfter(true); // Needed to keep the result of the
										// animation

			// This listener is for ScaleAnimation
			releaseScale.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (releasedLayout.getBackground() != null) {
						releasedLayout.getBackground().clearColorFilter();
						releasedLayout.invalidate();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			// Starting a new animation replaces the shrink, so the scale runs from 0.925 back to
			// 1, and fill-after then holds full size.
			releasedLayout.startAnimation(releaseScale);

			break;

		// Cancel, e.g. a scrolling parent taking the gesture, restores the look without a click.
		case MotionEvent.ACTION_CANCEL:

			final RelativeLayout cancelledLayout = (RelativeLayout) v;

			if (cancelledLayout.getBackground() != null) {
				cancelledLayout.getBackground().clearColorFilter();
				cancelledLayout.invalidate();
			}

			ScaleAnimation cancelScale = new ScaleAnimation(0.925f, 1, 0.925f, 1,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			cancelScale.setDuration(100);
			cancelScale.setFillAfter(true); // Needed to keep the result of the
										// animation
			cancelScale.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (cancelledLayout.getBackground() != null) {
						cancelledLayout.getBackground().clearColorFilter();
						cancelledLayout.invalidate();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			cancelledLayout.startAnimation(cancelScale);

			break;
		}

		return true;
	}
}
