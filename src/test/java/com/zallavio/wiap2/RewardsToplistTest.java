/*
 * Drives the rewards gallery and the toplist screens under Robolectric and checks what they show
 * against the game server's answers. Each test sets up a player through AppTest and DailyTest
 * helpers and opens the screen from a menu tap or an intent. Because replies and timers arrive
 * asynchronously, each test then repeats RunApp.settle until the views fill in. The static helpers
 * wait for the share dialog or a row count, or find a shown row by name. scrollToTheEnd sends a
 * synthetic upward drag so the list asks for its next page.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.zallavio.wiap2.activities.RewardsActivity;
import com.zallavio.wiap2.activities.ToplistActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rewards gallery and the toplists. */
public class RewardsToplistTest extends AppTest {

	/** The share options, once shown. */
	static AlertDialog shareOptions() {
		// Settles for up to ten rounds until the latest dialog exists and holds the close view, so
		// an earlier dialog is not taken for the share options. After ten rounds it returns
		// whatever dialog is latest, which may be null.
		for (int n = 0; n < 10 && (ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.shareOptions_close) == null); n++)
			RunApp.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theGalleryShowsTheRewardsAndSharesAReceivedOne() {
		// Logging out first means the tap on a reward further on has to go through Facebook login,
		// which the access token check then confirms.
		LoginManager.getInstance().logOut();
		Activity menu = DailyTest.menu("gallery1", 101, 102, 103);
		// the packs screen fetches the completed pack's reward
		post("get-reward.php", "c", "1", "r", "1");
		// The tap only records an intent, and the next line builds RewardsActivity from it and
		// runs setup, because Robolectric does not start it by itself.
		menu.findViewById(R.id.mainMenu_rewards).performClick();
		ActivityController<RewardsActivity> controller = Robolectric.buildActivity(RewardsActivity.class, DailyTest.started(menu, RewardsActivity.class)).setup();
		RunApp.settle();
		RewardsActivity gallery = controller.get();
		ViewGroup shelves = (ViewGroup)gallery.findViewById(R.id.rewards_itemsContainer);
		// Shelves appear only once the server reply is handled. The loop is bounded, so a missing
		// reply fails on the count assertion instead of hanging.
		for (int n = 0; n < 10 && shelves.getChildCount() == 0; n++)
			RunApp.settle();
		assertEquals(2, shelves.getChildCount());
		String text = RunApp.screenText(gallery);
		// screenText writes each shown text view followed by a newline, in layout order, so this
		// checks that the shelf title is directly followed by the won reward's name.
		assertTrue(text.contains("Animals\nAnimal Lover"));
		assertFalse(text.contains("Master Chef") || text.contains("Social Star"));
		View first = shelves.getChildAt(0);
		// On the first shelf, the first reward has no hidden overlay and the second still has it.
		// The second has no click listener, so only won rewards respond to taps.
		assertEquals(View.GONE, first.findViewById(R.id.reward_shelf_item1_image_hidden).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.reward_shelf_item2_image_hidden).getVisibility());
		assertFalse(first.findViewById(R.id.reward_shelf_item2).hasOnClickListeners());
		assertEquals(View.GONE, shelves.getChildAt(1).findViewById(R.id.reward_shelf_item2_image).getVisibility());

		// A tap: Facebook login, the share options, the chosen share
		first.findViewById(R.id.reward_shelf_item1).performClick();
		// The settle lets the login flow finish before the access token is checked and the share
		// dialog is looked up.
		RunApp.settle();
		assertTrue(AccessToken.getCurrentAccessToken() != null);
		shareOptions().findViewById(R.id.shareOptions_twitter).performClick();
		// The Twitter share is only queued as an intent, so its package, its text and an image
		// stream extra are read from it.
		Intent tweet = shadowOf(gallery).getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals("I just won the reward \"Animal Lover\" in Words in a Pic 2! #wiap2", tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(tweet.getExtras().get(Intent.EXTRA_STREAM) != null);
		first.findViewById(R.id.reward_shelf_item1).performClick();
		shareOptions().findViewById(R.id.shareOptions_facebook).performClick();
		RunApp.settle();
		// The Facebook share is checked through the first log entry under the ShareDialog tag,
		// which has to name the reward page with both query parameters.
		assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("reward.php?r=1&l=1"));
		first.findViewById(R.id.reward_shelf_item1).performClick();
		shareOptions().findViewById(R.id.shareOptions_sms).performClick();
		// The SMS body is the tweet text without the hashtag.
		assertEquals("I just won the reward \"Animal Lover\" in Words in a Pic 2!", shadowOf(gallery).getNextStartedActivity().getStringExtra("sms_body"));

		// Back on the screen, twice before the list comes: the list once
		controller.pause().stop().restart().resume().pause().resume();
		RunApp.settle();
		RunApp.settle();
		assertEquals(2, shelves.getChildCount());
	}

	/** The rows, once the list has that many (waiting a while). */
	static int rows(ListView list, int expected) {
		// Returns the actual count rather than a boolean, so the caller's assertEquals reports the
		// count it really saw if ten rounds pass first.
		for (int n = 0; n < 10 && list.getAdapter().getCount() != expected; n++)
			RunApp.settle();
		return list.getAdapter().getCount();
	}

	/** The shown row of the player with that name. */
	static View row(ListView list, String username) {
		// Only the currently laid out children are searched, so a row that is scrolled out of view
		// is not found. Matching on the ending ". name" fits a label such as "1. leader".
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView)row.findViewById(R.id.toplistUser_username)).getText().toString().endsWith(". " + username))
				return row;
		}
		// Null means no shown row matched, and a caller chaining findViewById on it then throws
		// NullPointerException.
		return null;
	}

	static void scrollToTheEnd(Activity a, ListView list) {
		int[] p = new int[2];
		list.getLocationOnScreen(p);
		// Aims at the horizontal centre, 10 pixels above the list's bottom edge.
		int x = p[0] + list.getWidth() / 2, y = p[1] + list.getHeight() - 10;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twenty moves of 40 pixels at 10 ms steps, then the release 800 pixels higher at 300 ms,
		// give a fast upward fling that carries the list toward its last row.
		for (int i = 1; i <= 20; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 800, 0));
		RunApp.settle();
	}

	@Test
	public void theGlobalToplistPagesByTenAndTheFriendsTabShowsTheFriends() {
		// Nine registrations plus the player give the global list at least ten entries, enough to
		// fill the first page of ten.
		for (int i = 0; i < 9; i++)
			register("filler" + i);
		Activity menu = DailyTest.menu("leader", 101, 102, 103);
		menu.findViewById(R.id.mainMenu_globalToplistContainer).performClick();
		ToplistActivity toplist = DailyTest.open(ToplistActivity.class, DailyTest.started(menu, ToplistActivity.class));
		ListView list = (ListView)toplist.findViewById(R.id.toplist_listView);
		assertEquals(10, rows(list, 10));
		ImageView rewardPicture = (ImageView)list.getChildAt(0).findViewById(R.id.toplistUser_rewardImage);
		// Reward pictures load after the rows do, so this waits for the first row's image to get a
		// drawable.
		for (int n = 0; n < 10 && rewardPicture.getDrawable() == null; n++)
			RunApp.settle();
		assertTrue(rewardPicture.getDrawable() != null);

		scrollToTheEnd(toplist, list);
		// Waits while the count is still exactly ten. Any growth means a second page was appended.
		for (int n = 0; n < 10 && list.getAdapter().getCount() == 10; n++)
			RunApp.settle();
		assertTrue(list.getAdapter().getCount() > 10);

		toplist.findViewById(R.id.toplist_friendsButton).performClick();
		// The friends tab replaces the global rows with three entries.
		assertEquals(3, rows(list, 3));
		// Among the friends the player, new today, has passed both
		assertEquals(View.VISIBLE, row(list, "leader").findViewById(R.id.toplistUser_arrowUp).getVisibility());
		assertEquals(View.VISIBLE, row(list, "anna").findViewById(R.id.toplistUser_arrowDown).getVisibility());
		assertEquals(View.GONE, row(list, "anna").findViewById(R.id.toplistUser_arrowUp).getVisibility());
		// The rank with the name, the label and the value three come out as consecutive text
		// views.
		assertTrue(RunApp.screenText(toplist).contains("1. leader\nLevels: \n3\n"));
		assertTrue(RunApp.screenText(toplist).contains("3. ben"));

		// Back on the global tab while the friends are on their way again: the first page alone;
		// the menu's friends intent opens on the friends tab
		toplist.findViewById(R.id.toplist_friendsButton).performClick();
		// The global tap comes before the friends reply is handled. After settling, the global tab
		// must still show exactly ten rows.
		toplist.findViewById(R.id.toplist_globalButton).performClick();
		RunApp.settle();
		assertEquals(10, rows(list, 10));
		toplist = DailyTest.open(ToplistActivity.class, new Intent(menu, ToplistActivity.class).putExtra("show_friends", true));
		// The show_friends extra on a fresh activity gives the friends list without any tap.
		assertEquals(3, rows((ListView)toplist.findViewById(R.id.toplist_listView), 3));
	}

	@Test
	public void aServerErrorShowsTheLoadFailedDialog() {
		// A new installation, linked to no account: the server answers with an error
		ToplistActivity toplist = DailyTest.open(ToplistActivity.class, new Intent(DailyTest.app(), ToplistActivity.class));
		// Waits for any dialog, since with no account linked the screen's only expected reaction
		// is the failure dialog.
		for (int n = 0; n < 10 && ShadowAlertDialog.getLatestAlertDialog() == null; n++)
			RunApp.settle();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(failed.isShowing());
		assertEquals("Toplist not available", shadowOf(failed).getTitle().toString());
		// Nothing is put into the adapter when the server answers with an error.
		assertEquals(0, ((ListView)toplist.findViewById(R.id.toplist_listView)).getAdapter().getCount());
	}
}
