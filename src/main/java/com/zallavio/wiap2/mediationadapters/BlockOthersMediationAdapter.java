/*
 * Fills an interstitial slot without showing anything. Each request reports an ad at once, and
 * showing reports a present followed by a dismiss half a second later. showInterstitial needs the
 * listener and activity stored by requestInterstitialAd.
 */
package com.zallavio.wiap2.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class BlockOthersMediationAdapter implements CustomEventInterstitial {
	
	private CustomEventInterstitialListener interstitialListener;
	private Activity activity;
    
	@Override
	public void requestInterstitialAd(
			CustomEventInterstitialListener listener, Activity activity, String label,
			String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {
		interstitialListener = listener;
		this.activity = activity;
		interstitialListener.onReceivedAd();
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void showInterstitial() {
		interstitialListener.onPresentScreen();
		// Report the screen as dismissed after a short delay
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupted sleep falls through, and the dismissal is reported early.
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					
				}
				try {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							interstitialListener.onDismissScreen();
						}
						
					});
				}
				catch (Exception ex) {
					// If posting to the UI thread throws, the dismissal is reported from this
					// background thread instead.
					interstitialListener.onDismissScreen();
				}
			}
		}).start();
	}
	
}
