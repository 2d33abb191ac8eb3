/*
 * Checks the account settings screen opened from the main menu, and the avatar editor. The
 * editor's item strips are filled from the server, the gender switch and the chosen item change
 * the preview, and a save is then reported by the server. A save fails when no account was
 * registered. The two-argument tap, bar, dialogTitle and dialogButton come from SettingsTest.
 * Images are compared by the colour of one pixel.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.zallavio.wiap2.activities.AccountSettingsActivity;
import com.zallavio.wiap2.activities.EditAvatarActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static com.zallavio.wiap2.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Account settings and edit avatar. */
public class AvatarTest extends AppTest {

	/** The colour the server stand-in gives the image shown in the view (0 for none). */
	static int colour(Activity activity, int id) {
		// Pixel (1, 1) with the alpha masked off, e.g. 0xFF3F7FBF & 0xFFFFFF = 0x3F7FBF; 0 when
		// the view shows no bitmap.
		Bitmap shown = bitmap(activity.findViewById(id));
		return shown != null ? shown.getPixel(1, 1) & 0xFFFFFF : 0;
	}

	static int background(Activity activity, int id) {
		// The resource id the background was created from, so button states compare as drawable
		// ids.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void accountSettingsFromTheMainMenuOpenTheEditor() {
		Activity mainMenu = mainMenu("account1");
		Activity account = tap(mainMenu, mainMenu.findViewById(R.id.mainMenu_profile));
		assertTrue(account instanceof AccountSettingsActivity);
		assertTrue(RunApp.screenText(account).startsWith("account1\nEdit avatar\n"));
		assertEquals(0x3F7FBF, colour(account, R.id.accountSettings_avatar));
		assertTrue(tap(account, account.findViewById(R.id.accountSettings_editAvatarButton)) instanceof EditAvatarActivity);
	}

	@Test
	public void editAvatarGenderItemsPreviewAndSave() throws Exception {
		register("avatar1");
		Activity editor = Robolectric.buildActivity(EditAvatarActivity.class).setup().get();
		ViewGroup hair = (ViewGroup)editor.findViewById(R.id.editAvatar_hairItemsContainer);
		// Up to 300 rounds of running the main looper and sleeping 10 ms give the editor's loading
		// work real time before the strip gets children.
		for (int i = 0; i < 300 && hair.getChildCount() == 0; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(2, hair.getChildCount());
		assertEquals(2, ((ViewGroup)editor.findViewById(R.id.editAvatar_clothesItemsContainer)).getChildCount());
		// A non-zero height shows the items were laid out, not only added.
		assertTrue(hair.getChildAt(0).getHeight() > 0);
		assertEquals(R.drawable.blue_resizeable_button, background(editor, R.id.editAvatar_maleButton));

		// The gender switched at once, before the strips centre their current items
		editor.findViewById(R.id.editAvatar_femaleButton).performClick();
		RunApp.settle();
		// The female button takes the blue background and the male one the grey background.
		assertEquals(0x3F7FBF, colour(editor, R.id.editAvatar_avatar_image));
		assertEquals(R.drawable.blue_resizeable_button, background(editor, R.id.editAvatar_femaleButton));
		assertEquals(R.drawable.gray_resizeable_button, background(editor, R.id.editAvatar_maleButton));
		hair = (ViewGroup)editor.findViewById(R.id.editAvatar_hairItemsContainer);
		hair.getChildAt(1).performClick();
		RunApp.settle();
		// Choosing the second hair item changes the preview's colour.
		assertEquals(0x7FBFFF, colour(editor, R.id.editAvatar_avatar_image));

		bar(editor, R.id.actionBar_save).performClick();
		RunApp.settle();
		assertEquals(editor.getString(R.string.EDIT_AVATAR_SUCCESS_TITLE), dialogTitle());
		// Confirming the success dialog closes the editor; the server then reports the female
		// gender and hair id 12.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		JSONObject saved = new JSONObject(post("get-avatar.php"));
		assertEquals("FEMALE", saved.getString("current_gender"));
		assertEquals(12, saved.getLong("hair_id"));

		// Opened again, it starts from the saved gender
		Activity reopened = Robolectric.buildActivity(EditAvatarActivity.class).setup().get();
		RunApp.settle();
		assertEquals(R.drawable.blue_resizeable_button, background(reopened, R.id.editAvatar_femaleButton));
	}

	@Test
	public void withoutAnAccountNothingLoadsAndSavingFails() {
		// No account is registered in this test, so the strips stay empty and the save reports
		// failure; confirming that dialog leaves the editor open.
		Activity editor = Robolectric.buildActivity(EditAvatarActivity.class).setup().get();
		RunApp.settle();
		assertEquals(0, ((ViewGroup)editor.findViewById(R.id.editAvatar_hairItemsContainer)).getChildCount());
		bar(editor, R.id.actionBar_save).performClick();
		RunApp.settle();
		assertEquals(editor.getString(R.string.EDIT_AVATAR_FAILED_TITLE), dialogTitle());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(editor.isFinishing());
	}
}
