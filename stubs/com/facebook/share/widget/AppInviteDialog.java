// Stand-in for the Facebook Android SDK 4.x's AppInviteDialog: invites can always be sent; an
// invite opens no dialog and is recorded in the log (tag "AppInviteDialog").
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog {

	public static boolean canShow() {
		return true;
	}

	public static void show(Activity activity, AppInviteContent appInviteContent) {
		Log.i("AppInviteDialog", activity.getClass().getSimpleName() + " sent " + appInviteContent);
	}

	private AppInviteDialog() {
	}
}
