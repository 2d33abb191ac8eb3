// Stand-in for the Supersonic mediation SDK's InterstitialListener: interstitial events.
package com.supersonic.mediationsdk.sdk;

import com.supersonic.mediationsdk.logger.SupersonicError;

public interface InterstitialListener {
	public void onInterstitialInitSuccess();
	public void onInterstitialInitFailed(SupersonicError error);
	public void onInterstitialReady();
	public void onInterstitialLoadFailed(SupersonicError error);
	public void onInterstitialOpen();
	public void onInterstitialClose();
	public void onInterstitialShowSuccess();
	public void onInterstitialShowFailed(SupersonicError error);
	public void onInterstitialClick();
}
