/*
 * Declines every interstitial request: requestInterstitialAd reports a failure immediately, so no
 * ad is ever supplied. showInterstitial and destroy do nothing.
 */
package com.zallavio.wiap2.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class ChartboostMediationAdapter implements CustomEventInterstitial {
	private Activity activity;
	private CustomEventInterstitialListener interstitialListener;
    
	@Override
	public void requestInterstitialAd(
			CustomEventInterstitialListener listener, Activity activity, String label,
			String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {
		interstitialListener = listener;
		// The failure is reported before the method returns, without contacting any ad network.
		interstitialListener.onFailedToReceiveAd();
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void showInterstitial() {
		
	}

}
