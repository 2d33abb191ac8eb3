/*
 * Shows a list of help topics fetched from a server endpoint, always preceded by a header row and
 * a local "watch the tutorial again" row with id -1. onCreate builds those two fixed rows and
 * binds the adapter, and each onResume posts a request whose callback rebuilds the same list from
 * the JSON "data" array and then notifies the adapter on the UI thread. A response with an "error"
 * key, or any parsing failure, closes the activity. Tapping a row with a positive id opens its
 * detail screen, and the -1 row replays the tutorial.
 */
package com.zallavio.wiap2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.appevents.AppEventsLogger;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.adapters.HelpsAdapter;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.models.Help;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpListActivity extends BaseActivity {

	/**
	 * Set while a request is in flight, so resuming again before the response arrives does not
	 * start a second request.
	 */
	private boolean loadingData;
	/**
	 * The same list instance is handed to the adapter, so it is cleared and refilled rather than
	 * replaced.
	 */
	private ArrayList<Help> helps;
	private HelpsAdapter helpsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helps_view);
		WordsInAPic2 geoKing = (WordsInAPic2) getApplicationContext();
		geoKing.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.HELPS_TITLE));

		helps = new ArrayList<Help>();

		Help helpHeader = new Help();
		helpHeader.IsHeader = true;
		helps.add(helpHeader);

		// Id -1 marks this local row, which the click listener routes to the tutorial instead of a
		// help detail.
		Help tutorialAgain = new Help();
		tutorialAgain.Id = -1L;
		tutorialAgain.Title = getString(R.string.TUTORIAL_WATCH_AGAIN_TITLE);
		tutorialAgain.ShortDescription = getString(R.string.TUTORIAL_WATCH_AGAIN_DETAILS);
		helps.add(tutorialAgain);

		setupListView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		((WordsInAPic2) getApplicationContext()).sendScreen("Help list");
		AppEventsLogger.activateApp(this);

		loadData();
	}

	private void loadData() {
		if (!loadingData) {
			loadingData = true;

			// The callback clears the flag only after the results are handled, and
			// handleHelpResults catches every exception, so the flag is reset even on bad input.
			WordsInAPic2.doPostRequestToEndpoint("get-helps.php", null,
					new WordsInAPic2.PostRequestCallback() {
						@Override
						public void requestCompleted(String results) {
							handleHelpResults(results);
							loadingData = false;
						}
					});
		}
	}

	private void handleHelpResults(String results) {
		try {

			if (helps == null) {
				helps = new ArrayList<Help>();
			} else {
				// The fixed rows are re-added after clearing, so a refresh never loses them or
				// duplicates them.
				helps.clear();
			}
			Help helpHeader = new Help();
			helpHeader.IsHeader = true;
			helps.add(helpHeader);
			Help tutorialAgain = new Help();
			tutorialAgain.Id = -1L;
			tutorialAgain.Title = getString(R.string.TUTORIAL_WATCH_AGAIN_TITLE);
			tutorialAgain.ShortDescription = getString(R.string.TUTORIAL_WATCH_AGAIN_DETAILS);
			helps.add(tutorialAgain);

			JSONObject jsonResults = new JSONObject(results);
			if (!jsonResults.has("error")) {
				JSONArray jsonData = jsonResults.getJSONArray("data");

				for (int i = 0; i < jsonData.length(); i++) {
					JSONObject jsonObject = jsonData.getJSONObject(i);

					Help h = new Help();
					// optLong gives 0 when "id" is missing, and a 0 id fails both click checks, so
					// that row does nothing when tapped.
					h.Id = jsonObject.optLong("id");
					// getString throws if a title or description is missing, and the catch below
					// then closes the whole screen.
					h.Title = jsonObject.getString("title");
					h.ShortDescription = jsonObject.getString("short_description");

					helps.add(h);
				}

				refreshListView();
			} else {
				// finish is posted to the UI thread because this callback may not run on it.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				});
			}
		} catch (Exception e) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
		}

	}

	private void setupListView() {
		final ListView listView = (ListView) findViewById(R.id.helps_listView);

		// The adapter and listener are created only once; later calls just refresh.
		if (helpsAdapter == null) {

			helpsAdapter = new HelpsAdapter(this, R.layout.help_item_view, helps);

			listView.setAdapter(helpsAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes straight into helps, which matches the adapter's order
					// because the adapter was given this same list.
					Help h = helps.get(position);

					if (h != null && h.Id > 0) {
						((WordsInAPic2) getApplicationContext()).playButtonClick();
						Intent i = new Intent(HelpListActivity.this, HelpActivity.class);
						i.putExtra("help_id", h.Id);
						startActivity(i);
					} else if (h != null && h.Id == -1L) {
						Intent i = new Intent(HelpListActivity.this, TutorialActivity.class);
						startActivity(i);
						overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
					}
				}
			});
		}

		refreshListView();
	}

	private void refreshListView() {
		// Only the final row is flagged; for example, header, tutorial and three topics make five
		// rows, and only index 4 gets IsLast.
		for (int i = 0; i < helps.size(); i++) {
			if (i == helps.size() - 1)
				helps.get(i).IsLast = true;
			else
				helps.get(i).IsLast = false;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				helpsAdapter.notifyDataSetChanged();
			}
		});

	}

}
