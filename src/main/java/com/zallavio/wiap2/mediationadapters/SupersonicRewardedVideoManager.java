package com.zallavio.wiap2.mediationadapters;

import android.app.Activity;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.zallavio.wiap2.application.WordsInAPic2;

/**
 * Process-wide singleton. It registers itself as the SDK's rewarded video listener, passes show
 * events to the listener given in the latest setListener, and hands each video's result to the
 * application's video callback when the video closes.
 */
public class SupersonicRewardedVideoManager implements RewardedVideoListener {

	private static Supersonic mSSAPublisher;
	private static SupersonicRewardedVideoManager manager;

	private WordsInAPic2 wiap2;
	private boolean isRewarded;
	private SupersonicRewardedVideoManagerListener listener;

	public static SupersonicRewardedVideoManager sharedManager(Activity activity) {
		mSSAPublisher = SupersonicFactory.getInstance();
		if (manager == null) {
			manager = new SupersonicRewardedVideoManager(activity);
		}
		return manager;
	}

	public SupersonicRewardedVideoManager(Activity activity) {
		wiap2 = (WordsInAPic2)activity.getApplicationContext();
		mSSAPublisher.setRewardedVideoListener(this);
	}

	public boolean isAdReady() {
		return mSSAPublisher.isRewardedVideoAvailable();
	}

	public void setListener(SupersonicRewardedVideoManagerListener listener) {
		this.listener = listener;
	}

	public void showAd() {
		isRewarded = false;
		mSSAPublisher.showRewardedVideo();
	}

	@Override
	public void onRewardedVideoInitSuccess() {}

	@Override
	public void onRewardedVideoInitFail(SupersonicError error) {}

	@Override
	public void onRewardedVideoAdOpened() {
		if (listener != null) listener.onAdOpened();
	}

	@Override
	public void onRewardedVideoAdClosed() {
		if (listener != null) listener.onAdClosed();
		wiap2.videoCompleted(isRewarded);
	}

	@Override
	public void onVideoAvailabilityChanged(boolean available) {}

	@Override
	public void onVideoStart() {}

	@Override
	public void onVideoEnd() {}

	@Override
	public void onRewardedVideoAdRewarded(Placement placement) {
		isRewarded = true;
	}

	@Override
	public void onRewardedVideoShowFail(SupersonicError error) {
		// A failed show is reported as closed without a reward, so the caller still sees it end.
		onRewardedVideoAdClosed();
	}

	public interface SupersonicRewardedVideoManagerListener {
		public void onAdOpened();
		public void onAdClosed();
	}
}
