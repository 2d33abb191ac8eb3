/*
 * Bridges a Facebook ads SDK interstitial into the mediation custom-event interface.
 * requestInterstitialAd creates and loads the ad, using serverParameter as the placement id, and
 * registers this object as the ad's listener. The Facebook callbacks are then translated one for
 * one into mediation events: load becomes received, error becomes failed, display becomes present,
 * dismissal becomes dismiss, and click becomes leaving the app. Impression logging is ignored.
 */
package com.zallavio.wiap2.mediationadapters;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class FacebookInterstitialAdapter implements CustomEventInterstitial,
		InterstitialAdListener {
	private Activity activity;
	private CustomEventInterstitialListener interstitialListener;
	private InterstitialAd interstitialAd;

	@Override
	public void requestInterstitialAd(
			CustomEventInterstitialListener listener, Activity activity, String label,
			String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {
		interstitialListener = listener;
		this.activity = activity;

		interstitialAd = new InterstitialAd(activity, serverParameter);
		interstitialAd.setAdListener(this);
		interstitialAd.loadAd();
	}

	@Override
	public void destroy() {
		// destroy can be called before any request, when interstitialAd is still null.
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
	}

	@Override
	public void showInterstitial() {
		// showInterstitial needs a prior request, since interstitialAd is created there.
		interstitialAd.show();
	}

	@Override
	public void onAdClicked(Ad ad) {
		interstitialListener.onLeaveApplication();
	}

	@Override
	public void onAdLoaded(Ad ad) {
		interstitialListener.onReceivedAd();
	}

	@Override
	public void onError(Ad ad, AdError error) {
		interstitialListener.onFailedToReceiveAd();
	}

	@Override
	public void onLoggingImpression(Ad ad) {}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		interstitialListener.onDismissScreen();
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
		interstitialListener.onPresentScreen();
	}
}
