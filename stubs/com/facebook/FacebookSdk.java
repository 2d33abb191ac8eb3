// Stand-in for the Facebook Android SDK 4.x's FacebookSdk: the stand-in needs no set-up, so
// initialisation does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}

	private FacebookSdk() {
	}
}
