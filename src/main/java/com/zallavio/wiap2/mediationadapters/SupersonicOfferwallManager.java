/*
 * Keeps a single process-wide listener for the Supersonic offerwall. showOfferwall records the
 * activity and opens the wall. When the wall closes, or when offerwall initialisation succeeds,
 * credits are requested from the SDK. The SDK then delivers them to onOfferwallAdCredited, which
 * posts any new credits to the server. Failures and opens are ignored.
 */
package com.zallavio.wiap2.mediationadapters;

import android.app.Activity;

import com.zallavio.wiap2.application.WordsInAPic2;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import java.util.Dictionary;
import java.util.Hashtable;
import java.lang.ref.WeakReference;

public class SupersonicOfferwallManager implements OfferwallListener {

	private static Supersonic mSSAPublisher;
	private static SupersonicOfferwallManager manager;

	// Held weakly: the singleton lives as long as the process.
	private WeakReference<Activity> activity;

	public static SupersonicOfferwallManager sharedManager(Activity activity) {
		// The static SDK handle is assigned before the constructor runs because the constructor
		// registers the listener on it.
		mSSAPublisher = SupersonicFactory.getInstance();
		if (manager == null) {
			manager = new SupersonicOfferwallManager(activity);
		}
		return manager;
	}

	public SupersonicOfferwallManager(Activity activity) {
		this.activity = new WeakReference<Activity>(activity);
		mSSAPublisher.setOfferwallListener(this);
	}

	public void showOfferwall(Activity a) {
		// Each call replaces the weak reference, so it points at the most recent caller's
		// activity.
		activity = new WeakReference<Activity>(a);
		mSSAPublisher.showOfferwall();
	}

	@Override
	public boolean onOfferwallAdCredited(int newCredits, int totalCredits, boolean totalCreditsFlag) {
		
		// Report earned credits to the game server
		if (newCredits > 0) {
			Dictionary<String, String> parameters = new Hashtable<String, String>();
			// The amount is sent as a decimal string under the key "a"; for example, 25 new
			// credits posts a=25. The response is ignored.
			parameters.put("a", ""+newCredits);
	
			WordsInAPic2.doPostRequestToEndpoint("offerwall-rewarded.php", parameters, new WordsInAPic2.PostRequestCallback() {
				@Override
				public void requestCompleted(String results) {
					
				}
			});
		}
		// true is returned even when newCredits is zero and nothing is posted.
		return true;
	}

	@Override
	public void onOfferwallShowFail(SupersonicError error) {}

	@Override
	public void onGetOfferwallCreditsFail(SupersonicError error) {}

	@Override
	public void onOfferwallClosed() {
		mSSAPublisher.getOfferwallCredits();
	}

	@Override
	public void onOfferwallOpened() {}

	@Override
	public void onOfferwallInitFail(SupersonicError error) {}

	@Override
	public void onOfferwallInitSuccess() {
		mSSAPublisher.getOfferwallCredits();
	}
}
