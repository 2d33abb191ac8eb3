package com.zallavio.wiap2;

import android.app.Activity;
import android.view.View;

import com.zallavio.wiap2.activities.MainMenuActivity;
import com.zallavio.wiap2.activities.RegistrationActivity;
import com.zallavio.wiap2.application.WordsInAPic2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Dictionary;
import java.util.Hashtable;

import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher shows the registration screen, or goes on to the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void startServer() {
		GameServer.ensureStarted();
	}

	@Test
	public void newInstallationSeesRegistration() {
		Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		RunApp.settle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.registration_views_container).getVisibility());
		assertFalse(activity.isFinishing());
		assertTrue(RunApp.screenText(activity).contains("Create account"));
	}

	@Test
	public void registeredInstallationGoesToMainMenu() {
		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("username", "starter");
		params.put("password", "secret12");
		params.put("email", "starter@example.com");
		WordsInAPic2.doPostRequestToEndpoint("create-account.php", params, new WordsInAPic2.PostRequestCallback() {
			public void requestCompleted(String results) {
			}
		});
		RunApp.settle();

		Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		RunApp.settle();
		assertTrue(activity.isFinishing());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
