/*
 * Covers what follows a solved level: the completed screen and its sharing rewards, the paid level
 * statistics, and the popup shown when the player passes a Facebook friend. Earlier levels are
 * marked done by posting results straight to the server through complete, so each test plays only
 * the level it checks, using GameTest's helpers. A logout before each test and in finally blocks
 * keeps a Facebook session from carrying into another test.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.facebook.login.LoginManager;
import com.zallavio.wiap2.activities.GameActivity;
import com.zallavio.wiap2.activities.LevelStatisticsActivity;
import com.zallavio.wiap2.activities.MainMenuActivity;
import com.zallavio.wiap2.activities.PassedFriendActivity;
import com.zallavio.wiap2.activities.StoreActivity;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.zallavio.wiap2.GameTest.app;
import static com.zallavio.wiap2.GameTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The level-completed screen, the level statistics, the passed-friend popup. */
public class LevelCompletedTest extends AppTest {

	static void complete(long levelId, int moves) {
		// Sends the level id Base64-encoded, with time 30, one clue and the given moves, so the
		// server stores the level as completed without it being played; the statistics test reads
		// these values back.
		post("save-level-results.php", "lid", Base64.encode(("" + levelId).getBytes()), "t", "30", "c", "1", "m", "" + moves);
	}

	static int clues() throws Exception {
		// Reveal clues as the server counts them for the logged-in player, not as the screen shows
		// them.
		return new JSONObject(post("get-user-clues.php")).getInt("reveal_clues");
	}

	/**
	 * Opens the share options from the completed screen and picks a network. The dialog is
	 * returned so a test can check its free-clue marks and whether another dialog appeared after
	 * it.
	 */
	static Dialog share(Activity activity, int network) {
		activity.findViewById(R.id.levelCompleted_shareButton).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		options.findViewById(network).performClick();
		settle(2);
		return options;
	}

	@Before
	public void noFacebookSession() {
		// Each test starts without a Facebook session, whatever the previous test left.
		LoginManager.getInstance().logOut();
	}

	@Test
	public void theCompletedLevelShowsItsWordsAndSharingGivesCluesOncePerNetwork() throws Exception {
		register("finisher");
		// Levels 101 and 102 are done on the server before 103 is played.
		complete(101, 20);
		complete(102, 20);
		GameActivity game = GameTest.play(103);
		GameTest.spell(game, 1, "BIRD");
		GameTest.spell(game, 2, "NEST");
		GameTest.spell(game, 3, "TREE");
		settle(3);
		// peek keeps the intent queued for follow and for the result handed back at the end.
		Intent completed = shadowOf(game).peekNextStartedActivity();
		Activity done = RunApp.follow(game);
		settle(2);
		String screen = RunApp.screenText(done);
		// Newlines are removed because the words may be split across lines on screen.
		assertTrue(screen, screen.replace("\n", "").contains("BIRDNESTTREE"));
		assertNotNull(bitmap(done.findViewById(R.id.levelCompleted_imageView)));
		assertEquals(View.VISIBLE, done.findViewById(R.id.levelCompleted_shareButton_hints).getVisibility());

		// Every network still gives clues; Twitter gives them once
		Dialog options = share(done, R.id.shareOptions_twitter);
		for (int mark : new int[] { R.id.shareOptions_facebook_freeClues, R.id.shareOptions_twitter_freeClues, R.id.shareOptions_sms_freeClues, R.id.shareOptions_instagram_freeClues })
			assertEquals(View.VISIBLE, options.findViewById(mark).getVisibility());
		assertEquals("com.twitter.android", shadowOf(done).getNextStartedActivity().getPackage());
		AlertDialog received = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(done.getString(R.string.STORE_CLUES_RECEIVED_TEXT, 3), shadowOf(received).getMessage().toString());
		// The Twitter share gives three clues on top of a new player's five: 5 + 3 = 8.
		assertEquals(8, clues());

		// A second Twitter share gives nothing: its mark is gone, no dialog follows the options,
		// and the count stays at 8.
		options = share(done, R.id.shareOptions_twitter);
		assertEquals(View.GONE, options.findViewById(R.id.shareOptions_twitter_freeClues).getVisibility());
		assertSame(options, ShadowDialog.getLatestDialog());
		assertEquals(8, clues());

		// Facebook: signs in, shares the level, and gives clues too
		try {
			share(done, R.id.shareOptions_facebook);
			received = (AlertDialog)ShadowDialog.getLatestDialog();
			assertEquals(done.getString(R.string.STORE_CLUES_RECEIVED_TEXT, 3), shadowOf(received).getMessage().toString());
			// Facebook adds another three: 8 + 3 = 11.
			assertEquals(11, clues());
		} finally {
			LoginManager.getInstance().logOut();
		}

		// The server already gave SMS clues: no dialog, and the network stays marked
		post("get-invite-clues.php", "t", "SMS");
		options = share(done, R.id.shareOptions_sms);
		assertEquals(Intent.ACTION_SEND, shadowOf(done).getNextStartedActivity().getAction());
		assertSame(options, ShadowDialog.getLatestDialog());
		assertTrue(app().GetShareForBoostersAvaliable("SMS"));

		done.findViewById(R.id.levelCompleted_statisticsButton).performClick();
		Intent statistics = shadowOf(done).getNextStartedActivity();
		assertEquals(LevelStatisticsActivity.class.getName(), statistics.getComponent().getClassName());
		assertEquals(103, statistics.getLongExtra("level_id", 0));
		done.findViewById(R.id.levelCompleted_nextButton).performClick();
		assertTrue(done.isFinishing());
		// Handing the completed screen's OK result back to the game screen reports that all levels
		// are completed.
		shadowOf(game).receiveResult(completed, Activity.RESULT_OK, null);
		assertTrue(shadowOf(game).getResultIntent().getBooleanExtra("all_completed", false));
	}

	/**
	 * Opens the statistics screen for a level and settles once so that its loading can finish.
	 */
	static ActivityController<LevelStatisticsActivity> statistics(long levelId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LevelStatisticsActivity.class).putExtra("level_id", levelId);
		ActivityController<LevelStatisticsActivity> controller = Robolectric.buildActivity(LevelStatisticsActivity.class, i).setup();
		settle(1);
		return controller;
	}

	@Test
	public void statisticsShowOnlyOnceTheyAreBought() {
		register("statsfan");
		complete(101, 12);
		ActivityController<LevelStatisticsActivity> offer = statistics(101);
		assertEquals(View.VISIBLE, offer.get().findViewById(R.id.levelStatistics_offer).getVisibility());
		assertFalse(RunApp.screenText(offer.get()).contains("Your moves"));
		offer.get().findViewById(R.id.levelStatistics_buyButton).performClick();
		assertEquals(StoreActivity.class.getName(), shadowOf(offer.get()).getNextStartedActivity().getComponent().getClassName());
		// Back from the store without paying: still the offer
		offer.pause().resume();
		assertEquals(View.VISIBLE, offer.get().findViewById(R.id.levelStatistics_offer).getVisibility());

		// Bought on the account: the main menu learns it from the server
		post("log-purchase-android.php", "p", "wiap2_statistics");
		Robolectric.buildActivity(MainMenuActivity.class).setup();
		settle(2);
		assertTrue(app().isPurchased("wiap2_statistics"));
		LevelStatisticsActivity shown = statistics(101).get();
		// Twelve moves and one clue are exactly what complete posted for level 101.
		assertTrue(RunApp.screenText(shown).contains("Your moves: 12\nYour clues: 1"));
		assertEquals(View.GONE, shown.findViewById(R.id.levelStatistics_offer).getVisibility());

		// A level not completed has no statistics
		assertTrue(statistics(203).get().isFinishing());
	}

	@Test
	public void passingAFacebookFriendShowsThePopupOncePerLevel() {
		register("overtaker");
		complete(101, 20);
		complete(102, 20);
		// One-element array so that the anonymous callback can record the login result.
		final boolean[] connected = new boolean[1];
		app().loginFacebook(Robolectric.buildActivity(Activity.class).get(), new WordsInAPic2.FacebookConnectCallback() {
			public void loginCompleted(boolean successful) {
				connected[0] = successful;
			}
		});
		try {
			settle(1);
			assertTrue(connected[0]);
			GameActivity game = GameTest.play(103);
			// Settling lets the game screen start the popup, which follow then opens.
			settle(2);
			Activity popup = RunApp.follow(game);
			assertTrue(popup instanceof PassedFriendActivity);
			settle(2);
			String screen = RunApp.screenText(popup);
			// Ben is the friend the player passes, named in the popup text.
			assertTrue(screen, screen.contains(popup.getString(R.string.PASSED_FRIEND_TEXT, "Ben")));

			popup.findViewById(R.id.passedFriend_shareButton).performClick();
			settle(2);
			ShadowDialog.getLatestDialog().findViewById(R.id.shareOptions_twitter).performClick();
			Intent twitter = shadowOf(popup).getNextStartedActivity();
			assertEquals(popup.getString(R.string.PASSED_FRIEND_SHARE_TEXT, "Ben"), twitter.getStringExtra(Intent.EXTRA_TEXT));
			assertNotNull(twitter.getParcelableExtra(Intent.EXTRA_STREAM));
			popup.findViewById(R.id.passedFriend_closeButton).performClick();
			assertTrue(popup.isFinishing());

			// Checked once per level
			game = GameTest.play(103);
			settle(2);
			// The second play of the same level starts no popup.
			assertNull(shadowOf(game).getNextStartedActivity());
		} finally {
			LoginManager.getInstance().logOut();
		}
	}
}
