// Stand-in for the legacy AdMob SDK's InterstitialAd: no AdMob network. loadAd walks the mediation order (the setting
// "admob.mediation", else DEFAULT_MEDIATION), creating each custom event by its class name; the first that receives
// an ad wins, and show() shows that one.
package com.google.ads;

import android.app.Activity;
import android.util.Log;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAd implements Ad {
	private static final String TAG = "InterstitialAd";

	/**
	 * Comma list of "custom event class|server parameter", asked in this order: the rewarded video (the player is
	 * asked first), the Supersonic and Facebook interstitials, the Bellemex takeover, Chartboost, and last the app
	 * invite as the house ad.
	 */
	public static final String DEFAULT_MEDIATION =
			"com.zallavio.wiap2.mediationadapters.SupersonicMediationAdapter|ASK,"
			+ "com.zallavio.wiap2.mediationadapters.SupersonicInterstitalAdapter|,"
			+ "com.zallavio.wiap2.mediationadapters.FacebookInterstitialAdapter|YOUR_FACEBOOK_PLACEMENT_ID,"
			+ "com.zallavio.wiap2.mediationadapters.BellemexTakeoverAdapter|YOUR_BELLEMEX_ADSPACE_ID,"
			+ "com.zallavio.wiap2.mediationadapters.ChartboostMediationAdapter|,"
			+ "com.zallavio.wiap2.mediationadapters.AppInviteMediationAdapter|";

	private Activity activity;
	private String adUnitId;
	private AdListener adListener;

	private List<String[]> order;
	private int position;
	private CustomEventInterstitial current;
	private boolean loading;
	private boolean ready;

	public InterstitialAd(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		if (current != null) {
			current.destroy();
			current = null;
		}
		ready = false;

		order = new ArrayList<String[]>();
		for (String entry : System.getProperty("admob.mediation", DEFAULT_MEDIATION).split(",")) {
			if (entry.trim().length() == 0) {
				continue;
			}
			int bar = entry.indexOf('|');
			if (bar < 0) {
				order.add(new String[] { entry.trim(), "" });
			} else {
				order.add(new String[] { entry.substring(0, bar).trim(), entry.substring(bar + 1).trim() });
			}
		}
		position = -1;
		loading = true;
		requestNext();
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (!ready) {
			return;
		}
		ready = false;
		current.showInterstitial();
	}

	private void requestNext() {
		position++;
		if (position >= order.size()) {
			current = null;
			loading = false;
			Log.i(TAG, adUnitId + ": no custom event filled");
			adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
			return;
		}

		String className = order.get(position)[0];
		CustomEventInterstitial customEvent;
		try {
			customEvent = (CustomEventInterstitial) Class.forName(className).newInstance();
		} catch (Exception e) {
			Log.w(TAG, "custom event " + className + " cannot be created", e);
			requestNext();
			return;
		}
		current = customEvent;
		String label = className.substring(className.lastIndexOf('.') + 1);
		customEvent.requestInterstitialAd(new CustomEventForwarder(customEvent), activity, label,
				order.get(position)[1], new MediationAdRequest(), null);
	}

	/**
	 * Passes one custom event's events on; events of a custom event that is no longer the current one are dropped.
	 */
	private class CustomEventForwarder implements CustomEventInterstitialListener {
		private CustomEventInterstitial customEvent;

		CustomEventForwarder(CustomEventInterstitial customEvent) {
			this.customEvent = customEvent;
		}

		@Override
		public void onReceivedAd() {
			if (customEvent != current || !loading) {
				return;
			}
			loading = false;
			ready = true;
			adListener.onReceiveAd(InterstitialAd.this);
		}

		@Override
		public void onFailedToReceiveAd() {
			if (customEvent != current || !loading) {
				return;
			}
			customEvent.destroy();
			requestNext();
		}

		@Override
		public void onPresentScreen() {
			if (customEvent == current) {
				adListener.onPresentScreen(InterstitialAd.this);
			}
		}

		@Override
		public void onDismissScreen() {
			if (customEvent == current) {
				adListener.onDismissScreen(InterstitialAd.this);
			}
		}

		@Override
		public void onLeaveApplication() {
			if (customEvent == current) {
				adListener.onLeaveApplication(InterstitialAd.this);
			}
		}
	}
}
