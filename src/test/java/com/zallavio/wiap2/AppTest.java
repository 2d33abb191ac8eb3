package com.zallavio.wiap2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.facebook.login.LoginManager;
import com.zallavio.wiap2.activities.RegistrationActivity;
import com.zallavio.wiap2.application.WordsInAPic2;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Dictionary;
import java.util.Hashtable;

import gameserver.GameServer;

/**
 * Base of the tests: the game-server stand-in runs before the application reads its address.
 * The server's state lasts the whole run, so each test makes its own accounts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() {
		GameServer.ensureStarted();
	}

	/** The Facebook stand-in's session would outlive the test that logged in. */
	@Before
	public void signedOutOfFacebook() {
		LoginManager.getInstance().logOut();
	}

	/** Posts through the application as the screens do and returns the reply. */
	public static String post(String endpoint, String... keysAndValues) {
		Dictionary<String, String> params = new Hashtable<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		final String[] reply = new String[1];
		WordsInAPic2.doPostRequestToEndpoint(endpoint, params, new WordsInAPic2.PostRequestCallback() {
			public void requestCompleted(String results) {
				reply[0] = results;
			}
		});
		for (int i = 0; i < 200 && reply[0] == null; i++)
			RunApp.settle();
		return reply[0];
	}

	/** Starts the screen with the intent as Android would, and lets its first replies arrive. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		RunApp.settle();
		return activity;
	}

	/** A new account through the launcher, on to the main menu (what that started is left queued). */
	public static Activity mainMenu(String username) {
		register(username);
		return RunApp.follow(open(RegistrationActivity.class, null));
	}

	/** The bitmap the image view shows: an ImageView given a null bitmap still has a drawable. */
	public static Bitmap bitmap(View image) {
		return image != null && ((ImageView)image).getDrawable() instanceof BitmapDrawable
			? ((BitmapDrawable)((ImageView)image).getDrawable()).getBitmap() : null;
	}

	/** Creates an account and links this installation to it. */
	public static String register(String username) {
		return post("create-account.php", "username", username, "password", "secret12", "email", username + "@example.com");
	}
}
