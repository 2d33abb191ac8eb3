/*
 * Drives the registration screen under Robolectric. Each test starts the screen and opens the
 * create, login or recover form by tapping. It fills fields with setText, taps the submit button,
 * then checks field errors, the title of the latest alert dialog, or that the screen finished and
 * the main menu it started shows the player. Taps go through real touch events and then run the
 * main looper, so click handlers and delayed work happen before the assertions. Failures are
 * provoked by pointing the static WordsInAPic2.API_HOST at a dead local port for a single tap, and
 * any Facebook session is ended on the server after every test.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.zallavio.wiap2.activities.MainMenuActivity;
import com.zallavio.wiap2.activities.RegistrationActivity;
import com.zallavio.wiap2.application.WordsInAPic2;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Create an account, log in, recover a password, log in with Facebook, on the registration screen. */
public class AccountsTest extends AppTest {

	@After
	public void logOutOfFacebook() {
		disconnectFacebook();
	}

	/** The Facebook test user is one for the whole run: its id is freed for the next test. */
	static void disconnectFacebook() {
		// The logout request is sent only when a token exists, but the token is cleared either way
		// so the next test starts with no Facebook session.
		if (AccessToken.getCurrentAccessToken() != null)
			post("logout-facebook.php");
		AccessToken.setCurrentAccessToken(null);
	}

	/** A finger's tap: down and up on the view, then the app's reaction and its animations. */
	static void tap(View view) {
		// Both events share the down time t, and the up event is stamped 60 ms later so the pair
		// reads as a short press; (5, 5) is in the view's own coordinates.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 5, 5, 0));
		// Moving the main looper's clock 600 ms forward runs the click and any delayed callbacks
		// or animation frames the touch posted, before settling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		RunApp.settle();
	}

	/** Runs the app until done: replies that lead to further requests may take a few turns on a busy machine. */
	static void await(BooleanSupplier done) {
		// At most ten settle rounds, stopping as soon as done is true; it returns quietly if done
		// never holds, so callers that need the condition assert it afterwards.
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++)
			RunApp.settle();
	}

	/** A tap while the game server can't be reached. */
	static void unreachable(View view) {
		// The static address is restored in finally, so a failing assertion inside tap does not
		// leave later tests pointed at port 1.
		String host = WordsInAPic2.API_HOST;
		WordsInAPic2.API_HOST = "http://127.0.0.1:1/";
		try {
			tap(view);
		} finally {
			WordsInAPic2.API_HOST = host;
		}
	}

	/**
	 * setup() takes the screen through create, start, resume and visible, so its views exist
	 * before the first settle lets early replies arrive.
	 */
	static Activity start() {
		Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		RunApp.settle();
		return activity;
	}

	/**
	 * setText only, with no key events; the field is returned so callers can inspect getError, and
	 * an id that is not an EditText fails with a ClassCastException.
	 */
	static EditText type(Activity activity, int id, String text) {
		EditText field = (EditText)activity.findViewById(id);
		field.setText(text);
		return field;
	}

	/**
	 * Null both when no dialog was ever shown and when the latest one was dismissed, so assertNull
	 * after a dismiss means no new dialog appeared.
	 */
	static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
	}

	/**
	 * Resolved through the application, so it follows the current locale just as the screen's own
	 * dialogs do.
	 */
	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * isShown is false if the view or any ancestor is not visible, so a form inside a hidden
	 * container counts as hidden.
	 */
	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).isShown();
	}

	/** The registration screen finished and started the main menu: that menu, as the player sees it. */
	static Activity goesToMainMenu(Activity activity) {
		// Precondition: the registration screen has already called finish. RunApp.follow then
		// yields the activity it started, and waiting for the first global top-list row lets
		// callers read the filled menu.
		assertTrue(activity.isFinishing());
		Activity menu = RunApp.follow(activity);
		assertEquals(MainMenuActivity.class, menu.getClass());
		await(menu.findViewById(R.id.mainMenu_toplist_global_user1)::isShown);
		return menu;
	}

	private static Activity createForm() {
		Activity activity = start();
		tap(activity.findViewById(R.id.register_create_account));
		// Both halves are checked: the create form must be visible and the default buttons hidden,
		// which proves the tap switched containers.
		assertTrue(shown(activity, R.id.registration_register_container) && !shown(activity, R.id.registration_default_container));
		return activity;
	}

	private static Activity loginForm() {
		Activity activity = start();
		tap(activity.findViewById(R.id.register_login));
		assertTrue(shown(activity, R.id.registration_login_container));
		return activity;
	}

	@Test
	public void createAccountGoesToMainMenu() {
		Activity activity = createForm();
		// A name used nowhere else in the run, since the server keeps accounts across tests.
		type(activity, R.id.registration_register_username, "newplayer");
		type(activity, R.id.registration_register_email, "newplayer@example.com");
		type(activity, R.id.registration_register_password, "secret12");
		tap(activity.findViewById(R.id.register_do_register_button));
		assertTrue(RunApp.screenText(goesToMainMenu(activity)).contains("newplayer"));
	}

	@Test
	public void createAccountRefusesBadInputAndTakenNames() {
		Activity activity = createForm();
		View button = activity.findViewById(R.id.register_do_register_button);
		// Each row is username, email and password, and field[i] names the one field that row must
		// mark. Rows 0, 1 and 3 leave the email empty yet expect no email error, so the email is
		// optional.
		String[][] refused = {
			{ "abc", "", "secret12" }, { "ab cd", "", "secret12" }, { "goodname", "bad@", "secret12" }, { "goodname", "", "1234" } };
		int[] field = { R.id.registration_register_username, R.id.registration_register_username,
			R.id.registration_register_email, R.id.registration_register_password };
		for (int i = 0; i < refused.length; i++) {
			EditText username = type(activity, R.id.registration_register_username, refused[i][0]);
			EditText email = type(activity, R.id.registration_register_email, refused[i][1]);
			EditText password = type(activity, R.id.registration_register_password, refused[i][2]);
			// setError persists on the view, so marks left by the previous row are cleared before
			// the tap; otherwise a now-valid field would still read as in error.
			for (EditText f : new EditText[] { username, email, password })
				f.setError(null);
			tap(button);
			// A refused form leaves the button enabled and the screen open.
			assertTrue(button.isEnabled() && !activity.isFinishing());
			// Exactly the expected field carries an error; the message "case i" names the failing
			// row.
			for (EditText f : new EditText[] { username, email, password })
				assertEquals("case " + i, f.getId() == field[i], f.getError() != null);
		}

		// The server's codes: 2 email taken, 3 username taken
		type(activity, R.id.registration_register_username, "someoneelse");
		// The address belongs to an existing account while the username is free, so only the email
		// can clash.
		type(activity, R.id.registration_register_email, "carl@example.com");
		type(activity, R.id.registration_register_password, "secret12");
		tap(button);
		assertEquals(text(R.string.REGISTRATION_EMAIL_TAKEN_TITLE), dialogTitle());
		assertTrue(button.isEnabled());
		// Dismissed so that the next dialogTitle() reports only a dialog raised by the next tap.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		type(activity, R.id.registration_register_username, "Carl");
		// The optional email is emptied so that only the name can clash.
		type(activity, R.id.registration_register_email, "");
		tap(button);
		assertEquals(text(R.string.REGISTRATION_USERNAME_TAKEN_TITLE), dialogTitle());
		assertTrue(button.isEnabled());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// No server: a reply without a code
		type(activity, R.id.registration_register_username, "nobodyhere");
		// A free username would be accepted by a reachable server, so the unknown-error dialog
		// here comes from the failed connection alone.
		unreachable(button);
		assertEquals(text(R.string.REGISTRATION_UNKNOWN_ERROR_TITLE), dialogTitle());
		assertTrue(button.isEnabled());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void logInWithUsernameGoesToMainMenu() {
		Activity activity = loginForm();
		// An account the server already holds; this test does not create it.
		type(activity, R.id.registration_login_email_or_username, "carl");
		type(activity, R.id.registration_login_password, "carl1234");
		tap(activity.findViewById(R.id.register_do_login_button));
		assertTrue(RunApp.screenText(goesToMainMenu(activity)).contains("carl"));
	}

	@Test
	public void logInWithEmailAndRefusals() {
		Activity activity = loginForm();
		View button = activity.findViewById(R.id.register_do_login_button);

		// Three letters are refused as a login name: the field is marked and the button stays
		// usable.
		EditText login = type(activity, R.id.registration_login_email_or_username, "abc");
		tap(button);
		assertTrue(login.getError() != null && button.isEnabled());

		login.setError(null);
		// An email is accepted as the login name, leaving the short password as the only refusal;
		// no dialog means no server answer was shown.
		type(activity, R.id.registration_login_email_or_username, "carl@example.com");
		EditText password = type(activity, R.id.registration_login_password, "1234");
		tap(button);
		assertTrue(password.getError() != null && button.isEnabled());
		assertNull(dialogTitle());

		// A well-formed but wrong password passes the form's checks and is refused by the server.
		type(activity, R.id.registration_login_password, "wrong12");
		tap(button);
		assertEquals(text(R.string.REGISTRATION_LOGIN_FAILED_TITLE), dialogTitle());
		assertTrue(button.isEnabled());
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The same form succeeds after a refusal, because the button was enabled again.
		type(activity, R.id.registration_login_password, "carl1234");
		tap(button);
		goesToMainMenu(activity);
	}

	@Test
	public void recoverPasswordFillsTheLoginForm() {
		Activity activity = loginForm();
		tap(activity.findViewById(R.id.register_forgot_password_button));
		assertTrue(shown(activity, R.id.registration_recover_container));
		View button = activity.findViewById(R.id.register_do_recover_button);

		// Not an email address: the field is marked and no dialog appears.
		EditText email = type(activity, R.id.registration_recover_email, "nobody");
		tap(button);
		assertTrue(email.getError() != null && button.isEnabled());
		assertNull(dialogTitle());

		// Well formed, but unknown to the server.
		type(activity, R.id.registration_recover_email, "nobody@example.com");
		tap(button);
		assertEquals(text(R.string.REGISTRATION_REQUEST_PASSWORD_NOT_FOUND_TITLE), dialogTitle());
		assertTrue(button.isEnabled());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		type(activity, R.id.registration_recover_email, "anna@example.com");
		// A known address with the server out of reach gives the failed dialog; the next tap, with
		// the address restored, succeeds.
		unreachable(button);
		assertEquals(text(R.string.REGISTRATION_REQUEST_PASSWORD_FAILED_TITLE), dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tap(button);
		assertEquals(text(R.string.REGISTRATION_REQUEST_PASSWORD_SUCCESS_TITLE), dialogTitle());
		// Confirming the success dialog returns to the login form with the recovered address
		// filled in; the 600 ms idle lets the container switch run, as in tap.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(shown(activity, R.id.registration_login_container));
		assertFalse(shown(activity, R.id.registration_recover_container));
		assertEquals("anna@example.com", ((EditText)activity.findViewById(R.id.registration_login_email_or_username)).getText().toString());
	}

	@Test
	public void facebookLoginLinksTheInstallation() {
		// The first tap fails to connect; the second, with the server back, links the account and
		// moves on.
		Activity activity = start();
		// No server: the connect-failed dialog, and the screen stays
		unreachable(activity.findViewById(R.id.register_login_with_facebook));
		assertEquals(text(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE), dialogTitle());
		// assertFalse over an or: the screen must stay open and the application must not report a
		// Facebook connection.
		assertFalse(activity.isFinishing() || ((WordsInAPic2)activity.getApplication()).facebookConnected());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		tap(activity.findViewById(R.id.register_login_with_facebook));
		assertTrue(((WordsInAPic2)activity.getApplication()).facebookConnected());
		// Connected: the menu shows the Facebook friends
		Activity menu = goesToMainMenu(activity);
		// The second friends row needs its data first, and await does not fail on its own, hence
		// the assert.
		View friend = menu.findViewById(R.id.mainMenu_toplist_friends_user2);
		await(friend::isShown);
		assertTrue(friend.isShown());
	}
}
