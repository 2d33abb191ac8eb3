package com.zallavio.wiap2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavio.wiap2.activities.RegistrationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gameserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the game-server stand-in, launches the launcher activity under Robolectric as
 * Android would, follows the screens it opens by itself and prints what the last one shows.
 */
public class RunApp {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Session.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Runs the main looper while the server's replies and the app's timers come in. */
	public static void settle() {
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Starts the activity another one started last, if any, as Android would. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return from;
		try {
			Activity to = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			settle();
			return to;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts a player sees: every shown text view with text, in layout order. */
	public static String screenText(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (!view.isShown() || view.getAlpha() == 0)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			out.append(((TextView)view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				collect(((ViewGroup)view).getChildAt(i), out);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {

		@BeforeClass
		public static void startServer() {
			GameServer.ensureStarted();
		}

		@Test
		public void run() {
			Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
			settle();
			activity = follow(activity);
			System.out.println("screen: " + activity.getClass().getSimpleName());
			System.out.print(screenText(activity));
		}
	}
}
