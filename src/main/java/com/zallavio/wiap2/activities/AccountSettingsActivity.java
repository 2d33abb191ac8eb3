/*
 * Shows the player's avatar and username, and opens EditAvatarActivity from the edit button. Both
 * are loaded in onResume rather than onCreate, so returning from the avatar editor shows the new
 * picture. The name comes from get-main-menu-info.php and stays as it was when the reply cannot be
 * parsed.
 */
package com.zallavio.wiap2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.ButtonPressTouchListener;
import com.zallavio.wiap2.controls.SquareImage;

import org.json.JSONObject;

/**
 * The player's avatar and name, and the way to the avatar editor.
 */
public class AccountSettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_settings_view);

		((WordsInAPic2)getApplicationContext()).setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.ACCOUNT_SETTINGS_TITLE));

		findViewById(R.id.accountSettings_editAvatarButton).setOnTouchListener(new ButtonPressTouchListener());
		findViewById(R.id.accountSettings_editAvatarButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AccountSettingsActivity.this, EditAvatarActivity.class));
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with activateApp in onResume, so the app events logger knows when this screen is
		// in front.
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
		WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
		// Adds one to the stored view count for this screen on every resume.
		wiap2.sendScreen("Account settings");

		// The time makes the address new, so an avatar just edited isn't taken from the cache
		wiap2.getImageFetcher(300).loadImage(WordsInAPic2.API_HOST + "avatar.php?force_avatar=1&i=" + ZallavioInstallation.getCurrentInstallation().getInstallationId() + "&t=" + System.currentTimeMillis(), (SquareImage)findViewById(R.id.accountSettings_avatar));

		// With no params, only the installation id is posted; an error reply has no data object,
		// so the lookup throws and the old name stays.
		WordsInAPic2.doPostRequestToEndpoint("get-main-menu-info.php", null, new WordsInAPic2.PostRequestCallback() {
			public void requestCompleted(String results) {
				try {
					((TextView)findViewById(R.id.accountSettings_username)).setText(new JSONObject(results).getJSONObject("data").getString("username"));
				} catch (Exception e) {
				}
			}
		});
	}
}
