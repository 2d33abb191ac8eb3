/*
 * Wraps the Supersonic interstitial SDK in a process-wide singleton that acts as its interstitial
 * listener. sharedManager creates the single instance on its first call. showAd records the
 * caller's listener and asks the SDK to show an ad. Later SDK callbacks for open, click, close and
 * show failure are forwarded to that listener. Init and load results are kept in flags, while
 * isAdReady asks the SDK directly.
 */
package com.zallavio.wiap2.mediationadapters;

import android.app.Activity;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

public class SupersonicInterstitialManager implements InterstitialListener {

	private static Supersonic mSSAPublisher;
	private static SupersonicInterstitialManager manager;

	private boolean isInit;
	private boolean isAdLoaded;
	private SupersonicInterstitialManagerListener listener;
	
	public static SupersonicInterstitialManager sharedManager(Activity activity) {
		// The static SDK handle is set before the null check because the constructor reads it to
		// register this listener.
		mSSAPublisher = SupersonicFactory.getInstance();
		if (manager == null) {
			manager = new SupersonicInterstitialManager(activity);
		}
		return manager;
	}

	public SupersonicInterstitialManager(Activity activity) {
		mSSAPublisher.setInterstitialListener(this);
	}
	
	public boolean isAdReady() {
		return mSSAPublisher.isInterstitialReady();
	}
	
	public void showAd(SupersonicInterstitialManagerListener listener) {
		this.listener = listener;
		
		// isAdLoaded is cleared as soon as a show is requested, whatever the outcome.
		mSSAPublisher.showInterstitial();
		isAdLoaded = false;
	}

	@Override
	public void onInterstitialInitSuccess() {
		isInit = true;
	}

	@Override
	public void onInterstitialInitFailed(SupersonicError supersonicError) {
		isInit = false;
	}

	@Override
	public void onInterstitialReady() {
		isAdLoaded = true;
	}

	@Override
	public void onInterstitialLoadFailed(SupersonicError supersonicError) {
		isAdLoaded = false;
	}

	@Override
	public void onInterstitialOpen() {
		if (listener != null) listener.onAdOpened();
	}

	@Override
	public void onInterstitialClose() {
		if (listener != null) listener.onAdClosed();
	}
	
	@Override
	public void onInterstitialShowSuccess() {}

	@Override
	public void onInterstitialShowFailed(SupersonicError supersonicError) {
		// A failed show is reported as closed, so the caller still sees the ad finish.
		if (listener != null) listener.onAdClosed();
	}
	
	@Override
	public void onInterstitialClick() {
		if (listener != null) listener.onAdClicked();
	}
	
	public interface SupersonicInterstitialManagerListener {
    	public void onAdOpened();
    	public void onAdClicked();
    	public void onAdClosed();
    }
}
