// Stand-in for the Leonids particle library's ParticleSystem (com.plattysoft.leonids): a small working
// replacement. oneShot adds image views of the drawable to the activity's decor view at the emitter's
// centre; they fly out at a random angle and speed (px/ms) under the acceleration, spin, fade out over the
// time to live and follow the modifiers, then are removed.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.plattysoft.leonids.modifiers.ParticleModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleSystem {
	private final Activity mActivity;
	private final int mMaxParticles;
	private final int mDrawableResId;
	private final long mTimeToLive;
	private float mSpeedMin, mSpeedMax;
	private float mRotationSpeedMin, mRotationSpeedMax;
	private float mAccelerationX, mAccelerationY;
	private final List<ParticleModifier> mModifiers = new ArrayList<ParticleModifier>();
	private final Random mRandom = new Random();

	public ParticleSystem(Activity a, int maxParticles, int drawableResId, long timeToLive) {
		mActivity = a;
		mMaxParticles = maxParticles;
		mDrawableResId = drawableResId;
		mTimeToLive = timeToLive;
	}

	public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
		mSpeedMin = speedMin;
		mSpeedMax = speedMax;
		return this;
	}

	// degrees per second
	public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
		mRotationSpeedMin = minRotationSpeed;
		mRotationSpeedMax = maxRotationSpeed;
		return this;
	}

	// px per ms², in the direction of angle (degrees, 90 = down)
	public ParticleSystem setAcceleration(float acceleration, int angle) {
		mAccelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
		mAccelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
		return this;
	}

	public ParticleSystem addModifier(ParticleModifier modifier) {
		mModifiers.add(modifier);
		return this;
	}

	public void oneShot(View emitter, int numParticles) {
		final ViewGroup parent = (ViewGroup) mActivity.getWindow().getDecorView();
		int[] location = new int[2];
		emitter.getLocationInWindow(location);
		float centerX = location[0] + emitter.getWidth() / 2f;
		float centerY = location[1] + emitter.getHeight() / 2f;

		int count = Math.min(numParticles, mMaxParticles);
		final ImageView[] views = new ImageView[count];
		final float[][] motion = new float[count][5]; // start x, start y, speed x, speed y, rotation speed
		for (int i = 0; i < count; i++) {
			// Each particle is its own ImageView added to the decor view, whereas Leonids draws
			// all of a system's particles on one added field view.
			ImageView v = new ImageView(mActivity);
			v.setImageResource(mDrawableResId);
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			parent.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			double angle = mRandom.nextDouble() * 2 * Math.PI;
			float speed = mSpeedMin + mRandom.nextFloat() * (mSpeedMax - mSpeedMin);
			motion[i][0] = centerX - v.getMeasuredWidth() / 2f;
			motion[i][1] = centerY - v.getMeasuredHeight() / 2f;
			motion[i][2] = (float) (speed * Math.cos(angle));
			motion[i][3] = (float) (speed * Math.sin(angle));
			motion[i][4] = mRotationSpeedMin + mRandom.nextFloat() * (mRotationSpeedMax - mRotationSpeedMin);
			views[i] = v;
		}

		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(mTimeToLive);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = animation.getAnimatedFraction();
				long t = (long) (fraction * mTimeToLive);
				for (int i = 0; i < views.length; i++) {
					ImageView v = views[i];
					float[] m = motion[i];
					v.setTranslationX(m[0] + m[2] * t + mAccelerationX * t * t / 2);
					v.setTranslationY(m[1] + m[3] * t + mAccelerationY * t * t / 2);
					v.setRotation(m[4] * t / 1000f);
					// Every particle's alpha falls linearly from 1 to 0 over the time to live,
					// whereas Leonids leaves particles opaque unless a fade-out or alpha modifier
					// is set.
					v.setAlpha(1f - fraction);
					// Modifiers get the particle's view, not a Leonids Particle object.
					for (ParticleModifier modifier : mModifiers)
						modifier.apply(v, t);
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				for (ImageView v : views)
					parent.removeView(v);
			}
		});
		animator.start();
	}
}
