/*
 * Checks the application's request path to the game server. A request fails before the
 * installation is linked and names the account after registration, and replies reach the callback
 * on the main looper. An unreachable address still answers with an error object, and a new
 * application instance's onCreate reapplies the chosen language.
 */
package com.zallavio.wiap2;

import android.os.Looper;

import com.zallavio.wiap2.application.WordsInAPic2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The application's requests to the game server and its language setting. */
public class ApplicationTest extends AppTest {

	@Test
	public void requestsCarryTheInstallationAndAnswerOnTheUiThread() throws Exception {
		// Not linked yet: the server knows no account for this installation
		assertTrue(new JSONObject(post("get-main-menu-info.php")).has("error"));

		// Registering links this installation, so the same request now returns that account's
		// data.
		JSONObject created = new JSONObject(register("roundtrip"));
		assertTrue(created.has("success"));

		// One-element arrays let the anonymous callback store results, since it can capture only
		// effectively final locals.
		final boolean[] onUiThread = new boolean[1];
		final String[] reply = new String[1];
		WordsInAPic2.doPostRequestToEndpoint("get-main-menu-info.php", null, new WordsInAPic2.PostRequestCallback() {
			public void requestCompleted(String results) {
				onUiThread[0] = Looper.myLooper() == Looper.getMainLooper();
				reply[0] = results;
			}
		});
		for (int i = 0; i < 100 && reply[0] == null; i++)
			RunApp.settle();
		assertTrue(onUiThread[0]);
		assertEquals("roundtrip", new JSONObject(reply[0]).getJSONObject("data").getString("username"));
	}

	@Test
	public void anUnreachableServerAnswersWithAnError() throws Exception {
		String host = WordsInAPic2.API_HOST;
		// Restored in finally so that a failed assertion cannot leave later tests on the dead
		// port.
		WordsInAPic2.API_HOST = "http://127.0.0.1:1/";
		try {
			assertTrue(new JSONObject(post("get-user-clues.php")).has("error"));
		} finally {
			WordsInAPic2.API_HOST = host;
		}
	}

	@Test
	public void theLanguageSurvivesARestart() {
		WordsInAPic2 wiap2 = (WordsInAPic2)RuntimeEnvironment.getApplication();
		try {
			wiap2.setLocale("sv");
			assertEquals("sv", wiap2.getString(R.string.LANGUAGE_CODE));

			// A second instance attached to the same base context models a restart. Resetting the
			// configuration to English models the device language, so onCreate alone must bring sv
			// back.
			WordsInAPic2 restarted = new WordsInAPic2();
			org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, restarted, "attachBaseContext",
					org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Context.class, wiap2.getBaseContext()));
			// A new process starts in the device's language
			android.content.res.Configuration config = new android.content.res.Configuration(wiap2.getResources().getConfiguration());
			config.locale = Locale.ENGLISH;
			wiap2.getResources().updateConfiguration(config, null);
			assertEquals("en", restarted.getString(R.string.LANGUAGE_CODE));
			restarted.onCreate();
			assertEquals("sv", restarted.getString(R.string.LANGUAGE_CODE));
		} finally {
			// Reset in finally so that later tests run in English.
			wiap2.setLocale("en");
		}
		assertFalse("sv".equals(wiap2.getString(R.string.LANGUAGE_CODE)));
	}
}
