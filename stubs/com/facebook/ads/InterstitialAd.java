// Stand-in for Facebook Audience Network's InterstitialAd: answers at once. loadAd always fills
// (onAdLoaded); show reports the ad displayed and then, on the main looper, dismissed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {

	private final String placementId;
	private InterstitialAdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd() {
		loaded = true;
		if (adListener != null) {
			adListener.onAdLoaded(this);
		}
	}

	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		Log.i("InterstitialAd", "showing placement " + placementId);
		if (adListener != null) {
			final InterstitialAdListener listener = adListener;
			listener.onInterstitialDisplayed(this);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onInterstitialDismissed(InterstitialAd.this);
				}
			});
		}
		return true;
	}

	public void destroy() {
		loaded = false;
		adListener = null;
	}
}
