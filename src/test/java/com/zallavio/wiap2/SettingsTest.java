/*
 * Walks the settings screen and the screens it leads to, checking sound, links, Facebook
 * connection, the daily level, language change and help against the game server. tap drains the
 * queued started intents, clicks, settles and then starts whatever activity the click queued, so a
 * test can move through screens as a player would. LocaleSeven shadows Resources so that one test
 * reads a different LOCALE_ID string, while every other string goes through the real Resources by
 * way of ResourcesDirect. The two tests that change global state, the API host or the locale, put
 * it back in a finally block.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.SoundPool;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavio.wiap2.activities.*;
import com.zallavio.wiap2.application.WordsInAPic2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Settings, change language, help. */
public class SettingsTest extends AppTest {

	/**
	 * The Facebook id that freeTess sends as fb_id to save, log in and log out on the server.
	 */
	static final String TESS = "100000000000001";

	/** Taps the view and follows to the screen that tap starts. */
	static Activity tap(Activity from, View view) {
		// getNextStartedActivity removes the intent it returns, so this loop empties the queue and
		// follow afterwards sees only what this tap started.
		while (shadowOf(from).getNextStartedActivity() != null)
			;
		view.performClick();
		RunApp.settle();
		// If the tap started nothing, follow hands back the same activity.
		return RunApp.follow(from);
	}

	static View bar(Activity activity, int id) {
		// The action bar buttons live in a custom view, so the activity must be an
		// AppCompatActivity with a custom action bar view, or this cast or lookup throws.
		return ((AppCompatActivity)activity).getSupportActionBar().getCustomView().findViewById(id);
	}

	static void dialogButton(int which) {
		// With no dialog shown yet, getLatestAlertDialog is null and this throws
		// NullPointerException.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		RunApp.settle();
	}

	static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returning null when no dialog was shown makes an assertEquals against an expected title
		// fail instead of throwing.
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	/** The local test user's Facebook id joins no account (other tests may have left it on one). */
	static void freeTess(String username) {
		register(username);
		// An error from the save means the id already sits on another account, so the helper logs
		// in with it to act on that account. The logout call that follows is then made on
		// whichever account holds the id.
		if (post("save-facebook-user.php", "fb_id", TESS).contains("error"))
			post("login-facebook.php", "fb_id", TESS);
		post("logout-facebook.php");
	}

	@Test
	public void settingsFromTheMainMenu() throws Exception {
		Activity mainMenu = mainMenu("settings1");
		Activity settings = tap(mainMenu, bar(mainMenu, R.id.actionBar_settingsButton));
		assertTrue(settings instanceof SettingsActivity);
		assertTrue(RunApp.screenText(settings).contains("Sound\n"));

		// Sound: the box follows, the choice persists and silences the sounds
		WordsInAPic2 wiap2 = (WordsInAPic2)RuntimeEnvironment.getApplication();
		// soundPool is a private field of the application, read by reflection so that
		// Robolectric's shadow can report which sounds played.
		SoundPool sounds = ReflectionHelpers.getField(wiap2, "soundPool");
		CheckBox sound = (CheckBox)settings.findViewById(R.id.settings_soundSettings_checkBox);
		assertTrue(sound.isChecked());
		settings.findViewById(R.id.settings_soundSettings).performClick();
		assertFalse(sound.isChecked());
		// The tap that turns sound off still records a click sound. clearPlayed then makes the
		// later check cover only taps made with sound off.
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.button_click));
		shadowOf(sounds).clearPlayed();
		// A fresh SettingsActivity reads the stored setting, which shows the choice persists
		// beyond the first screen.
		Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertFalse(((CheckBox)again.findViewById(R.id.settings_soundSettings_checkBox)).isChecked());
		assertTrue(tap(settings, settings.findViewById(R.id.settings_support)) instanceof HelpListActivity);
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.button_click));
		sound.performClick();
		assertTrue(sound.isChecked() && wiap2.getSoundsOn());

		assertTrue(tap(settings, settings.findViewById(R.id.settings_accountSettings)) instanceof AccountSettingsActivity);
		assertTrue(tap(settings, settings.findViewById(R.id.settings_languageSettings)) instanceof ChangeLanguageActivity);
		settings.findViewById(R.id.settings_about).performClick();
		// The about and rate taps only queue view intents, whose data strings are compared.
		assertEquals("http://game-site.example", shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.settings_rate).performClick();
		assertEquals("market://details?id=com.zallavio.wiap2", shadowOf(settings).getNextStartedActivity().getDataString());

		TextView like = (TextView)settings.findViewById(R.id.settings_likeOnFb_likeView);
		like.performClick();
		assertEquals("Liked", like.getText().toString());

		// The daily level: offered, then played
		settings.findViewById(R.id.settings_dailyLevel).performClick();
		RunApp.settle();
		// The daily level tap queues DailyLevelActivity with level 901 and marks that level as
		// seen.
		Intent offer = shadowOf(settings).getNextStartedActivity();
		assertEquals(DailyLevelActivity.class.getName(), offer.getComponent().getClassName());
		assertEquals(901, offer.getLongExtra("level_id", 0));
		assertTrue(wiap2.hasSeenDailyLevel(901));
		// receiveResult returns RESULT_OK to settings as if the offer screen had closed. Settings
		// answers by queuing GameActivity with daily_level 1 and the same level id.
		shadowOf(settings).receiveResult(offer, Activity.RESULT_OK, null);
		Intent game = shadowOf(settings).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(1, game.getIntExtra("daily_level", 0));
		assertEquals(901, game.getLongExtra("level_id", 0));
	}

	@Test
	public void facebookConnectDisconnectInviteAndFailure() throws Exception {
		// freeTess runs first so the id is on no account when facebook1 connects.
		freeTess("facebook0");
		register("facebook1");
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox box = (CheckBox)settings.findViewById(R.id.settings_connectToFb_checkBox);
		assertFalse(box.isChecked());
		settings.findViewById(R.id.settings_connectToFb).performClick();
		RunApp.settle();
		assertTrue(box.isChecked());
		// The server's main menu info confirms the connection, not just the checkbox.
		assertEquals(1, new JSONObject(post("get-main-menu-info.php")).getJSONObject("data").getInt("my_user_facebook_connected"));

		// Disconnect asks first: No keeps it, Yes logs out on the server
		box.performClick();
		assertEquals(settings.getString(R.string.SETTINGS_FB_LOGOUT_CONFIRM_TITLE), dialogTitle());
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(box.isChecked());
		box.performClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(box.isChecked());
		assertEquals(0, new JSONObject(post("get-main-menu-info.php")).getJSONObject("data").getInt("my_user_facebook_connected"));

		// Invite friends connects first, then invites
		ShadowLog.clear();
		settings.findViewById(R.id.settings_inviteFriends).performClick();
		RunApp.settle();
		assertTrue(box.isChecked());
		assertEquals(1, ShadowLog.getLogsForTag("AppInviteDialog").size());

		// The Facebook user is already another account's: the connection fails
		register("facebook2");
		Activity other = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		other.findViewById(R.id.settings_connectToFb).performClick();
		// The new account's first tap raises a dialog that is answered Yes. The second tap then
		// tries to connect the same id, which the server still holds for facebook1.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		other.findViewById(R.id.settings_connectToFb).performClick();
		RunApp.settle();
		assertEquals(other.getString(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE), dialogTitle());
		assertFalse(((CheckBox)other.findViewById(R.id.settings_connectToFb_checkBox)).isChecked());
		// Frees the id again so later tests can connect it.
		freeTess("facebook3");
	}

	@Test
	public void dailyLevelUnavailableOnceCompleted() {
		register("settingsdaily1");
		// The level id is sent Base64-encoded as lid, recording level 901 as played for this user.
		post("save-daily-level-results.php", "lid", java.util.Base64.getEncoder().encodeToString("901".getBytes()));
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_dailyLevel).performClick();
		RunApp.settle();
		assertEquals("There is no daily level available right now.", ShadowToast.getTextOfLatestToast());
		// Besides the toast, no screen is started.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	/**
	 * Shadows Resources.getString so that LOCALE_ID reads "7" and every other id falls through to
	 * the real method.
	 */
	@Implements(Resources.class)
	public static class LocaleSeven extends ShadowResources {
		@RealObject
		Resources real;

		@Implementation
		protected String getString(int id) {
			// The reflector call goes to the real getString instead of the shadow, so there is no
			// recursion.
			return id == R.string.LOCALE_ID ? "7" : reflector(ResourcesDirect.class, real).getString(id);
		}
	}

	@ForType(Resources.class)
	public interface ResourcesDirect {
		@Direct
		String getString(int id);
	}

	@Test
	@Config(shadows = LocaleSeven.class)
	public void dailyLevelHiddenForALocaleIdOutsideOneToSix() {
		register("settingsdaily2");
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// With a locale id of seven, both the daily level group and its entry are gone. The
		// Support text shows the rest of the screen still rendered.
		assertEquals(View.GONE, settings.findViewById(R.id.settings_dailyLevelGrp).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.settings_dailyLevel).getVisibility());
		assertTrue(RunApp.screenText(settings).contains("Support"));
	}

	@Test
	public void changeLanguageRestartsInSwedish() {
		WordsInAPic2 wiap2 = (WordsInAPic2)RuntimeEnvironment.getApplication();
		// The default locale is saved because the language change alters it. The finally block
		// puts it and the app's "en" setting back so later tests see English.
		Locale before = Locale.getDefault();
		try {
			Activity mainMenu = mainMenu("sprak1");
			assertTrue(RunApp.screenText(mainMenu).contains("Tap the picture to play"));
			Activity settings = tap(mainMenu, bar(mainMenu, R.id.actionBar_settingsButton));
			Activity languages = tap(settings, settings.findViewById(R.id.settings_languageSettings));
			ViewGroup rows = (ViewGroup)languages.findViewById(R.id.settings_scrollViewContainer);
			assertTrue(RunApp.screenText(languages).contains("Select language\nEnglish\nSvenska\n"));

			// Row 1 is Svenska, going by the order English, Svenska in the screen text. The tap
			// finishes the language screen and queues RegistrationActivity.
			Activity launcher = tap(languages, rows.getChildAt(1));
			assertTrue(languages.isFinishing());
			assertTrue(launcher instanceof RegistrationActivity);
			assertEquals("Skapa konto", ((TextView)launcher.findViewById(R.id.register_create_account)).getText().toString());
			// The launcher, now in Swedish, moves on to the main menu for this registered user.
			Activity swedish = RunApp.follow(launcher);
			assertTrue(swedish instanceof MainMenuActivity);
			String text = RunApp.screenText(swedish);
			for (String label : new String[] { "Tryck på bilden för att spela", "Ledtrådar", "Vänner", "Inställningar", "Butik", "0 klarade nivåer" })
				assertTrue(label + " in " + text, text.contains(label));

			settings = tap(swedish, bar(swedish, R.id.actionBar_settingsButton));
			text = RunApp.screenText(settings);
			for (String label : new String[] { "Inställningar", "Ljud", "Språk", "Anslut till Facebook", "Spela dagens nivå", "Om spelet" })
				assertTrue(label + " in " + text, text.contains(label));
			// With the Swedish locale the daily level entry stays visible.
			assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_dailyLevel).getVisibility());
		} finally {
			wiap2.setLocale("en");
			Locale.setDefault(before);
		}
	}

	@Test
	public void helpListArticleAndTutorialAgain() {
		register("help1");
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Activity helps = tap(settings, settings.findViewById(R.id.settings_support));
		String text = RunApp.screenText(helps);
		assertTrue(text, text.startsWith("Help\nWatch the tutorial again\nSee how to play Words in a Pic 2.\nHow to play\nFind three words in the picture.\nClues\n"));

		ListView list = (ListView)helps.findViewById(R.id.helps_listView);
		// Position 2 opens the How to play article and position 1 the tutorial.
		shadowOf(list).performItemClick(2);
		Activity article = RunApp.follow(helps);
		assertTrue(RunApp.screenText(article).startsWith("How to play\nDrag the letter tiles into the three rows."));

		shadowOf(list).performItemClick(1);
		Activity tutorial = RunApp.follow(helps);
		assertTrue(tutorial instanceof TutorialActivity);
		assertTrue(RunApp.screenText(tutorial).contains("Close"));

		// An article that is not there, or none asked for, closes the screen
		Activity unknown = Robolectric.buildActivity(HelpActivity.class, new Intent().putExtra("help_id", 99L)).setup().get();
		RunApp.settle();
		assertTrue(unknown.isFinishing());
		assertTrue(Robolectric.buildActivity(HelpActivity.class).setup().get().isFinishing());
	}

	@Test
	public void unreachableServer() {
		String host = WordsInAPic2.API_HOST;
		// API_HOST is a static shared by every test, so the finally block restores it after it is
		// pointed at an unreachable address.
		WordsInAPic2.API_HOST = "http://127.0.0.1:1/";
		try {
			Activity languages = Robolectric.buildActivity(ChangeLanguageActivity.class).setup().get();
			RunApp.settle();
			// After a failed request, the language screen stays open and empty, while the help
			// list finishes.
			assertEquals(0, ((ViewGroup)languages.findViewById(R.id.settings_scrollViewContainer)).getChildCount());
			assertFalse(languages.isFinishing());

			Activity helps = Robolectric.buildActivity(HelpListActivity.class).setup().get();
			RunApp.settle();
			assertTrue(helps.isFinishing());
		} finally {
			WordsInAPic2.API_HOST = host;
		}
	}
}
