// Stand-in for the Facebook Android SDK 4.x's CallbackManager. The stand-in login and share
// dialogs open no activity and report to their callbacks themselves, so no activity result is
// ever theirs.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
