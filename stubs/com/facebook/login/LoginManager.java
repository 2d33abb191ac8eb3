// Stand-in for the Facebook Android SDK 4.x's LoginManager: every login succeeds at once as the
// local test user (com.facebook.LocalTestUser) with the asked read permissions. No login
// activity is opened; the registered callback gets onSuccess on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalTestUser;

import java.util.Collection;
import java.util.Date;

public class LoginManager {

	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		AccessToken token = new AccessToken(LocalTestUser.ID, permissions, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
		AccessToken.setCurrentAccessToken(token);
		final LoginResult result = new LoginResult(token);
		final FacebookCallback<LoginResult> loginCallback = callback;
		if (loginCallback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loginCallback.onSuccess(result);
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
