/*
 * Drives the game screen under Robolectric against the game server. Helpers open a level and wait
 * until it has loaded, read the board through the word rows and the tray, and play it by sending
 * touch events through the activity's window. Tests chain these helpers, usually register, play,
 * spell or useClue, settle, and then check the started activity, the app's stored level state and
 * what the server reports. The board helpers read the views again on every call, because each drag
 * changes which tiles are shown and which slots are filled.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.zallavio.wiap2.activities.GameActivity;
import com.zallavio.wiap2.activities.ImageZoomActivity;
import com.zallavio.wiap2.activities.LevelCompletedActivity;
import com.zallavio.wiap2.activities.MainMenuActivity;
import com.zallavio.wiap2.activities.StoreActivity;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.drag.Letter;
import com.zallavio.wiap2.controls.drag.LetterTarget;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a level, revealing a letter, zooming the picture, asking for help. */
public class GameTest extends AppTest {

	/**
	 * Starts the level from its launch intent, then settles the main looper up to 20 times. It
	 * stops early once the drag layer is no longer fully transparent and the clue count has text,
	 * or once the screen is finishing, as it does for an unknown level or an unreachable server.
	 * The returned controller lets a test drive the later lifecycle (pause, stop, destroy).
	 */
	static ActivityController<GameActivity> open(long levelId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("level_id", levelId);
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, i).setup();
		for (int n = 0; n < 20 && (controller.get().findViewById(R.id.drag_layer).getAlpha() == 0 || clueCount(controller.get()).isEmpty()) && !controller.get().isFinishing(); n++)
			RunApp.settle();
		return controller;
	}

	/**
	 * Shortcut for tests that need the activity but not its lifecycle.
	 */
	static GameActivity play(long levelId) {
		return open(levelId).get();
	}

	static void settle(int times) {
		for (int n = 0; n < times; n++)
			RunApp.settle();
	}

	static WordsInAPic2 app() {
		return (WordsInAPic2)RuntimeEnvironment.getApplication();
	}

	/**
	 * Word rows have view ids counted from 2000, so word 1 is id 2000 and word 3 is id 2002. Every
	 * child of a row is cast to LetterTarget, and the list follows the row's child order.
	 */
	static List<LetterTarget> slots(Activity game, int word) {
		ViewGroup row = (ViewGroup)game.findViewById(2000 + word - 1);
		List<LetterTarget> slots = new ArrayList<LetterTarget>();
		for (int i = 0; i < row.getChildCount(); i++)
			slots.add((LetterTarget)row.getChildAt(i));
		return slots;
	}

	/** The word's slots, "_" for an empty one. */
	static String word(Activity game, int word) {
		// One character per slot, so the length equals the word's slot count; for example, BONE
		// with only N and E placed in its first two slots reads "NE__".
		String text = "";
		for (LetterTarget slot : slots(game, word))
			text += slot.currentLetter == null ? "_" : slot.currentLetter.getText();
		return text;
	}

	/** A shown tray tile with the letter. */
	static Letter tile(View view, char c) {
		// Depth-first search that matches a Letter only while it is shown, so hidden tray tiles
		// are skipped; the first match in child order wins, and null means there is none.
		if (view instanceof Letter && view.isShown() && ((Letter)view).getText().equals("" + c))
			return (Letter)view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
			if (tile(((ViewGroup)view).getChildAt(i), c) != null)
				return tile(((ViewGroup)view).getChildAt(i), c);
		return null;
	}

	static Letter tile(Activity game, char c) {
		// Searches only the tray container, never the slots.
		return tile(game.findViewById(R.id.game_lettersContainer), c);
	}

	/** The "xN" badge of the tray cell of the letter. */
	static String badge(Activity game, char c) {
		// The tile's grandparent is its tray cell. Every child of the cell whose first child is
		// not a Letter adds its text, so a cell with no count label reads "". The letter must have
		// a shown tile, or getParent is called on null.
		ViewGroup cell = (ViewGroup)tile(game, c).getParent().getParent();
		String text = "";
		for (int i = 0; i < cell.getChildCount(); i++)
			if (!(((ViewGroup)cell.getChildAt(i)).getChildAt(0) instanceof Letter))
				text += ((TextView)((ViewGroup)cell.getChildAt(i)).getChildAt(0)).getText();
		return text;
	}

	/** A finger at the middle of the view, through the activity's window. */
	static void touch(Activity a, int action, View at) {
		// Uses the screen position of the view's centre, so the event goes through the activity's
		// hit-testing the way a real finger would and reaches whatever view lies at that point.
		int[] p = new int[2];
		at.getLocationOnScreen(p);
		MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, p[0] + at.getWidth() / 2, p[1] + at.getHeight() / 2, 0);
		a.dispatchTouchEvent(ev);
		ev.recycle();
	}

	static void drag(Activity a, View from, View to) {
		// The move and the release both land on the target's centre with no moves in between, so
		// the drop point is exactly the target's middle.
		touch(a, MotionEvent.ACTION_DOWN, from);
		touch(a, MotionEvent.ACTION_MOVE, to);
		touch(a, MotionEvent.ACTION_UP, to);
	}

	/** Drags tiles onto the word's slots that don't hold the letter yet. */
	static void spell(Activity game, int word, String letters) {
		// Slot i is compared with letter i, so letters may be shorter than the word ("NE" fills
		// just the first two slots) but not longer. A slot that is locked or already shows the
		// right letter is skipped, so a letter revealed by a clue costs no drag: after one clue on
		// CAT, only two drags are made. The word and the slots are read again on each pass because
		// the previous drag changed them.
		for (int i = 0; i < letters.length(); i++)
			if (word(game, word).charAt(i) != letters.charAt(i) && !slots(game, word).get(i).isLocked())
				drag(game, tile(game, letters.charAt(i)), slots(game, word).get(i));
	}

	static boolean played(int sound) {
		// The application's SoundPool is a private field read by reflection. Robolectric's shadow
		// records every resource id played, so this is true if the sound played at any point, not
		// just on the last action.
		SoundPool pool = ReflectionHelpers.getField(app(), "soundPool");
		return ((ShadowSoundPool)Shadow.extract(pool)).wasResourcePlayed(sound);
	}

	static String clueCount(Activity game) {
		// The count on the clue button as text; it stays empty until the level has loaded, which
		// open waits for.
		return ((TextView)game.findViewById(R.id.game_clueButton_text)).getText().toString();
	}

	/** Opens the word chooser and takes a clue for the word; returns the chooser. */
	static View useClue(Activity game, int word) {
		// The chooser is taken as the last child of the root layout, so it must be the view the
		// click just added. Words 1 and 2 have their own buttons, and any other number picks word
		// 3. Three settles let the clue's work finish before the caller checks the board.
		game.findViewById(R.id.game_clueButton).performClick();
		ViewGroup root = (ViewGroup)game.findViewById(R.id.rootLayout);
		View chooser = root.getChildAt(root.getChildCount() - 1);
		chooser.findViewById(word == 1 ? R.id.wordChooser_word1Button : word == 2 ? R.id.wordChooser_word2Button : R.id.wordChooser_word3Button).performClick();
		settle(3);
		return chooser;
	}

	/** Help, then a network of the share options; returns what was started. */
	static Intent help(Activity game, int option) {
		// The option is a view id inside the help dialog, found as the latest dialog shown.
		// getNextStartedActivity takes the intent off the queue, so each call sees only its own
		// share, and a share that starts nothing returns null.
		game.findViewById(R.id.game_helpButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
		settle(2);
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void aSolvedLevelSendsItsResultsAndOpensLevelCompleted() throws Exception {
		register("gameplay");
		GameActivity game = play(101);
		assertNotNull(bitmap(game.findViewById(R.id.game_imageView)));
		assertEquals("___", word(game, 1));
		// CAT MILK BOWL: one tray cell per letter, the two L tiles stacked as "x2"
		assertTrue(RunApp.screenText(game).contains("x2"));
		// A freshly registered player shows five clues.
		assertEquals("5", clueCount(game));

		// The clue reveals one letter of CAT, so spell drags only the other two.
		useClue(game, 1);
		spell(game, 1, "CAT");
		assertTrue(slots(game, 1).get(2).isLocked());
		assertTrue(played(R.raw.correct_sound));
		// Equal-length words placed swapped count as right
		spell(game, 2, "BOWL");
		spell(game, 3, "MILK");
		assertTrue(slots(game, 2).get(0).isLocked() && slots(game, 3).get(0).isLocked());
		// Settling lets the solved level start the completed screen.
		settle(4);

		Intent completed = shadowOf(game).getNextStartedActivity();
		assertEquals(LevelCompletedActivity.class.getName(), completed.getComponent().getClassName());
		assertEquals("Milk", completed.getStringExtra("word2"));
		// 10 moves: 2 drags for CAT after its revealed letter, plus 4 each for BOWL and MILK.
		assertEquals(10, completed.getIntExtra("moves", 0));
		assertEquals(1, completed.getIntExtra("clues", 0));
		JSONObject mine = new JSONObject(post("get-level-statistics.php", "lid", "101")).getJSONObject("data");
		assertEquals(10, mine.getInt("your_moves"));
		assertEquals(1, mine.getInt("your_clues"));
		assertTrue(mine.getInt("your_time") < 120);
		// A solved level keeps no stored board.
		assertNull(app().getLevelState(101));

		// Next on the completed screen: the level's screen hands the next level back
		shadowOf(game).receiveResult(completed, Activity.RESULT_OK, null);
		assertTrue(game.isFinishing());
		assertEquals(102, shadowOf(game).getResultIntent().getLongExtra("next_level_id", 0));
	}

	@Test
	public void tilesMoveBetweenTrayAndSlotsAndAWrongWordSoundsWrong() {
		register("tilemover");
		GameActivity game = play(102);
		View tray = game.findViewById(R.id.game_lettersContainer);
		// GOD has the right letters in the wrong order: all three slots are filled, the incorrect
		// sound plays and nothing is locked.
		spell(game, 1, "GOD");
		assertEquals("GOD", word(game, 1));
		assertTrue(played(R.raw.incorrect_sound) && !slots(game, 1).get(0).isLocked());

		// Pressing a filled slot lifts its tile; let go over the tray it is back there
		drag(game, slots(game, 1).get(0), tray);
		assertEquals("_OD", word(game, 1));
		assertNotNull(tile(game, 'G'));
		// A tile dropped on a filled slot takes its place; the other one goes back
		drag(game, tile(game, 'G'), slots(game, 1).get(2));
		assertEquals("_OG", word(game, 1));
		assertNotNull(tile(game, 'D'));
		// Two O tiles (DOG, BONE): the count follows the tiles placed
		assertFalse(RunApp.screenText(game).contains("x2"));
		drag(game, slots(game, 1).get(1), tray);
		assertTrue(RunApp.screenText(game).contains("x2"));
		// A tile let go over nothing goes back to the tray
		drag(game, tile(game, 'D'), game.findViewById(R.id.game_imageViewContainer));
		assertNotNull(tile(game, 'D'));
		// The board reads "__G" here, so spell drags only D and O.
		spell(game, 1, "DOG");
		assertTrue(slots(game, 1).get(0).isLocked());
		// A locked slot takes no tile
		drag(game, tile(game, 'B'), slots(game, 1).get(0));
		assertEquals("DOG", word(game, 1));
		assertNotNull(tile(game, 'B'));
		assertEquals(8, app().getLevelMoves(102));
		// A tile that has no size yet starts no drag and stays where it is
		Letter unsized = new Letter(game, 'Z');
		game.startDrag(unsized);
		assertEquals(View.VISIBLE, unsized.getVisibility());
	}

	@Test
	public void theBoardComesBackAfterLeavingAndResetStartsItClean() throws Exception {
		register("comeback");
		ActivityController<GameActivity> first = open(103);
		spell(first.get(), 1, "BIRD");
		spell(first.get(), 2, "NE");
		// Destroying the screen leaves the partly spelled board stored for the level.
		first.pause().stop().destroy();
		// Opened while the server can't be reached, the screen closes and the stored board stays
		String host = WordsInAPic2.API_HOST;
		// No server is expected on port 1 of the loopback address, so the level can't load. The
		// static host is restored in finally because every later request and test reads it.
		WordsInAPic2.API_HOST = "http://127.0.0.1:1/";
		try {
			open(103).pause();
		} finally {
			WordsInAPic2.API_HOST = host;
		}

		ActivityController<GameActivity> controller = open(103);
		GameActivity again = controller.get();
		assertEquals("BIRD", word(again, 1));
		assertTrue(slots(again, 1).get(3).isLocked());
		assertEquals("NE__", word(again, 2));
		// The placed N is no longer a shown tray tile.
		assertNull(tile(again, 'N'));

		again.findViewById(R.id.game_resetButton).performClick();
		assertTrue(again.isFinishing());
		// The closed screen's buttons stop pulsing after the pulse under way
		Thread.sleep(10500);
		settle(1);
		// The private pulse counter is sampled after a first wait of 10.5 s and must not change
		// over a second one, because the screen is finishing.
		int pulses = ReflectionHelpers.getField(again, "animationTimes");
		Thread.sleep(10500);
		settle(1);
		assertEquals(pulses, (int)ReflectionHelpers.getField(again, "animationTimes"));
		controller.pause();
		// peek leaves the restart intent queued so that follow can open it.
		Intent restart = shadowOf(again).peekNextStartedActivity();
		GameActivity clean = (GameActivity)RunApp.follow(again);
		settle(2);
		assertTrue(restart.getBooleanExtra("reset", false));
		// Both words of level 103 have four slots, so eight underscores means an empty board.
		assertEquals("________", word(clean, 1) + word(clean, 2));
		assertEquals(0, app().getLevelMoves(103));

		// An unknown level closes the screen
		assertTrue(play(999).isFinishing());
	}

	@Test
	public void aClueRevealsALetterUntilNoneAreLeft() throws Exception {
		register("cluespender");
		GameActivity game = play(201);
		// PIE spelled "PIP": clues lock the right letters and put E in place of the wrong P
		spell(game, 2, "PIP");
		assertEquals("", badge(game, 'P'));
		LetterTarget wrong = slots(game, 2).get(2);
		int used = 0;
		// A clue may lock a right letter before it reaches the wrong one, so the loop stops after
		// three clues, the word's length, and counts how many it spent.
		while (!wrong.isLocked() && used < 3) {
			useClue(game, 2);
			used++;
			assertEquals("" + (5 - used), clueCount(game));
		}
		assertEquals("PIE", word(game, 2));
		// The wrong P went back to the tray, which now holds two P tiles.
		assertEquals("x2", badge(game, 'P'));
		assertEquals(5 - used, new JSONObject(post("get-user-clues.php")).getInt("reveal_clues"));
		assertEquals(used, app().getLevelClues(201));

		// Spending the rest directly on the server, not through the screen, means the next clue
		// request meets an empty balance.
		for (int i = 0; i < 5 - used; i++)
			post("use-reveal-clue.php", "lid", "201");
		// The chooser leaves out the solved word
		assertEquals(View.GONE, useClue(game, 1).findViewById(R.id.wordChooser_word2Container).getVisibility());
		AlertDialog noClues = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(game.getString(R.string.USE_CLUE_REVEAL_CLUE_NO_CLUES_TEXT), shadowOf(noClues).getMessage().toString());
		assertEquals("0", clueCount(game));
		// No clue was given, so no slot of word 1 is locked.
		for (LetterTarget slot : slots(game, 1))
			assertFalse(slot.isLocked());
		noClues.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(1);
		assertEquals(StoreActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingThePictureZoomsItAndATapClosesIt() {
		register("zoomer");
		GameActivity game = play(101);
		game.findViewById(R.id.game_imageView).performClick();
		Activity zoom = RunApp.follow(game);
		assertTrue(zoom instanceof ImageZoomActivity);
		settle(2);
		View picture = ((ViewGroup)zoom.findViewById(R.id.imageZoom_container)).getChildAt(0);
		assertNotNull(bitmap(picture));
		touch(zoom, MotionEvent.ACTION_DOWN, picture);
		touch(zoom, MotionEvent.ACTION_UP, picture);
		// Advances the main looper by half a second so that whatever the tap scheduled in that
		// time runs.
		shadowOf(zoom.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(zoom.isFinishing());
	}

	@Test
	public void aPressThatAScrollCancelsClicksNothing() {
		register("scroller");
		GameActivity game = play(101);
		game.findViewById(R.id.game_clueButton).performClick();
		ViewGroup root = (ViewGroup)game.findViewById(R.id.rootLayout);
		View chooser = root.getChildAt(root.getChildCount() - 1);
		final List<View> clicked = new ArrayList<View>();
		// Clue (layout), a word (button), close (image): a parent cancels at the press point
		for (View v : new View[] {game.findViewById(R.id.game_clueButton), chooser.findViewById(R.id.wordChooser_word1Button), chooser.findViewById(R.id.wordChooser_closeButton)}) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View c) {
					clicked.add(c);
				}
			});
			// Each view gets a press at (5,5) in its own coordinates followed by a cancel, as a
			// scrolling parent sends. The test listener replaces the view's own, and it must
			// record no click.
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL})
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
		}
		assertEquals(new ArrayList<View>(), clicked);
	}

	@Test
	public void aTileDroppedWhileTheSlotFlashesStaysShown() {
		register("flashdrop");
		GameActivity game = play(102);
		LetterTarget slot = slots(game, 1).get(0);
		// The slot starts its flash first, so the drop lands while the flash runs.
		slot.flash();
		drag(game, tile(game, 'G'), slot);
		settle(3);
		// After the settles, the slot's first child shows the dropped letter.
		assertEquals("G", ((TextView)slot.getChildAt(0)).getText().toString());
	}

	@Test
	public void helpSharesTheBoardOnEachNetwork() throws Exception {
		// The player's account is the local Facebook user's
		post("login-facebook.php", "fb_id", com.facebook.LocalTestUser.ID, "fn", "Tess");
		GameActivity game = play(101);
		try {
			Intent twitter = help(game, R.id.shareOptions_twitter);
			assertEquals("com.twitter.android", twitter.getPackage());
			assertEquals(game.getString(R.string.LEVEL_HELP_SHARE_TWITTER_TEXT), twitter.getStringExtra(Intent.EXTRA_TEXT));
			assertTrue(new File(((Uri)twitter.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
			Intent sms = help(game, R.id.shareOptions_sms);
			assertEquals(Intent.ACTION_SEND, sms.getAction());
			assertEquals(game.getString(R.string.LEVEL_HELP_SHARE_SMS_TEXT), sms.getStringExtra("sms_body"));
			assertEquals("com.instagram.android", help(game, R.id.shareOptions_instagram).getPackage());
			help(game, R.id.shareOptions_facebook);
			// The Facebook share goes through the SDK's share dialog, checked by its log line, and
			// leaves the app connected to Facebook.
			assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.startsWith("GameActivity shared"));
			assertTrue(app().facebookConnected());
		} finally {
			// Logging out keeps the Facebook session from reaching other tests.
			LoginManager.getInstance().logOut();
		}
	}

	@Test
	public void helpIsRefusedWhenTheServerBlocksIt() {
		// Logs in an existing account whose help the server blocks; the main menu then loads the
		// player's data before the level opens.
		post("login-account.php", "email", "carl", "password", "carl1234");
		Robolectric.buildActivity(MainMenuActivity.class).setup();
		settle(2);
		GameActivity game = play(101);
		game.findViewById(R.id.game_helpButton).performClick();
		AlertDialog blocked = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(game.getString(R.string.BLOCK_HELP_TEXT), shadowOf(blocked).getMessage().toString());
	}
}
