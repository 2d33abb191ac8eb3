// Stand-in for the legacy AdMob SDK's CustomEventInterstitialListener: an interstitial custom event's events.
package com.google.ads.mediation.customevent;

public interface CustomEventInterstitialListener extends CustomEventListener {
	public void onReceivedAd();
}
