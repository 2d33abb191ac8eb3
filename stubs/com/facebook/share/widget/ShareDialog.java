// Stand-in for the Facebook Android SDK 4.x's ShareDialog: every kind of content can be shared;
// a share opens no dialog, records what was shared in the log (tag "ShareDialog") and reports
// success to the registered callback, if any, on the main looper.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog {

	public enum Mode {
		AUTOMATIC
	}

	private final Activity activity;
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return true;
	}

	public static void show(Activity activity, ShareContent shareContent) {
		new ShareDialog(activity).show(shareContent, Mode.AUTOMATIC);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public void show(ShareContent content, Mode mode) {
		Log.i("ShareDialog", activity.getClass().getSimpleName() + " shared " + content);
		final FacebookCallback<Sharer.Result> shareCallback = callback;
		if (shareCallback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				shareCallback.onSuccess(new Sharer.Result());
			}
		});
	}
}
