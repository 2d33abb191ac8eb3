/*
 * Offers a rewarded video from the shared SupersonicRewardedVideoManager as an interstitial. A
 * request succeeds only when a video is ready and, in ask mode, the application has not recently
 * asked the user. showInterstitial either plays the video directly or first shows a yes/no dialog
 * whose texts depend on whether the host is the game screen. Just before a video plays, this
 * adapter becomes the video manager's listener, so opened and closed become present and dismiss.
 * After a video watched in ask mode, a confirmation dialog follows.
 */
package com.zallavio.wiap2.mediationadapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.activities.GameActivity;
import com.zallavio.wiap2.application.WordsInAPic2;

public class SupersonicMediationAdapter implements CustomEventInterstitial, SupersonicRewardedVideoManager.SupersonicRewardedVideoManagerListener {

	private Activity activity;
	private CustomEventInterstitialListener interstitialListener;
	/**
	 * Set only by a request in ask mode. It selects the dialog path in showInterstitial and the
	 * completion dialog in onAdClosed.
	 */
	private boolean shouldAsk = false;
	private SupersonicRewardedVideoManager mSSARewardedVideoManager;

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {
		this.activity = activity;
		interstitialListener = listener;
		
		mSSARewardedVideoManager = SupersonicRewardedVideoManager.sharedManager(activity);
		
		if (mSSARewardedVideoManager.isAdReady()) {
			// "ASK" means the user is asked before the video is shown
			if (serverParameter != null && serverParameter.equals("ASK")) {
				// When the application reports a recent ask, the request fails and no dialog is
				// offered.
				if (!((WordsInAPic2)activity.getApplicationContext()).recentlyAskedToWatchVideo()) {
					shouldAsk = true;
					interstitialListener.onReceivedAd();
				}
				else {
					interstitialListener.onFailedToReceiveAd();
				}
			}
			else {
				interstitialListener.onReceivedAd();
			}
		}
		else {
			interstitialListener.onFailedToReceiveAd();
		}
	}

	@Override
	public void destroy() {
		
	}

	/**
	 * Declining still reports present and then dismiss, so the mediation caller sees a completed
	 * display. It then asks the application to load another ad for this activity, with false as
	 * the flag.
	 */
	private void decline() {
		interstitialListener.onPresentScreen();
		interstitialListener.onDismissScreen();
		((WordsInAPic2)activity.getApplicationContext()).loadAd(activity, false);
	}

	@Override
	public void showInterstitial() {
		if (shouldAsk) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// The comparison uses the exact class, so a subclass of GameActivity gets the
				// store texts.
				builder.setTitle(activity.getClass() == GameActivity.class ? R.string.WATCH_VIDEO_AD_GAME_TITLE : R.string.WATCH_VIDEO_AD_TITLE)
						.setMessage(activity.getClass() == GameActivity.class ? R.string.WATCH_VIDEO_AD_GAME_TEXT : R.string.WATCH_VIDEO_AD_TEXT)
		        .setCancelable(true)
		        .setPositiveButton(activity.getResources().getText(R.string.WATCH_VIDEO_AD_YES), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		// The listener is set only when the user agrees, so a declined ask never
		        		// routes video callbacks here.
		        		mSSARewardedVideoManager.setListener(SupersonicMediationAdapter.this);
				        mSSARewardedVideoManager.showAd();
		        	}
		        })
		        .setNegativeButton(activity.getResources().getText(R.string.WATCH_VIDEO_AD_NO), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		decline();
		        	}
		        })
		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	public void onCancel(DialogInterface dialog) {
		        		// Back or a tap outside declines too.
		        		decline();
		        	}
		        });
				AlertDialog alert = builder.create();
				alert.show();
			}
			catch (Exception ex) {
				// The ask could not be shown: the slot still ends with a present and a dismiss.
				interstitialListener.onPresentScreen();
				interstitialListener.onDismissScreen();
			}
		}
		else {
			mSSARewardedVideoManager.setListener(this);
	        mSSARewardedVideoManager.showAd();
		}
	}

	@Override
	public void onAdOpened() {
		interstitialListener.onPresentScreen();
	}

	@Override
	public void onAdClosed() {
		interstitialListener.onDismissScreen();
		
		// Only in ask mode does a completion message follow. The game screen and other screens get
		// different texts, and OK just closes the dialog.
		if (shouldAsk) {
			if (activity.getClass() == GameActivity.class) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle(R.string.GAME_FREE_CLUES_VIDEO_DONE_TITLE)
		        .setMessage(R.string.GAME_FREE_CLUES_VIDEO_DONE_TEXT)
		        .setCancelable(true)
		        .setPositiveButton(activity.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        	}
		        });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
			else {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle(R.string.STORE_FREE_CLUES_VIDEO_DONE_TITLE)
		        .setMessage(R.string.STORE_FREE_CLUES_VIDEO_DONE_TEXT)
		        .setCancelable(true)
		        .setPositiveButton(activity.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        	}
		        });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
		}
	}
}
