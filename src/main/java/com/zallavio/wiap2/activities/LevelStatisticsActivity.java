/*
 * Shows a level's statistics to players who own the statistics product and points everyone else to
 * the store. onResume decides which view is visible from the local purchase flag. Only then does
 * it ask get-level-statistics.php for the numbers, filling one formatted string with the averages
 * and the player's own results.
 */
package com.zallavio.wiap2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.ButtonPressTouchListener;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Statistics of a completed level, from the "level_id" extra. They are shown only when
 * "wiap2_statistics" is purchased; otherwise the offer leads to the store, where it is sold.
 */
public class LevelStatisticsActivity extends BaseActivity {

	private long levelId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.level_statistics_view);

		((WordsInAPic2)getApplicationContext()).setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.LEVEL_STATISTICS_TITLE));

		// Without the extra the id is 0, and 0 is then sent as the level id.
		levelId = getIntent().getLongExtra("level_id", 0);

		findViewById(R.id.levelStatistics_buyButton).setOnTouchListener(new ButtonPressTouchListener());
		findViewById(R.id.levelStatistics_buyButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LevelStatisticsActivity.this, StoreActivity.class));
			}
		});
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
		WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
		wiap2.sendScreen("Level statistics");

		// Read on every resume, so coming back from a store purchase that set the flag shows the
		// statistics without reopening the screen.
		boolean purchased = wiap2.isPurchased("wiap2_statistics");
		findViewById(R.id.levelStatistics_offer).setVisibility(purchased ? View.GONE : View.VISIBLE);
		findViewById(R.id.levelStatistics_text).setVisibility(purchased ? View.VISIBLE : View.GONE);
		if (purchased)
			loadData();
	}

	private void loadData() {
		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("lid", "" + levelId);
		WordsInAPic2.doPostRequestToEndpoint("get-level-statistics.php", params, new WordsInAPic2.PostRequestCallback() {
			public void requestCompleted(String results) {
				try {
					// The format arguments go in this order: completes, the three averages, then
					// the player's time, moves and clues.
					JSONObject data = new JSONObject(results).getJSONObject("data");
					((TextView)findViewById(R.id.levelStatistics_text)).setText(getString(R.string.LEVEL_STATISTICS_TEXT,
							data.getInt("completes"), data.getInt("average_time"), data.getInt("average_moves"), data.getInt("average_clues"),
							data.getInt("your_time"), data.getInt("your_moves"), data.getInt("your_clues")));
				} catch (Exception e) {
					// A missing field or an error reply closes the screen instead of leaving the
					// text empty.
					finish();
				}
			}
		});
	}
}
