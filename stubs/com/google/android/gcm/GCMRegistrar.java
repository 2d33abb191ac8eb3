// Stand-in for the GCM client library's GCMRegistrar (gcm.jar). It plays the push service too:
// register makes up a registration id (kept for the next registrations) and broadcasts it to the
// app's GCMBroadcastReceiver as the service would, which hands it to the app's intent service.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	// The stand-in push service runs on every device.
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
		Intent registration = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		registration.setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(registration, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK
					+ " in package " + context.getPackageName());
		}
	}

	public static void register(Context context, String... senderIds) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String regId = preferences.getString(PROPERTY_REG_ID, null);
		if (regId == null) {
			regId = "local-" + UUID.randomUUID();
			preferences.edit().putString(PROPERTY_REG_ID, regId).apply();
		}
		Intent registration = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		registration.setPackage(context.getPackageName());
		registration.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, regId);
		context.sendBroadcast(registration);
	}

	private GCMRegistrar() {
	}
}
