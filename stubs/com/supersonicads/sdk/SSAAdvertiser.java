// Stand-in for the SupersonicAds SDK's SSAAdvertiser: the app-start report is only logged.
package com.supersonicads.sdk;

import android.content.Context;
import android.util.Log;

public class SSAAdvertiser {
	private static final String TAG = "SSAAdvertiser";

	SSAAdvertiser() {
	}

	public void reportAppStarted(Context context) {
		Log.i(TAG, "app started: " + context.getPackageName());
	}
}
