// Stand-in for the Supersonic mediation SDK's Supersonic object: no ad network. Every call answers at once, its
// events posted to the main looper: init succeeds, a loaded interstitial is ready, a rewarded video is available
// once initialised, and an offerwall visit earns a few credits.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

public class Supersonic {
	private static final String TAG = "Supersonic";
	// Credits earned by one offerwall visit
	private static final int OFFERWALL_CREDITS = 5;
	// What one watched video gives
	private static final Placement REWARDED_VIDEO_PLACEMENT = new Placement("DefaultRewardedVideo", "clue", 1);

	private Handler handler = new Handler(Looper.getMainLooper());

	private InterstitialListener interstitialListener;
	private boolean interstitialReady;

	private RewardedVideoListener rewardedVideoListener;
	private boolean rewardedVideoAvailable;

	private OfferwallListener offerwallListener;
	private int pendingCredits;
	private int totalCredits;

	Supersonic() {
	}

	public void setInterstitialListener(InterstitialListener listener) {
		interstitialListener = listener;
	}

	/**
	 * The activity is ignored and the app key and user id are only logged, whereas the SDK uses
	 * them to register with its ad network; the other init methods do the same.
	 */
	public void initInterstitial(Activity activity, String appKey, String userId) {
		Log.i(TAG, "interstitial initialised for " + appKey + ", user " + userId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (interstitialListener != null) interstitialListener.onInterstitialInitSuccess();
			}
		});
	}

	public void loadInterstitial() {
		interstitialReady = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (interstitialListener != null) interstitialListener.onInterstitialReady();
			}
		});
	}

	public boolean isInterstitialReady() {
		return interstitialReady;
	}

	public void showInterstitial() {
		final boolean shown = interstitialReady;
		// A shown interstitial is used up.
		interstitialReady = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (interstitialListener == null) return;
				if (!shown) {
					interstitialListener.onInterstitialShowFailed(new SupersonicError(520, "No interstitial loaded"));
					return;
				}
				interstitialListener.onInterstitialOpen();
				interstitialListener.onInterstitialShowSuccess();
				interstitialListener.onInterstitialClose();
			}
		});
		// The next one loads by itself, as SupersonicInterstitialManager expects.
		if (shown)
			loadInterstitial();
	}

	public void setRewardedVideoListener(RewardedVideoListener listener) {
		rewardedVideoListener = listener;
	}

	public void initRewardedVideo(Activity activity, String appKey, String userId) {
		Log.i(TAG, "rewarded video initialised for " + appKey + ", user " + userId);
		rewardedVideoAvailable = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (rewardedVideoListener == null) return;
				rewardedVideoListener.onRewardedVideoInitSuccess();
				rewardedVideoListener.onVideoAvailabilityChanged(true);
			}
		});
	}

	public boolean isRewardedVideoAvailable() {
		return rewardedVideoAvailable;
	}

	public void showRewardedVideo() {
		final boolean available = rewardedVideoAvailable;
		// No video screen opens: the open, start, end, reward and close callbacks run back to back
		// in this one posted task.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (rewardedVideoListener == null) return;
				if (!available) {
					rewardedVideoListener.onRewardedVideoShowFail(new SupersonicError(520, "No rewarded video available"));
					return;
				}
				rewardedVideoListener.onRewardedVideoAdOpened();
				rewardedVideoListener.onVideoStart();
				rewardedVideoListener.onVideoEnd();
				rewardedVideoListener.onRewardedVideoAdRewarded(REWARDED_VIDEO_PLACEMENT);
				rewardedVideoListener.onRewardedVideoAdClosed();
			}
		});
	}

	public void setOfferwallListener(OfferwallListener listener) {
		offerwallListener = listener;
	}

	public void initOfferwall(Activity activity, String appKey, String userId) {
		Log.i(TAG, "offerwall initialised for " + appKey + ", user " + userId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (offerwallListener != null) offerwallListener.onOfferwallInitSuccess();
			}
		});
	}

	public void showOfferwall() {
		// No offerwall screen is shown either; opening, crediting and closing all happen in one
		// posted task.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (offerwallListener != null) offerwallListener.onOfferwallOpened();
				// The visit earns its credits, reported before the wall closes
				pendingCredits += OFFERWALL_CREDITS;
				totalCredits += OFFERWALL_CREDITS;
				reportCredits();
				if (offerwallListener != null) offerwallListener.onOfferwallClosed();
			}
		});
	}

	/**
	 * Reports the credits not yet taken by the listener, if any.
	 */
	public void getOfferwallCredits() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				reportCredits();
			}
		});
	}

	private void reportCredits() {
		if (offerwallListener != null && pendingCredits > 0
				&& offerwallListener.onOfferwallAdCredited(pendingCredits, totalCredits, false)) {
			pendingCredits = 0;
		}
	}
}
