/*
 * Robolectric tests drive the main menu of a registered player and check what it shows, which
 * screens its taps start, and when the tutorial, invite screen and server dialogs appear. Helpers
 * complete levels by id, open the menu, drain or search the intents an activity started, read
 * texts by resource-id name, and compare toplist slots with a server reply. Both started and open
 * take intents off the activity's queue, so a test calls started(menu) to empty it before a tap
 * whose intent it wants to find. After each test, disconnectFacebook runs so a login does not
 * carry into the next test.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavio.wiap2.activities.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static com.zallavio.wiap2.AccountsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** On the main menu: the menu, Facebook friends, the tutorial, the invite screen, server popups. */
public class MainMenuTest extends AppTest {

	@After
	public void logOutOfFacebook() {
		AccountsTest.disconnectFacebook();
	}

	/**
	 * Each id goes out as the lid parameter, the Base64 of its decimal digits; for example 101 is
	 * sent as the Base64 of the bytes "101". The reply is ignored, so a failed save shows only in
	 * later assertions.
	 */
	static void complete(long... levelIds) {
		for (long id : levelIds)
			post("save-level-results.php", "lid", Base64.getEncoder().encodeToString(String.valueOf(id).getBytes()));
	}

	/** The start of a registered installation: the main menu it goes to. */
	private static Activity menu() {
		return goesToMainMenu(start());
	}

	/** The screens the activity started, in order (taken from it). */
	private static List<String> started(Activity activity) {
		// getNextStartedActivity removes each intent it returns. A second call therefore gives an
		// empty list until the activity starts something new, which is why tests also call this to
		// clear the queue.
		List<String> screens = new ArrayList<String>();
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;)
			screens.add(i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		return screens;
	}

	/**
	 * Takes intents until one names the screen. Intents for other screens before it are consumed
	 * and lost, and later ones stay queued. The matching intent builds the screen, so the screen
	 * sees its extras. If no intent matches, an AssertionError names the screen.
	 */
	private static Activity open(Activity from, Class<? extends Activity> screen) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
			if (i.getComponent().getClassName().equals(screen.getName())) {
				Activity to = Robolectric.buildActivity(screen, i).setup().get();
				RunApp.settle();
				return to;
			}
		throw new AssertionError(screen.getSimpleName() + " was not started");
	}

	private static String textOf(Activity activity, String id) {
		// The id is looked up by name. An unknown name gives 0, findViewById then returns null,
		// and the cast call throws a NullPointerException instead of failing an assertion.
		return ((TextView)activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()))).getText().toString();
	}

	/** The toplist's four slots show the server's top four, with avatars; returns the player's place in it. */
	private static String topFour(Activity menu, String list, String reply, String me) throws Exception {
		// Walks every entry of the reply's data array. The first four must match slots user1 to
		// user4, and each entry is also compared with the player's name.
		JSONArray top = new JSONObject(reply).getJSONArray("data");
		String place = "?";
		for (int i = 0; i < top.length(); i++) {
			// The expected slot text joins position and username; an entry with position 2 and
			// username anna gives "2. anna".
			String shownAs = top.getJSONObject(i).getInt("position") + ". " + top.getJSONObject(i).getString("username");
			if (i < 4) {
				assertEquals(shownAs, textOf(menu, "mainMenu_toplist_" + list + "_user" + (i + 1) + "_username"));
				assertNotNull(((ImageView)menu.findViewById(menu.getResources().getIdentifier(
					"mainMenu_toplist_" + list + "_user" + (i + 1) + "_image", "id", menu.getPackageName()))).getDrawable());
			}
			// The place is the index plus one, not the position field. If the name appears twice
			// the later entry wins, and if it never appears the place stays "?".
			if (top.getJSONObject(i).getString("username").equals(me))
				place = String.valueOf(i + 1);
		}
		// The list's own text view must show that same place, so a missing player also requires
		// the menu to show "?".
		assertEquals(place, textOf(menu, "mainMenu_toplist_" + list));
		return place;
	}

	@Test
	public void mainMenuShowsThePlayerAndEachTapOpensItsScreen() throws Exception {
		register("menuplayer");
		complete(101, 102, 103);
		post("get-reward.php", "c", "1", "r", "1"); // as the packs screen fetches the pack's reward
		post("offerwall-rewarded.php", "a", "600");
		// The menu is built through a controller so the same instance can later be paused and
		// resumed, and its intent is the one start() queued.
		ActivityController<MainMenuActivity> controller =
			Robolectric.buildActivity(MainMenuActivity.class, shadowOf(start()).getNextStartedActivity()).setup();
		Activity menu = controller.get();
		// The bar text fills in after setup, so the test waits for any text before checking it.
		await(() -> textOf(menu, "mainMenu_barText").length() > 0);
		assertEquals("Food", textOf(menu, "mainMenu_image_ribbon_title"));
		// The ribbon names Food and none of its levels are done, hence 0%. Completing 201 later
		// makes one of three, shown as 33%.
		assertEquals("0%", textOf(menu, "mainMenu_barText"));

		// Back from a level: the menu loads again and the bar grows
		complete(201);
		// The looper runs 100 ms before pause and resume, so the resume reload sees level 201.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		controller.pause().resume();
		await(() -> textOf(menu, "mainMenu_barText").equals("33%"));
		assertEquals("33%", textOf(menu, "mainMenu_barText"));
		View bar = menu.findViewById(R.id.mainMenu_barContainer);
		// The progress width must be 33% of the container. For example, a 300-pixel bar expects 99
		// pixels, with one pixel of tolerance for rounding.
		assertEquals(Math.round(bar.getWidth() * 0.33f), menu.findViewById(R.id.mainMenu_barProgress).getLayoutParams().width, 1);
		assertTrue(bar.getWidth() > 0 && shown(menu, R.id.mainMenu_image) && menu.findViewById(R.id.mainMenu_imageContainer).getAlpha() == 1);
		for (int image : new int[] { R.id.mainMenu_image, R.id.mainMenu_profile_level_image })
			assertNotNull(bitmap(menu.findViewById(image)));
		assertEquals("500+", textOf(menu, "mainMenu_profile_clues"));
		// Four levels: 101, 102, 103 and 201.
		assertEquals("4 levels completed", textOf(menu, "mainMenu_profile_completedLevels"));
		assertEquals("menuplayer", textOf(menu, "mainMenu_profile_username"));
		assertEquals("Animal Lover", textOf(menu, "mainMenu_profile_level"));
		// The global toplist is fetched again with c=1000, and the menu's four slots and place are
		// checked against that reply.
		topFour(menu, "global", post("get-toplist.php", "c", "1000"), "menuplayer");
		// Without a Facebook connection the friends toplist shows its connect container, not the
		// user slots.
		assertTrue(shown(menu, R.id.mainMenu_toplist_friends_connectContainer) && !shown(menu, R.id.mainMenu_toplist_friends_usersContainer));
		// Empties the queue so each tap below finds its own intent first.
		started(menu);

		View actionBar = ((AppCompatActivity)menu).getSupportActionBar().getCustomView();
		// Each row pairs a tappable view with the screen its tap must start; the store is reached
		// both from the action bar button and from the clue counter.
		Object[][] taps = {
			{ actionBar.findViewById(R.id.actionBar_settingsButton), SettingsActivity.class },
			{ actionBar.findViewById(R.id.actionBar_storeButton), StoreActivity.class },
			{ menu.findViewById(R.id.mainMenu_imageContainer), CategoriesActivity.class },
			{ menu.findViewById(R.id.mainMenu_profile), AccountSettingsActivity.class },
			{ menu.findViewById(R.id.mainMenu_clues), StoreActivity.class },
			{ menu.findViewById(R.id.mainMenu_rewards), RewardsActivity.class },
			{ menu.findViewById(R.id.mainMenu_globalToplistContainer), ToplistActivity.class } };
		for (Object[] t : taps) {
			tap((View)t[0]);
			// open must find the intent, and the started screen must not finish during setup.
			assertFalse(open(menu, (Class<? extends Activity>)t[1]).isFinishing());
			// Drops anything else the menu queued so the next tap starts from an empty queue.
			started(menu);
		}
	}

	@Test
	public void friendsToplistLogsInToFacebookAndShowsTheFriends() throws Exception {
		register("friendly");
		Activity menu = menu();
		// The first tap, with no connection, must end with the friend slots shown in place of the
		// connect container; the test waits for the second slot.
		tap(menu.findViewById(R.id.mainMenu_friendsToplistContainer));
		await(menu.findViewById(R.id.mainMenu_toplist_friends_user2)::isShown);
		assertTrue(!shown(menu, R.id.mainMenu_toplist_friends_connectContainer) && shown(menu, R.id.mainMenu_toplist_friends_usersContainer));
		// The Facebook friends anna and ben, and the player
		String friends = post("get-friend-toplist.php", "c", "100", "o", "0", "f", "[\"100000000000002\",\"100000000000003\"]");
		// More than one entry, so the reply holds more than the player alone.
		assertTrue(new JSONObject(friends).getJSONArray("data").length() > 1);
		// topFour returns "?" only when "friendly" is missing from the reply, so this requires the
		// player among the friends.
		assertFalse("?".equals(topFour(menu, "friends", friends, "friendly")));

		// Connected: the tap opens the friends toplist, and a new menu shows the friends at once
		started(menu);
		tap(menu.findViewById(R.id.mainMenu_friendsToplistContainer));
		// peek leaves the intent queued so open can still take it; the show_friends extra must be
		// true once connected.
		assertTrue(shadowOf(menu).peekNextStartedActivity().getBooleanExtra("show_friends", false));
		assertFalse(open(menu, ToplistActivity.class).isFinishing());
		// A new menu, with the connection kept, shows the friend slots without any tap.
		Activity again = menu();
		await(again.findViewById(R.id.mainMenu_toplist_friends_user2)::isShown);
		topFour(again, "friends", friends, "friendly");
	}

	/** A tap on the page, then the frames of the page's slide drawn as the screen would. */
	private static void tapPage(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart make a tap, not a drag; the last argument is
		// the meta state.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		frames(pager);
	}

	private static void frames(View view) {
		// The canvas matches the root view's size, and each draw lets the pager advance its
		// scroll.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getRootView().getWidth(), view.getRootView().getHeight(), Bitmap.Config.ARGB_8888));
		// Sixty frames of 20 ms give 1.2 s of looper time, drawn as the screen would.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			view.getRootView().draw(canvas);
		}
	}

	/** The title and text of the page the tutorial shows, checked against the indicator. */
	private static String page(Activity tutorial) {
		ViewPager pager = (ViewPager)tutorial.findViewById(R.id.tutoral_pager);
		// The indicator's mCurrentPage field is read by reflection and must equal the pager's
		// current item.
		assertEquals(pager.getCurrentItem(), (int)ReflectionHelpers.getField(tutorial.findViewById(R.id.tutoral_indicator), "mCurrentPage"));
		// The fragment manager also holds pages next to the current one, so the page is picked by
		// its "position" argument; null entries are skipped, and null is returned when none
		// matches.
		for (Fragment f : ((FragmentActivity)tutorial).getSupportFragmentManager().getFragments())
			if (f != null && f.getArguments().getInt("position") == pager.getCurrentItem())
				return ((TextView)f.getView().findViewById(R.id.tutorial_title)).getText() + " / " + ((TextView)f.getView().findViewById(R.id.tutorial_text)).getText();
		return null;
	}

	@Test
	public void tutorialShowsOnceAndTapsAndBackNavigate() {
		register("learner");
		// The tutorial must be among the screens the first menu of this registration started.
		Activity tutorial = open(menu(), TutorialActivity.class);
		ViewPager pager = (ViewPager)tutorial.findViewById(R.id.tutoral_pager);
		// Pages 1 to 5 must show the strings TUTORIAL_PAGEn_TITLE and TUTORIAL_PAGEn_TEXT; four
		// taps move from the first page to the last.
		for (int n = 1; n <= 5; n++) {
			int title = tutorial.getResources().getIdentifier("TUTORIAL_PAGE" + n + "_TITLE", "string", tutorial.getPackageName());
			int body = tutorial.getResources().getIdentifier("TUTORIAL_PAGE" + n + "_TEXT", "string", tutorial.getPackageName());
			assertEquals(text(title) + " / " + text(body), page(tutorial));
			if (n < 5)
				tapPage(pager);
		}
		// Back on the last page, item 4, goes back to item 3 once its slide is drawn.
		tutorial.onBackPressed();
		frames(pager);
		assertEquals(3, pager.getCurrentItem());
		page(tutorial);
		// From item 3 the first tap reaches the last page and the second ends the tutorial.
		tapPage(pager);
		tapPage(pager);
		assertTrue(tutorial.isFinishing());

		// Back on the first page and the close button end it too
		Activity again = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		// Back on a new tutorial's first page finishes it instead of moving.
		again.onBackPressed();
		Activity closed = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		tap(closed.findViewById(R.id.tutoral_closeButton));
		assertTrue(again.isFinishing() && closed.isFinishing());

		// Only the first main menu shows it; the help list's first row shows it again
		assertFalse(started(menu()).contains("TutorialActivity"));
		Activity helps = Robolectric.buildActivity(HelpListActivity.class).setup().get();
		RunApp.settle();
		ListView list = (ListView)helps.findViewById(R.id.helps_listView);
		// Item position and id are both 1, the row the test expects to start the tutorial.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(TutorialActivity.class.getName(), shadowOf(helps).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void inviteScreenAfterMoreThanTwoLevels() {
		register("inviter");
		// Two completed levels are not enough; the third, below, makes more than two.
		complete(101, 102);
		assertFalse(started(menu()).contains("AppInviteDialogActivity"));

		complete(103);
		Activity invite = open(menu(), AppInviteDialogActivity.class);
		tap(invite.findViewById(R.id.appInvite_inviteButton));
		// The invite's effect is checked as exactly one log line under the tag AppInviteDialog.
		assertEquals(1, ShadowLog.getLogsForTag("AppInviteDialog").size());
		// After inviting, the second button reads the common Close text, and the screen stays open
		// until it is tapped.
		assertEquals(text(R.string.COMMON_CLOSE), textOf(invite, "appInvite_noThanks"));
		assertFalse(invite.isFinishing());
		tap(invite.findViewById(R.id.appInvite_noThanks));
		assertTrue(invite.isFinishing());

		// As ShouldShowInviteLink allows: not again within the week
		assertFalse(started(menu()).contains("AppInviteDialogActivity"));
	}

	@Test
	public void popupsShowOnceAndOpenTheirTarget() {
		register("popped");
		complete(101);
		menu();
		// Waits until dialogTitle() reports a dialog on the menu.
		await(() -> dialogTitle() != null);
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Play with friends", shadowOf(invite).getTitle().toString());
		// Counts shown dialogs so the next menu can be proved to add none.
		int dialogs = ShadowDialog.getShownDialogs().size();

		// Not clicked yet, so the server offers it again; its key was seen, so no dialog
		menu();
		RunApp.settle();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// Accepting the invite dialog must log once under AppInviteDialog.
		invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> !ShadowLog.getLogsForTag("AppInviteDialog").isEmpty());
		assertEquals(1, ShadowLog.getLogsForTag("AppInviteDialog").size());

		Activity menu = menu();
		// The following menu must show a different dialog, the rating one.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != invite);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enjoying the game?", shadowOf(rate).getTitle().toString());
		// Empties the queue so the click's view intent is the next one taken.
		started(menu);
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's intent is awaited with peek before it is taken off the queue.
		await(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent view = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://apps.example/words-in-a-pic-2", view.getData().toString());
	}
}
