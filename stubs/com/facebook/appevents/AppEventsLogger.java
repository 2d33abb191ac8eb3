// Stand-in for the Facebook Android SDK 4.x's AppEventsLogger: app events are written to the
// log (tag "AppEventsLogger") instead of being sent to Facebook.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

	private static final String TAG = "AppEventsLogger";

	private final String contextName;

	private AppEventsLogger(Context context) {
		contextName = context.getClass().getSimpleName();
	}

	public static void activateApp(Context context) {
		Log.i(TAG, "activateApp " + context.getClass().getSimpleName());
	}

	public static void deactivateApp(Context context) {
		Log.i(TAG, "deactivateApp " + context.getClass().getSimpleName());
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(context);
	}

	/**
	 * Unlike the SDK, which batches events and flushes them later, each call here writes one log
	 * line at once.
	 */
	public void logEvent(String eventName) {
		Log.i(TAG, contextName + ": " + eventName);
	}

	public void logEvent(String eventName, double valueToSum) {
		Log.i(TAG, contextName + ": " + eventName + " value=" + valueToSum);
	}

	public void logEvent(String eventName, Bundle parameters) {
		Log.i(TAG, contextName + ": " + eventName + " " + parameters);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		Log.i(TAG, contextName + ": purchase " + purchaseAmount + " " + currency.getCurrencyCode());
	}
}
