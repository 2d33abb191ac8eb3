/*
 * Lists the languages returned by the "get-locales.php" endpoint and switches the app locale when
 * one is tapped. onCreate posts the request, and its callback builds one row for each entry of the
 * response's "data" array. Each row's click handler passes that entry's "language_code" to
 * setLanguage, which sets the locale through the application object and restarts at the
 * registration screen.
 */
package com.zallavio.wiap2.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeLanguageActivity extends BaseActivity
{


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_language_view);

        WordsInAPic2 geoKing = (WordsInAPic2) getApplicationContext();
        geoKing.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.LANGUAGE_SELECT));


        final Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        ((TextView)findViewById(R.id.settings_settingsHeader_title)).setTypeface(titanOne);
        final LinearLayout scrollContainer = (LinearLayout)findViewById(R.id.settings_scrollViewContainer);

        // The request is sent with no parameters. Rows are built only when the callback runs, so
        // the container starts empty and stays empty if the response has an "error" key.
        WordsInAPic2.doPostRequestToEndpoint("get-locales.php", null, new WordsInAPic2.PostRequestCallback()
        {
            @Override
            public void requestCompleted(String results)
            {
                try
                {
                    JSONObject jsonResults = new JSONObject(results);

                    if (!jsonResults.has("error"))
                    {
                        JSONArray jsonData = jsonResults.getJSONArray("data");

                        for (int i = 0; i < jsonData.length(); i++)
                        {
                            JSONObject jsonObject = jsonData.getJSONObject(i);

                            final View languageItem = getLayoutInflater().inflate(R.layout.language_item, null);
                            // The last row gets its own background drawable. With a one-entry
                            // array, index 0 is also the last index, so that single row gets it.
                            if (i == jsonData.length()-1)
                            {
                                languageItem.findViewById(R.id.changeLanguage_content).setBackgroundResource(R.drawable.list_item_bg_last_white);
                            }

                            ((TextView) languageItem.findViewById(R.id.changeLanguage_title)).setTypeface(titanOne);

                            ((TextView) languageItem.findViewById(R.id.changeLanguage_title)).setText(jsonObject.getString("name"));

                            // Kept as a final local so each row's listener holds its own code.
                            final String languageCode = jsonObject.getString("language_code");
                            languageItem.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    setLanguage(languageCode);
                                }
                            });


                            // The row is built inside the callback, but adding it to the container
                            // is posted through runOnUiThread, so the view tree changes on the UI
                            // thread whichever thread delivers the result.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollContainer.addView(languageItem);
                                }
                            });
                        }
                    }

                }
                catch (Exception e){
                    // Malformed JSON, or a missing "data", "name" or "language_code" key, ends up
                    // here and closes the screen.
                    finish();
                }
            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppEventsLogger.activateApp(this);

        WordsInAPic2 geoKing = (WordsInAPic2) getApplicationContext();
        geoKing.sendScreen("Change language");
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TOP starts RegistrationActivity after the
     * locale is stored. finishAffinity then closes this activity and the ones below it that share
     * its affinity, so Back does not return to screens built before the change.
     */
    private void setLanguage(String code)
    {
        WordsInAPic2 wiap2 = (WordsInAPic2) getApplicationContext();
        wiap2.setLocale(code);

        Intent registrationActivity = new Intent(this, RegistrationActivity.class);
        registrationActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        registrationActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(registrationActivity);

        // If finishAffinity throws, only this activity is finished.
        try{
            finishAffinity();
        }
        catch (Exception e){
            finish();}
    }
}
