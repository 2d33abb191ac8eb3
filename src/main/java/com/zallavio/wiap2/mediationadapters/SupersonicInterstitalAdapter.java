/*
 * Bridges the shared SupersonicInterstitialManager into the mediation interface. A request
 * succeeds only if the Supersonic SDK already has an interstitial ready; nothing is loaded here.
 * Showing passes an anonymous listener to the manager that maps opened, clicked and closed onto
 * present, leave-application and dismiss.
 */
package com.zallavio.wiap2.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.supersonicads.sdk.SSAPublisher;

public class SupersonicInterstitalAdapter implements CustomEventInterstitial {
	private Activity activity;
	private CustomEventInterstitialListener interstitialListener;
	private SSAPublisher mSSAPublisher;

	@Override
	public void requestInterstitialAd(
			CustomEventInterstitialListener listener, Activity activity, String label,
			String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {
		interstitialListener = listener;
		this.activity = activity;

		// Readiness is checked once, at request time; an ad that becomes ready later is not
		// reported to this listener.
		if (SupersonicInterstitialManager.sharedManager(activity).isAdReady()) {
			interstitialListener.onReceivedAd();
		}
		else {
			interstitialListener.onFailedToReceiveAd();
		}
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void showInterstitial() {
		// The manager keeps only the latest listener, so a later showAd from another caller
		// replaces this one.
		SupersonicInterstitialManager.sharedManager(activity).showAd(new SupersonicInterstitialManager.SupersonicInterstitialManagerListener() {
			@Override
			public void onAdOpened() {
				interstitialListener.onPresentScreen();
			}

			@Override
			public void onAdClicked() {
				interstitialListener.onLeaveApplication();
			}

			@Override
			public void onAdClosed() {
				interstitialListener.onDismissScreen();
			}
		});
	}
}
