/*
 * Plays the daily level and the daily-rewards calendar through the screens. The server is prepared
 * with posts, the launcher is run to the main menu, and the intents each screen starts are drained
 * and searched for the expected screen. Results between screens are handed over with
 * receiveResult, since each activity is built on its own. Whether an offer appears depends on how
 * many levels the player completed, whether the tutorial was seen, whether the daily level was
 * already played and whether the calendar was already shown that day.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavio.wiap2.activities.DailyLevelActivity;
import com.zallavio.wiap2.activities.DailyRewardsActivity;
import com.zallavio.wiap2.activities.GameActivity;
import com.zallavio.wiap2.activities.LevelCompletedActivity;
import com.zallavio.wiap2.activities.MainMenuActivity;
import com.zallavio.wiap2.activities.RegistrationActivity;
import com.zallavio.wiap2.activities.SettingsActivity;
import com.zallavio.wiap2.application.WordsInAPic2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily level and the daily-rewards calendar. */
public class DailyTest extends AppTest {

	static WordsInAPic2 app() {
		return (WordsInAPic2)RuntimeEnvironment.getApplication();
	}

	/**
	 * The lid parameter is the Base64 of the id's decimal digits without line breaks: 101 is sent
	 * as the encoding of the three bytes of "101".
	 */
	static String lid(long id) {
		return android.util.Base64.encodeToString(String.valueOf(id).getBytes(), android.util.Base64.NO_WRAP);
	}

	/** A registered player with the given levels completed, returning after the tutorial: the start, then the main menu. */
	static Activity menu(String username, long... completed) {
		// Each completed level is saved with the same fixed t, m and c values.
		register(username);
		for (long id : completed)
			post("save-level-results.php", "lid", lid(id), "t", "30", "m", "12", "c", "0");
		// Without this the menu starts the tutorial and no calendar, as the last test shows.
		app().setTutorialSeen();
		return start();
	}

	/** The start: the launcher goes on to the main menu. */
	static Activity start() {
		Activity launcher = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// Up to ten settle rounds for the launcher to finish before it is followed to the screen
		// it started.
		for (int n = 0; n < 10 && !launcher.isFinishing(); n++)
			RunApp.settle();
		Activity menu = RunApp.follow(launcher);
		assertTrue(menu instanceof MainMenuActivity);
		return menu;
	}

	/** The last activity of the class started, waiting a while for it (the others started are dropped). */
	static Intent started(Activity from, Class<?> c) {
		Intent found = null, next;
		// Up to four passes: the first reads what is already queued, the later ones settle first.
		// Each pass drains the whole queue and keeps the first match, so every other started
		// intent is lost to later calls.
		for (int n = 0; n < 4 && found == null; n++) {
			if (n > 0)
				RunApp.settle();
			while ((next = shadowOf(from).getNextStartedActivity()) != null)
				if (found == null && next.getComponent().getClassName().equals(c.getName()))
					found = next;
		}
		return found;
	}


	/** Drags the tiles of each word into its row, as a player does. */
	static void solve(Activity game, String... words) {
		for (int w = 0; w < words.length; w++)
			GameTest.spell(game, w + 1, words[w]);
		RunApp.settle();
	}

	@Test
	public void theMenuOffersTheDailyLevelWhichIsPlayedAndCompleted() {
		// Two completed levels lead to the offer of level 901.
		Activity menu = menu("daily1", 101, 102);
		Intent offer = started(menu, DailyLevelActivity.class);
		assertEquals(901, offer.getLongExtra("level_id", 0));
		DailyLevelActivity popup = open(DailyLevelActivity.class, offer);
		ImageView picture = (ImageView)popup.findViewById(R.id.dailyLevel_image);
		// Up to ten rounds for the picture to load.
		for (int n = 0; n < 10 && bitmap(picture) == null; n++)
			RunApp.settle();
		assertTrue(bitmap(picture) != null);
		assertTrue(RunApp.screenText(popup).contains("A day at the sea: find the three words!\nPlay"));
		popup.findViewById(R.id.dailyLevel_playButton).performClick();
		// Play closes the popup with RESULT_OK; once that result is handed to the menu, the menu
		// starts the game with daily_level 1.
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
		assertTrue(popup.isFinishing());

		shadowOf(menu).receiveResult(offer, Activity.RESULT_OK, null);
		Intent play = started(menu, GameActivity.class);
		assertEquals(1, play.getIntExtra("daily_level", 0));
		GameActivity game = open(GameActivity.class, play);
		// Alpha 0 on the drag layer means the board is not ready yet; up to ten rounds are
		// allowed.
		for (int n = 0; n < 10 && game.findViewById(R.id.drag_layer).getAlpha() == 0; n++)
			RunApp.settle();
		solve(game, "SUN", "BEACH", "SAND");
		RunApp.settle();
		// Once the level is solved, the server no longer reports a daily level.
		assertTrue(post("exists-daily-level.php").contains("\"exists\":0"));
		Intent done = started(game, LevelCompletedActivity.class);
		LevelCompletedActivity completed = open(LevelCompletedActivity.class, done);
		RunApp.settle();
		// For a daily level the completed screen hides statistics and its next button reads Back;
		// the cancelled results passed down finish the game and leave the menu open.
		assertEquals(View.GONE, completed.findViewById(R.id.levelCompleted_statisticsButton).getVisibility());
		assertEquals("Back", ((TextView)completed.findViewById(R.id.levelCompleted_nextButton_text)).getText().toString());
		completed.findViewById(R.id.levelCompleted_nextButton).performClick();
		assertTrue(completed.isFinishing());
		shadowOf(game).receiveResult(done, Activity.RESULT_CANCELED, null);
		assertTrue(game.isFinishing());
		shadowOf(menu).receiveResult(play, Activity.RESULT_CANCELED, null);
		RunApp.settle();
		assertFalse(menu.isFinishing());
	}

	@Test
	public void theDailyLevelIsOfferedOncePerIdAndByTheSettings() {
		// One completed level: no offer; two: offered at the next visit, and not again
		Activity menu = menu("daily2", 101);
		assertNull(started(menu, DailyLevelActivity.class));
		post("save-level-results.php", "lid", lid(102), "t", "30", "m", "12", "c", "0");
		// Each start() is a new visit: the second visit offers level 901 and the third offers
		// nothing.
		menu = start();
		assertEquals(901, started(menu, DailyLevelActivity.class).getLongExtra("level_id", 0));
		menu = start();
		assertNull(started(menu, DailyLevelActivity.class));

		// The settings offer it all the same; closed, it starts no game
		((MainMenuActivity)menu).getSupportActionBar().getCustomView().findViewById(R.id.actionBar_settingsButton).performClick();
		Activity settings = open(SettingsActivity.class, started(menu, SettingsActivity.class));
		settings.findViewById(R.id.settings_dailyLevel).performClick();
		RunApp.settle();
		Intent offer = started(settings, DailyLevelActivity.class);
		DailyLevelActivity popup = open(DailyLevelActivity.class, offer);
		popup.findViewById(R.id.dailyLevel_closeButton).performClick();
		// Close gives RESULT_CANCELED, and settings starts no game for it.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
		shadowOf(settings).receiveResult(offer, Activity.RESULT_CANCELED, null);
		assertNull(started(settings, GameActivity.class));

		// Once played, the settings say it is unavailable
		post("save-daily-level-results.php", "lid", lid(901), "t", "20", "c", "0", "m", "14");
		// After the daily result is saved, the button opens no popup and a toast says so.
		settings.findViewById(R.id.settings_dailyLevel).performClick();
		RunApp.settle();
		assertNull(started(settings, DailyLevelActivity.class));
		assertEquals("There is no daily level available right now.", ShadowToast.getTextOfLatestToast());

		// Without a picture the salesman presents it
		Intent noPicture = new Intent(app(), DailyLevelActivity.class).putExtra("level_id", 901L).putExtra("level_description", "Sun").putExtra("level_description_image_url", (String)null);
		// Built by hand with a null image url.
		popup = open(DailyLevelActivity.class, noPicture);
		assertEquals(View.VISIBLE, popup.findViewById(R.id.dailyLevel_salesman).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.dailyLevel_image).getVisibility());
	}

	@Test
	public void theDaysFirstVisitShowsTheRewardsCalendarOnce() {
		Activity menu = menu("rewarded1");
		// A new player's first visit starts the calendar at day 1.
		Intent calendar = started(menu, DailyRewardsActivity.class);
		assertEquals(1, calendar.getIntExtra("received_day", 0));
		DailyRewardsActivity rewards = Robolectric.buildActivity(DailyRewardsActivity.class, calendar).setup().get();
		// The day's tick is not shown at setup; it appears only after the looper has run twice.
		assertEquals(View.GONE, rewards.findViewById(R.id.dailyRewards_day1_tick).getVisibility());
		RunApp.settle();
		RunApp.settle();
		String text = RunApp.screenText(rewards);
		assertTrue(text.contains("Day 1\n5 clues") && text.contains("Day 7\n50 clues"));
		assertEquals(View.VISIBLE, rewards.findViewById(R.id.dailyRewards_day1_tick).getVisibility());
		assertEquals(View.VISIBLE, rewards.findViewById(R.id.dailyRewards_day2_signContainer).getVisibility());
		assertEquals(View.GONE, rewards.findViewById(R.id.dailyRewards_day2_tick).getVisibility());
		rewards.findViewById(R.id.dailyRewards_closeButton).performClick();
		assertTrue(rewards.isFinishing());
		// Closing the calendar credits the day's clues: the server then reports 10 reveal clues.
		assertTrue(post("get-user-clues.php").contains("\"reveal_clues\":10"));

		// Not again the same day
		menu = start();
		assertNull(started(menu, DailyRewardsActivity.class));
	}

	@Test
	public void theCalendarTicksThePastDaysAndTheTutorialComesFirst() {
		register("rewarded2");
		Activity menu = start();
		// Without setTutorialSeen the tutorial is started and the calendar is not.
		assertFalse(started(menu, com.zallavio.wiap2.activities.TutorialActivity.class) == null);
		assertNull(started(menu, DailyRewardsActivity.class));

		java.util.HashMap<String, String> amounts = new java.util.HashMap<String, String>();
		// Each amount is the day times 5, from 5 on day 1 to 35 on day 7, passed as a serializable
		// map.
		for (int day = 1; day <= 7; day++)
			amounts.put("" + day, "" + day * 5);
		DailyRewardsActivity rewards = Robolectric.buildActivity(DailyRewardsActivity.class,
				new Intent(app(), DailyRewardsActivity.class).putExtra("daily_rewards", amounts).putExtra("received_day", 3)).setup().get();
		// With day 3 received, day 2 is already ticked and day 4 shows its sign; day 3's tick
		// appears only after two settles, and back closes the calendar.
		assertEquals(View.VISIBLE, rewards.findViewById(R.id.dailyRewards_day2_tick).getVisibility());
		assertEquals(View.GONE, rewards.findViewById(R.id.dailyRewards_day3_tick).getVisibility());
		assertEquals(View.VISIBLE, rewards.findViewById(R.id.dailyRewards_day4_signContainer).getVisibility());
		assertEquals(View.GONE, rewards.findViewById(R.id.dailyRewards_day3_signContainer).getVisibility());
		RunApp.settle();
		RunApp.settle();
		assertEquals(View.VISIBLE, rewards.findViewById(R.id.dailyRewards_day3_tick).getVisibility());
		assertEquals(View.GONE, rewards.findViewById(R.id.dailyRewards_day4_tick).getVisibility());
		rewards.onBackPressed();
		assertTrue(rewards.isFinishing());
	}
}
