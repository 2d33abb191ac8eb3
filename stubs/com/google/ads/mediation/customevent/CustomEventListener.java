// Stand-in for the legacy AdMob SDK's CustomEventListener: what a custom event reports to the mediation.
package com.google.ads.mediation.customevent;

public interface CustomEventListener {
	public void onFailedToReceiveAd();
	public void onPresentScreen();
	public void onDismissScreen();
	public void onLeaveApplication();
}
