// Stand-in for the Bellemex AdSpace SDK's AdEventListener: an ad's life-cycle events.
package com.bellemex.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.PrefetchStatus;

public interface AdEventListener {
	public void onAdClosed(AdSpace adSpace, AdInfo.AdType adType);
	public void onAdClosing(AdSpace adSpace, AdInfo.AdType adType);
	public void onAdDismissed(AdSpace adSpace, boolean dismissed, AdInfo.AdType adType);
	public void onAdDismissing(AdSpace adSpace, boolean dismissing, AdInfo.AdType adType);
	public void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType);
	public void onAdLoading(AdSpace adSpace);
	public void onAdPresented(AdSpace adSpace, boolean presented, AdInfo.AdType adType);
	public void onAdPresenting(AdSpace adSpace, boolean presenting, AdInfo.AdType adType);
	public void onNoAdRecieved(AdSpace adSpace);
	public void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus);
}
