// Stand-in for the legacy AdMob SDK's CustomEventInterstitial: an interstitial adapter named in the mediation order.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial extends CustomEvent {
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label,
			String serverParameter, MediationAdRequest mediationAdRequest, Object extra);

	public void showInterstitial();
}
