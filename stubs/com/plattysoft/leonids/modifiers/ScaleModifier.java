// Stand-in for the Leonids particle library's ScaleModifier: scales a particle from initialValue to
// finalValue between startMilis and endMilis of its life.
package com.plattysoft.leonids.modifiers;

import android.view.View;

public class ScaleModifier implements ParticleModifier {
	private final float mInitialValue;
	private final float mFinalValue;
	private final long mStartTime;
	private final long mEndTime;

	public ScaleModifier(float initialValue, float finalValue, long startMilis, long endMilis) {
		mInitialValue = initialValue;
		mFinalValue = finalValue;
		mStartTime = startMilis;
		mEndTime = endMilis;
	}

	public void apply(View particle, long milliseconds) {
		float scale;
		if (milliseconds <= mStartTime)
			scale = mInitialValue;
		else if (milliseconds >= mEndTime)
			scale = mFinalValue;
		else
			scale = mInitialValue + (mFinalValue - mInitialValue) * (milliseconds - mStartTime) / (mEndTime - mStartTime);
		particle.setScaleX(scale);
		particle.setScaleY(scale);
	}
}
