/*
 * Checks both outcomes of the launcher activity. A new installation keeps RegistrationActivity
 * open with its forms fading in, and a registered one finishes it and queues MainMenuActivity.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.view.View;
import android.view.animation.Transformation;

import com.zallavio.wiap2.activities.MainMenuActivity;
import com.zallavio.wiap2.activities.RegistrationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher shows the registration screen, or goes on to the main menu. */
public class StartTest extends AppTest {

	@Test
	public void newInstallationSeesRegistration() {
		Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		RunApp.settle();
		View forms = activity.findViewById(R.id.registration_views_container);
		assertEquals(View.VISIBLE, forms.getVisibility());
		// The forms fade in
		Transformation alpha = new Transformation();
		// Pinning the start time to zero allows sampling at fixed times: alpha is 0 at time 0 and
		// 1 at 2000 ms, so the fade completes within two seconds.
		forms.getAnimation().setStartTime(0);
		forms.getAnimation().getTransformation(0, alpha);
		assertEquals(0f, alpha.getAlpha(), 0);
		forms.getAnimation().getTransformation(2000, alpha);
		assertEquals(1f, alpha.getAlpha(), 0);
		assertFalse(activity.isFinishing());
		assertTrue(RunApp.screenText(activity).contains("Create account"));
	}

	@Test
	public void registeredInstallationGoesToMainMenu() {
		register("starter");

		Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		RunApp.settle();
		// After register, the launcher does not stay but finishes at once.
		assertTrue(activity.isFinishing());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
