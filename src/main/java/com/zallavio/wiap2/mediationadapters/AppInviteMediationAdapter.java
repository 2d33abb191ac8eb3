/*
 * Fills an interstitial slot with the app's own invite screen. A request always succeeds at once
 * and stores the listener and activity, which showInterstitial needs, so a request must come
 * first. Showing starts AppInviteDialogActivity on the UI thread and reports the screen as
 * presented. It then reports the screen as dismissed about two seconds later.
 */
package com.zallavio.wiap2.mediationadapters;

import android.app.Activity;
import android.content.Intent;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.activities.AppInviteDialogActivity;

public class AppInviteMediationAdapter implements CustomEventInterstitial {
	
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
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(activity, AppInviteDialogActivity.class);
				activity.startActivity(i);
				activity.overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
			}
		});
		// onPresentScreen fires right away, before the posted Runnable has necessarily started the
		// activity.
		interstitialListener.onPresentScreen();
		// Report the screen as dismissed after a short delay
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupted sleep falls through, and the dismissal is reported early.
					Thread.sleep(2000);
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
