/*
 * Shows one help entry picked by the "help_id" long in the launching intent's extras. The activity
 * finishes when that extra is absent. On every resume, loadData posts the id to get-help.php; a
 * good response is shown through renderHelp, and an error key or bad JSON finishes the activity.
 */
package com.zallavio.wiap2.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Activity to manage help
 *
 */
public class HelpActivity extends BaseActivity {
	/**
	 * Stays 0 unless the intent carried "help_id".
	 */
	private long helpId;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_view);

        WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
        wiap2.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.HELPS_TITLE));

        // Without a bundle or the key, finish() is requested, but onCreate still runs to its end
        // and sets up the title font.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	if (bundle.containsKey("help_id")) {
        		helpId = bundle.getLong("help_id");
        	}
        	else {
        		finish();
        	}
        }
        else {
        	finish();
        }
        
        Typeface fontTitanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
    	
        TextView headerTitle = (TextView) findViewById(R.id.help_title);
        headerTitle.setTypeface(fontTitanOne);
        
    }
    @Override
    protected void onPause() {
        super.onPause();
        // FB Analytics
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
        // FB Analytics
        AppEventsLogger.activateApp(this);
        // GA Tracker
        ((WordsInAPic2)getApplicationContext()).sendScreen("Help");

        // Loading in onResume means the help is fetched again each time the screen returns to the
        // foreground.
        loadData();
    }

    private void loadData() {
		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("h", "" + helpId);
		WordsInAPic2.doPostRequestToEndpoint("get-help.php", params, new WordsInAPic2.PostRequestCallback() {
			public void requestCompleted(String results) {
				try {
					JSONObject jsonResults = new JSONObject(results);
                    if (jsonResults.has("error")==false) {
						// The response must hold a "data" object with "title" and "description";
						// if any is missing, getString throws and the catch below finishes the
						// activity.
						JSONObject jsonData = jsonResults.getJSONObject("data");
						renderHelp(jsonData.getString("title"), jsonData.getString("description"));
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                finish();
                            }
                        });
                    }
				}
				catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            finish();
                        }
                    });
				}
		    } 
		});
	}
    /**
     * Posts to the UI thread because it is called from the request callback. Both texts are set
     * before help_container is made visible.
     */
    private void renderHelp(final String title, final String description) {
        runOnUiThread(new Runnable() {
            public void run() {
                TextView helpTitle = (TextView) findViewById(R.id.help_title);
                TextView helpText = (TextView) findViewById(R.id.help_text);
                helpTitle.setText(title);
                helpText.setText(description);
                findViewById(R.id.help_container).setVisibility(View.VISIBLE);
            }
        });

    }
}
