/*
 * Tells the push broadcast receiver, by fully qualified name, which service class handles its
 * intents.
 */
package com.zallavio.wiap2.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.zallavio.wiap2.gcm.GCMIntentService";
	}
	
	
}
