/*
 * Tests follow a push message from the receive broadcast through GCMIntentService to a posted
 * notification and back into the app, and they check a Custom Tabs browser wrapper against a test
 * tabs service. runPushService takes the service intent the broadcast queued, starts the service
 * and settles until it stops itself; push chains broadcast, service run and the notification list.
 * The game server's map of registration ids is read by reflection to see the push id arrive.
 * Browser tests record listener events in the states list and compare it after setup.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsSessionToken;

import com.bellemex.internal.browser.WSChromeCustomTab;
import com.bellemex.internal.browser.WSInternalBrowser;
import com.bellemex.internal.browser.WSInternalBrowserException;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wiap2.activities.MainMenuActivity;
import com.zallavio.wiap2.activities.RegistrationActivity;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.gcm.GCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push message → notification → app, and the custom-tab browser. */
public class PushAndBrowserTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the push service for the intent the GCM receiver handed it, as Android would. */
	private void runPushService() {
		// getNextStartedService consumes the intent, and the intent must be for GCMIntentService.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		// Settles up to 100 times, stopping early once the service has stopped itself.
		for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++)
			RunApp.settle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		RunApp.settle();
	}

	private List<Notification> push(String message) {
		// The message extra carries the JSON payload; the result lists every notification posted
		// so far, not only this one.
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		receive.putExtra("message", message);
		app.sendBroadcast(receive);
		RunApp.settle();
		runPushService();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Reads a declared field named name on type, even a private one; a null owner reads a static
	 * field.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void pushRegistrationReachesServerAndMessageOpensApp() throws Exception {
		Activity menu = mainMenu("pusher");
		assertTrue(menu instanceof MainMenuActivity);
		runPushService();
		// Reads the static GameServer.started, then its state, whose gcmIds map is keyed by
		// installation id.
		Object state = field(field(null, GameServer.class, "started"), GameServer.class, "state");
		Map<?, ?> gcmIds = (Map<?, ?>) field(state, state.getClass(), "gcmIds");
		// The registration id stored in the preferences named com.google.android.gcm.
		String regId = app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", null);
		assertNotNull(regId);
		// The id reaches the server asynchronously, so the loop settles up to 50 times until it
		// appears.
		for (int i = 0; i < 50 && gcmIds.get(ZallavioInstallation.getCurrentInstallation().getInstallationId()) == null; i++)
			RunApp.settle();
		assertEquals(regId, gcmIds.get(ZallavioInstallation.getCurrentInstallation().getInstallationId()));

		// Title and message are resource names, resolved to texts, and "Anna" is formatted into
		// the message.
		List<Notification> shown = push("{\"title\":\"APP_NAME\",\"message\":\"PASSED_FRIEND_TEXT\",\"args\":[\"Anna\"]}");
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("Words in a Pic 2", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("You just passed Anna on the toplist!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With sound on, the notification uses the default lights, sound and vibration.
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);

		// Tapping starts RegistrationActivity, which follow must lead on to the main menu.
		n.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), tapped.getComponent().getClassName());
		Activity launcher = Robolectric.buildActivity(RegistrationActivity.class, tapped).setup().get();
		RunApp.settle();
		assertTrue(RunApp.follow(launcher) instanceof MainMenuActivity);
	}

	@Test
	public void pushTextsSoundAndBadPayloads() {
		mainMenu("pushrules");
		// Clears earlier service starts so runPushService takes the push's intent.
		shadowOf(app).clearStartedServices();
		((WordsInAPic2) app).toggleSound();

		// Not resource names: the texts as sent, two args formatted in; sound off: lights only.
		List<Notification> shown = push("{\"title\":\"Hello\",\"message\":\"%s and %s\",\"args\":[\"Anna\",7]}");
		assertEquals(1, shown.size());
		assertEquals("Hello", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Anna and 7", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With sound toggled off only the lights default is kept.
		assertEquals(Notification.DEFAULT_LIGHTS, shown.get(0).defaults);

		// A payload without args, or without a message extra, shows nothing.
		assertEquals(1, push("{\"title\":\"Hello\",\"message\":\"Hi\"}").size());
		// A receive broadcast with no message extra.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
		RunApp.settle();
		runPushService();
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	/** A browser app's Custom Tabs service. */
	public static class TabsService extends CustomTabsService {
		/**
		 * Each callback accepts or returns a plain value; the service only has to bind so the
		 * wrapper can report ready.
		 */
		protected boolean warmup(long flags) { return true; }
		protected boolean newSession(CustomTabsSessionToken token) { return true; }
		protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { return true; }
		protected Bundle extraCommand(String command, Bundle args) { return null; }
		protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return true; }
		protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) { return true; }
		protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return 0; }
	}

	/**
	 * Listener events in order: "ready", "shown", "dismissed", or an error's message.
	 */
	private final List<String> states = new ArrayList<String>();

	private WSChromeCustomTab browser(Activity activity) {
		WSChromeCustomTab tab = new WSChromeCustomTab(activity);
		// Registered before the settle so the event from binding is recorded.
		tab.setStateEventListener(new WSInternalBrowser.StateEventListener() {
			public void onReady() { states.add("ready"); }
			public void onError(WSInternalBrowserException e) { states.add(e.getMessage()); }
			public void onShown() { states.add("shown"); }
			public void onDismissed() { states.add("dismissed"); }
		});
		RunApp.settle();
		return tab;
	}

	@Test
	public void customTabBindsReportsReadyAndOpensUrl() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Registers a tabs service under com.example.browser, with an intent filter for the
		// connection action, and binds requests to it.
		ComponentName service = new ComponentName("com.example.browser", "com.example.browser.TabsService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
		Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.example.browser");
		// The bind intent returns the binder of a service set up from TabsService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, Robolectric.setupService(TabsService.class).onBind(bind));

		WSChromeCustomTab tab = browser(activity);
		// Binding succeeded, so only "ready" was recorded.
		assertEquals("[ready]", states.toString());
		assertTrue(tab.mayLaunchUrl(Uri.parse("https://example.com/offer"), null, null));
		tab.launchUrl("https://example.com/offer");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/offer", opened.getDataString());
		assertEquals("com.example.browser", opened.getPackage());
		// The view intent targets the browser package and carries the session extra.
		assertTrue(opened.hasExtra("android.support.customtabs.extra.SESSION"));
		tab.destroy();
		// destroy unbinds the single connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void customTabWithoutServiceReportsInitializationError() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WSChromeCustomTab tab = browser(activity);
		// With no tabs service the listener gets the initialization error message, and
		// mayLaunchUrl returns false.
		assertEquals("[INITIALIZATION_ERROR: Unable to connect to Chrome Custom Tab service]", states.toString());
		assertTrue(!tab.mayLaunchUrl(Uri.parse("https://example.com/offer"), null, null));
	}
}
