/*
 * Presents a reward the player just received, with its name, category and image taken from the
 * JSON in the intent. The text is set in the TitanOne font, and the reward sound plays. Closing by
 * button or back finishes with a top-to-bottom animation, and text that cannot be parsed closes
 * the screen at once.
 */
package com.zallavio.wiap2.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.ButtonPressTouchListener;
import com.zallavio.wiap2.controls.SquareImage;

import org.json.JSONObject;

/**
 * Shows a reward just received, from the JSON object text in the "reward" extra. It sets no
 * result: the main menu starts the daily level on a RESULT_OK of the same request code.
 */
public class ReceivedRewardActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.received_reward_view);

		// The font is loaded from the assets on each create and used for the title, the name and
		// the close button.
		Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		((TextView)findViewById(R.id.receivedReward_title)).setTypeface(titanOne);
		((TextView)findViewById(R.id.receivedReward_name)).setTypeface(titanOne);

		try {
			// A missing extra, or text that isn't a JSON object with name and image_url, throws
			// into the catch below; the category uses optString, so without it the field is just
			// blank.
			JSONObject reward = new JSONObject(getIntent().getStringExtra("reward"));
			((TextView)findViewById(R.id.receivedReward_name)).setText(reward.getString("name"));
			((TextView)findViewById(R.id.receivedReward_category)).setText(reward.optString("level_category_name"));
			((WordsInAPic2)getApplicationContext()).getImageFetcher(300).loadImage(reward.getString("image_url"), (SquareImage)findViewById(R.id.receivedReward_image));
		} catch (Exception e) {
			closeActivity();
			// Returning here keeps the close button and the sound from being set up on a screen
			// that is already finishing.
			return;
		}

		((Button)findViewById(R.id.receivedReward_closeButton)).setTypeface(titanOne);
		findViewById(R.id.receivedReward_closeButton).setOnTouchListener(new ButtonPressTouchListener());
		findViewById(R.id.receivedReward_closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		((WordsInAPic2)getApplicationContext()).playRewardSound();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
		((WordsInAPic2)getApplicationContext()).sendScreen("Received reward");
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	private void closeActivity() {
		finish();
		// Set right after finish, so the closing slide replaces the default exit animation.
		overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
	}
}
