/*
 * Robolectric tests cover the packs list, a pack's levels list and the reward screen, driven by
 * tapping list rows and by feeding activity results back in. Helpers complete levels, find the
 * intent started for one screen, tap rows by list position, read a row's visibility or sign
 * drawable, and answer the latest dialog. started consumes the intents it skips, so when a screen
 * starts several, the order of calls matters. One test installs the PaidBilling shadow so that
 * purchases succeed.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ListView;

import com.zallavio.wiap2.activities.CategoriesActivity;
import com.zallavio.wiap2.activities.GameActivity;
import com.zallavio.wiap2.activities.LevelStatisticsActivity;
import com.zallavio.wiap2.activities.LevelsActivity;
import com.zallavio.wiap2.activities.MainMenuActivity;
import com.zallavio.wiap2.activities.ReceivedRewardActivity;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.util.Base64;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Level packs, levels of a pack and the received reward. */
public class PacksTest extends AppTest {

	/**
	 * Unlike MainMenuTest.complete, this one uses the app's own Base64 class and sends t, m and c
	 * as 30, 12 and 0 with each id.
	 */
	static void complete(long... levelIds) {
		for (long id : levelIds)
			post("save-level-results.php", "lid", Base64.encode((id + "").getBytes()), "t", "30", "m", "12", "c", "0");
	}

	/** The intent the activity started for the given screen, skipping the others it started. */
	static Intent started(Activity from, Class<?> screen) {
		// Intents for other screens ahead of the match are consumed. null comes back when none
		// match, which tests use to assert that a screen was not started.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
			if (i.getComponent().getClassName().equals(screen.getName()))
				return i;
		return null;
	}


	static View row(Activity screen, int listId, int position) {
		// getChildAt indexes laid-out child views, not adapter items, so the position counts from
		// the first row on screen.
		return ((ListView)screen.findViewById(listId)).getChildAt(position);
	}

	static void tap(Activity screen, int listId, int position) {
		ListView list = (ListView)screen.findViewById(listId);
		// The position is passed as both item position and id.
		list.performItemClick(list.getChildAt(position), position, position);
		RunApp.settle();
	}

	/**
	 * Returns the visibility constant, such as View.VISIBLE, of the row's child with that id.
	 */
	static int shown(View row, int id) {
		return row.findViewById(id).getVisibility();
	}

	static int sign(View row) {
		// The resource the status background drawable was made from, such as
		// R.drawable.green_sign, tells the pack's state.
		return shadowOf(((ImageView)row.findViewById(R.id.category_categoryStatus_background)).getDrawable()).getCreatedFromResId();
	}

	/** Answers the latest dialog with its positive button and returns its title. */
	static String confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		// Any dialog left from an earlier step is still "latest", so callers need a new one to
		// have appeared.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RunApp.settle();
		return title;
	}

	static CategoriesActivity packsFromMenu() {
		// A null intent builds the menu as a plain launch.
		MainMenuActivity menu = open(MainMenuActivity.class, null);
		// The empty loop drains whatever the menu started while loading, so the tap's intent can
		// be found.
		while (shadowOf(menu).getNextStartedActivity() != null)
			;
		menu.findViewById(R.id.mainMenu_imageContainer).performClick();
		return open(CategoriesActivity.class, started(menu, CategoriesActivity.class));
	}

	@Test
	public void packsListOpenAndLockedPackUnpaid() {
		// an installation without an account gets an error: the screen closes
		assertTrue(open(CategoriesActivity.class, null).isFinishing());

		register("packs1");
		CategoriesActivity packs = packsFromMenu();
		String text = RunApp.screenText(packs);
		// The screen text is the failure message; a locked Food row shows its name with no count.
		assertTrue(text, text.contains("Animals: 0/3") && text.contains("Food\n"));
		View food = row(packs, R.id.categories_listView, 1);
		assertEquals(View.VISIBLE, shown(food, R.id.category_lock));
		assertEquals(View.VISIBLE, shown(food, R.id.category_key));
		// A locked pack is drawn at half opacity, compared exactly.
		assertEquals(0.5f, food.findViewById(R.id.category_container).getAlpha(), 0);
		// The locked pack has the white sign and the open, unfinished Animals pack the orange one.
		assertEquals(R.drawable.white_sign, sign(food));
		assertEquals(R.drawable.orange_sign, sign(row(packs, R.id.categories_listView, 0)));

		// Without paid billing, tapping the locked pack shows no dialog, starts nothing and keeps
		// the lock.
		tap(packs, R.id.categories_listView, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(packs).getNextStartedActivity());
		assertEquals(View.VISIBLE, shown(food, R.id.category_lock));

		tap(packs, R.id.categories_listView, 0);
		Intent levels = started(packs, LevelsActivity.class);
		// The levels intent carries pack id 1 and its name.
		assertEquals(1L, levels.getLongExtra("category_id", 0));
		assertEquals("Animals", levels.getStringExtra("category_name"));
	}

	@Test
	public void completedPackGivesRewardThenNextPackUnlocks() throws Exception {
		register("packs2");
		complete(101, 102, 103);
		CategoriesActivity packs = packsFromMenu();
		String text = RunApp.screenText(packs);
		assertTrue(text, text.contains("Animals: 3/3") && text.contains("Food: 0/3"));
		// A finished pack shows its ribbon and the green sign.
		assertEquals(View.VISIBLE, shown(row(packs, R.id.categories_listView, 0), R.id.category_ribbon));
		assertEquals(R.drawable.green_sign, sign(row(packs, R.id.categories_listView, 0)));

		// The packs screen starts the reward screen by itself when Animals is finished.
		Intent rewardIntent = started(packs, ReceivedRewardActivity.class);
		ReceivedRewardActivity reward = open(ReceivedRewardActivity.class, rewardIntent);
		text = RunApp.screenText(reward);
		assertTrue(text, text.contains("New reward!") && text.contains("Animal Lover") && text.contains("Animals"));
		reward.findViewById(R.id.receivedReward_closeButton).performClick();
		assertTrue(reward.isFinishing());
		// Closing with the button sets RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reward).getResultCode());

		// back from the reward screen: the next pack's unlock animation plays (key moves and fades, the lock opens)
		WordsInAPic2 app = (WordsInAPic2)packs.getApplication();
		View food = row(packs, R.id.categories_listView, 1);
		// Before the result returns, pack 2's animation is not marked seen and its lock has no
		// animation.
		assertFalse(app.isCategoryAnimationSeen(2));
		assertNull(food.findViewById(R.id.category_lock_top).getAnimation());
		shadowOf(packs).receiveResult(rewardIntent, Activity.RESULT_CANCELED, null);
		// The wait is given both as real time and as main-looper time, with settles between.
		Thread.sleep(1200);
		RunApp.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		RunApp.settle();
		assertTrue(app.isCategoryAnimationSeen(2));
		assertTrue(food.findViewById(R.id.category_key).getAnimation() instanceof AlphaAnimation);
		assertTrue(food.findViewById(R.id.category_lock_top).getAnimation() != null && food.findViewById(R.id.category_lock_base).getAnimation() != null);
		// After the unlock the Food row is fully opaque.
		assertEquals(1f, food.findViewById(R.id.category_container).getAlpha(), 0);

		// the reward is recorded: opening the packs again asks for none
		CategoriesActivity again = open(CategoriesActivity.class, new Intent(packs, CategoriesActivity.class));
		// A fresh packs screen must start no reward screen.
		assertNull(started(again, ReceivedRewardActivity.class));
	}

	@Test
	public void packsFollowTheServer() {
		// carl's Animals reward was received before (code 3): recorded, no reward screen; Food is open by the chain
		post("login-account.php", "email", "carl", "password", "carl1234");
		// Opened directly, without going through the menu.
		CategoriesActivity packs = open(CategoriesActivity.class, null);
		String text = RunApp.screenText(packs);
		assertTrue(text, text.contains("Animals: 3/3") && text.contains("Food: 2/3"));
		assertNull(started(packs, ReceivedRewardActivity.class));
		// The earlier reward is recorded locally as pack 1, reward 1.
		assertTrue(((WordsInAPic2)packs.getApplication()).hasReceivedReward(1, 1));
	}

	@Test
	public void levelsOfAPack() {
		register("levels1");
		complete(101);
		CategoriesActivity packs = open(CategoriesActivity.class, null);
		tap(packs, R.id.categories_listView, 0);
		LevelsActivity levels = open(LevelsActivity.class, started(packs, LevelsActivity.class));
		String text = RunApp.screenText(levels);
		// Row 0 is the Levels header, so level n is row n; "Locked" stands before level 3's text.
		assertTrue(text, text.contains("Animals") && text.contains("Levels\nLevel 1\n11 letters\nLevel 2\n11 letters\nLocked\nLevel 3\n12 letters"));
		assertEquals(View.VISIBLE, shown(row(levels, R.id.levels_listView, 1), R.id.level_ribbon));
		assertEquals(View.VISIBLE, shown(row(levels, R.id.levels_listView, 3), R.id.level_lock));

		// a completed level opens its statistics, an open one the game
		tap(levels, R.id.levels_listView, 1);
		// Level 1 is done, so its tap opens statistics for id 101.
		assertEquals(101L, started(levels, LevelStatisticsActivity.class).getLongExtra("level_id", 0));
		tap(levels, R.id.levels_listView, 2);
		Intent game = started(levels, GameActivity.class);
		assertEquals(102L, game.getLongExtra("level_id", 0));

		// a locked level, unpaid: nothing
		tap(levels, R.id.levels_listView, 3);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(levels).getNextStartedActivity());

		// the game's result: on to the next level, or the list closes when the pack is done
		shadowOf(levels).receiveResult(game, Activity.RESULT_OK, new Intent().putExtra("next_level_id", 103L));
		Intent next = started(levels, GameActivity.class);
		assertEquals(103L, next.getLongExtra("level_id", 0));
		// A game started after a finished level carries a load_ad extra.
		assertTrue(next.hasExtra("load_ad"));
		// all_completed set to true in the result finishes the levels list.
		shadowOf(levels).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("all_completed", true));
		assertTrue(levels.isFinishing());

		// no pack, or one the server doesn't know: the list closes
		assertTrue(open(LevelsActivity.class, null).isFinishing());
		// Pack 99 is unknown to the server.
		assertTrue(open(LevelsActivity.class, new Intent().putExtra("category_id", 99L)).isFinishing());
	}

	@Test
	@Config(shadows = PaidBilling.class)
	public void paidPurchasesUnlockAPackAndALevel() {
		register("paid1");
		CategoriesActivity packs = open(CategoriesActivity.class, null);
		// With PaidBilling, tapping the locked Food pack buys it; the "Thank you!" dialog confirms
		// it, and Food then shows its count.
		tap(packs, R.id.categories_listView, 1);
		assertEquals("Thank you!", confirm());
		assertTrue(RunApp.screenText(packs).contains("Food: 0/3"));

		// Food's levels, id 2, are opened directly by intent.
		LevelsActivity levels = open(LevelsActivity.class, new Intent(packs, LevelsActivity.class).putExtra("category_name", "Food").putExtra("category_id", 2L));
		// The first tap on the locked third level buys it, and the second starts level 203.
		tap(levels, R.id.levels_listView, 3);
		assertEquals("Thank you!", confirm());
		tap(levels, R.id.levels_listView, 3);
		assertEquals(203L, started(levels, GameActivity.class).getLongExtra("level_id", 0));
	}

	@Test
	public void receivedRewardFromTheMainMenuReturnsNoResultOk() {
		register("reward1");
		complete(101, 102);
		// Saving a Facebook user earns the Social Star reward checked below.
		post("save-facebook-user.php", "fb_id", "200000000000007", "fn", "Rita", "ln", "Reward");
		MainMenuActivity menu = open(MainMenuActivity.class, null);
		// The reward intent is taken first, then the rest of the queue is drained.
		Intent rewardIntent = started(menu, ReceivedRewardActivity.class);
		while (shadowOf(menu).getNextStartedActivity() != null)
			;
		ReceivedRewardActivity reward = open(ReceivedRewardActivity.class, rewardIntent);
		String text = RunApp.screenText(reward);
		assertTrue(text, text.contains("Social Star") && text.contains("Facebook"));
		assertTrue(((ImageView)reward.findViewById(R.id.receivedReward_image)).getDrawable() != null);
		reward.onBackPressed();
		assertTrue(reward.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reward).getResultCode());
		// Feeding the canceled result back to the menu must start no game.
		shadowOf(menu).receiveResult(rewardIntent, shadowOf(reward).getResultCode(), null);
		assertNull(started(menu, GameActivity.class));

		// a reward that can't be read closes the screen at once
		assertTrue(open(ReceivedRewardActivity.class, new Intent().putExtra("reward", "{}")).isFinishing());
	}
}
