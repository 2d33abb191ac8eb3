/*
 * Builds the settings screen: it styles the headers and wires each row to a sound toggle, a
 * sub-screen, a browser or store link, or the Facebook and daily-level flows. State that outlives
 * the screen is kept in the WordsInAPic2 application object: the sound flag, the stored
 * Facebook-connected flag, the callback manager and ad loading. Connecting to Facebook runs
 * toggleFbConnect, then connectFacebook (which logs in first if there is no access token), then
 * saveFacebookUser; disconnecting goes through a confirm dialog to disconnectFacebook. The daily
 * level is checked on the server, shown through request 10001, and played through request 10005,
 * whose return may load an ad.
 */
package com.zallavio.wiap2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.LikeView;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen whose checkboxes mirror flags held by the application object rather than holding
 * their own state; each Facebook outcome ends by calling showFacebookConnected to copy the stored
 * flag back into the box.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Set from the server response just before DailyLevelActivity opens, and read again when that
     * activity returns with code 10001. The game is therefore started with the same id the user
     * was shown. It stays 0 until a response reports a level, and is kept across a recreation.
     */
    private long dailyLevelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_view);
        // Restoring the id here matters because the 10001 result can reach a recreated instance;
        // without it, GameActivity would be started with level id 0.
        if (savedInstanceState != null)
            dailyLevelId = savedInstanceState.getLong("daily_level_id");

        // The cast works only while the application context is a WordsInAPic2 instance; the same
        // cast is repeated in every listener below.
        WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
        wiap2.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.SETTINGS_TITLE));

        // One Typeface is loaded from the assets and shared by all the title views, so the file is
        // read once per onCreate rather than once per view.
        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        ((TextView)findViewById(R.id.settings_settingsHeader_title)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.settings_socialHeader_title)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.settings_aboutHeader_title)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.settings_accountSettings_title)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.settings_soundSettings_title)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.settings_languageSettings_title)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.settings_connectToFb_title)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.settings_likeOnFb_title)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.settings_inviteFriends_title)).setTypeface(titanOne);

        ((TextView)findViewById(R.id.settings_dailyLevelGrp_title)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.settings_dailyLevel_title)).setTypeface(titanOne);

        ((TextView)findViewById(R.id.settings_support_title)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.settings_about_title)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.settings_rate_title)).setTypeface(titanOne);

        ((CheckBox)findViewById(R.id.settings_soundSettings_checkBox)).setChecked(((WordsInAPic2)getApplicationContext()).getSoundsOn());
        ((CheckBox)findViewById(R.id.settings_soundSettings_checkBox)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box has already flipped on tap, but toggleSound overwrites it with the
                // application's flag, so the box ends up showing the stored state. This path plays
                // no click sound, while the row path below does.
                toggleSound();
            }
        });

        findViewById(R.id.settings_accountSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WordsInAPic2)getApplicationContext()).playButtonClick();

                Intent intent = new Intent(SettingsActivity.this, AccountSettingsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_soundSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WordsInAPic2)getApplicationContext()).playButtonClick();
                // Tapping the row rather than the box flips the same application flag, and
                // toggleSound then syncs the box to it.
                toggleSound();
            }
        });

        findViewById(R.id.settings_languageSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WordsInAPic2)getApplicationContext()).playButtonClick();

                Intent intent = new Intent(SettingsActivity.this, ChangeLanguageActivity.class);
                startActivity(intent);
            }
        });

        // The box is set from the stored flag before any listener is attached, so the first thing
        // it shows is the saved connection state.
        showFacebookConnected();
        ((CheckBox)findViewById(R.id.settings_connectToFb_checkBox)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WordsInAPic2) getApplicationContext()).playButtonClick();
                // The tap has already toggled the box visually. toggleFbConnect and the callbacks
                // behind it put the box back to the stored flag once the outcome is known.
                toggleFbConnect();
            }
        });

        findViewById(R.id.settings_connectToFb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WordsInAPic2) getApplicationContext()).playButtonClick();
                toggleFbConnect();
            }
        });

        // The like button is pointed at a page object and drawn in plain button style; the view
        // handles its own clicks, so no listener is added.
        LikeView likeView = (LikeView) findViewById(R.id.settings_likeOnFb_likeView);
        likeView.setObjectIdAndType("YOUR_FACEBOOK_PAGE_ID", LikeView.ObjectType.PAGE);
        likeView.setLikeViewStyle(LikeView.Style.BUTTON);

        findViewById(R.id.settings_inviteFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WordsInAPic2)getApplicationContext()).playButtonClick();

                // Passing true makes connectFacebook open the invite screen once the profile has
                // been fetched and saveFacebookUser has been called, logging in first if needed.
                connectFacebook(true);
            }
        });

        findViewById(R.id.settings_dailyLevel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WordsInAPic2)getApplicationContext()).playButtonClick();

                // Asks the server, with no parameters, whether a daily level is available; the
                // reply body is handled as JSON in the callback.
                WordsInAPic2.doPostRequestToEndpoint("exists-daily-level.php", null, new WordsInAPic2.PostRequestCallback() {
                    @Override
                    public void requestCompleted(String results) {
                        try {
                            // A body that is not valid JSON throws here and ends in the
                            // unavailable toast in the catch below.
                            JSONObject jsonResults = new JSONObject(results);

                            if(jsonResults.has("error"))   {

                            } else {
                                if(jsonResults.has("exists")) {
                                    int exists = jsonResults.optInt("exists");
                                    // Only exists == 1 opens the level. Any other number, such as
                                    // 0, shows the unavailable toast; optInt also gives 0 when the
                                    // value is not numeric.
                                    if( exists == 1 ) {

                                        // Daily level seen
                                        dailyLevelId = jsonResults.optLong("level_id");
                                        // When the reply has no description, the local
                                        // DAILY_LEVEL_TEXT string is used instead.
                                        String dailyLevelDescription = jsonResults.optString("level_description", getString(R.string.DAILY_LEVEL_TEXT));
                                        String dailyLevelDescriptionImageUrl = null;
                                        // isNull is true both when the key is missing and when it
                                        // holds JSON null, so in either case the image URL extra
                                        // is passed as null.
                                        if(!jsonResults.isNull("level_description_image_url")) {
                                            dailyLevelDescriptionImageUrl = jsonResults.getString ("level_description_image_url");
                                        }

                                        WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
                                        // The level is marked as seen as soon as it is about to be
                                        // shown, before the user chooses to play it.
                                        wiap2.setSeenDailyLevel(dailyLevelId);

                                        Intent i = new Intent(SettingsActivity.this, DailyLevelActivity.class);
                                        i.putExtra("level_id", dailyLevelId);
                                        i.putExtra("level_description", dailyLevelDescription);
                                        i.putExtra("level_description_image_url", dailyLevelDescriptionImageUrl);

                                        // Request code 10001 is matched in onActivityResult, which
                                        // starts the game with the dailyLevelId stored just above.
                                        startActivityForResult(i, 10001);
                                        overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
                                    } else {
                                        Toast.makeText(SettingsActivity.this, getString(R.string.DAILY_LEVEL_SETTINGS_UNAVALIABLE), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }catch (JSONException e) {
                            Toast.makeText(SettingsActivity.this, getString(R.string.DAILY_LEVEL_SETTINGS_UNAVALIABLE), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        findViewById(R.id.settings_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WordsInAPic2)getApplicationContext()).playButtonClick();

                Intent i = new Intent(SettingsActivity.this, HelpListActivity.class);
                startActivity(i);
            }
        });

        findViewById(R.id.settings_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WordsInAPic2)getApplicationContext()).playButtonClick();

                // Opens the site in whatever app handles a view intent for the URI, normally a
                // browser.
                Intent aboutIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://game-site.example"));
                startActivity(aboutIntent);
            }
        });

        findViewById(R.id.settings_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WordsInAPic2)getApplicationContext()).playButtonClick();

                // The market scheme asks the store app to open the listing for this app's package
                // id.
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zallavio.wiap2"));
                startActivity(rateIntent);
            }
        });

        // Only show daily level for allowed locales
        String localeId = getString(R.string.LOCALE_ID);
        // The locale id comes from a string resource, so it changes with the device's resource
        // configuration; it is compared as text against the list below.
        ArrayList<String> allowedLocales = new ArrayList<>();
        allowedLocales.add("1");
        allowedLocales.add("2");
        allowedLocales.add("3");
        allowedLocales.add("4");
        allowedLocales.add("5");
        allowedLocales.add("6");

        // For a value outside the list, for example "7", both the daily-level header and its row
        // are hidden, so the daily-level request cannot be started from this screen.
        if(!allowedLocales.contains(localeId)) {
            findViewById(R.id.settings_dailyLevelGrp).setVisibility(View.GONE);
            findViewById(R.id.settings_dailyLevel).setVisibility(View.GONE);
        }
    }

    /** The connect box shows the stored flag. */
    private void showFacebookConnected() {
        ((CheckBox)findViewById(R.id.settings_connectToFb_checkBox)).setChecked(((WordsInAPic2)getApplicationContext()).facebookConnected());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate, or a restored instance falls back to 0.
        outState.putLong("daily_level_id", dailyLevelId);
    }

    @Override
    public void onResume() {
        // The application is recorded as active in the app events logger and the screen view is
        // sent each time the screen returns to the foreground, not only when it is first created.
        super.onResume();

        // Used by FB SDK
        AppEventsLogger.activateApp(this);

        // Track screen change
        ((WordsInAPic2)getApplicationContext()).sendScreen("Settings");
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Used by FB SDK
        AppEventsLogger.deactivateApp(this);
    }

    // Used by FB SDK
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to the application's callback manager before this screen's own
        // codes are checked, so results belonging to the Facebook flow reach it whatever their
        // request code.
        super.onActivityResult(requestCode, resultCode, data);

        WordsInAPic2 wiap2 = (WordsInAPic2) getApplicationContext();
        wiap2.getCallbackManager().onActivityResult(requestCode, resultCode, data);

        // Got back from showing daily level
        if(requestCode == 10001) {
            // Only RESULT_OK from the daily-level screen starts the game; any other result leaves
            // the user on settings.
            if(resultCode == RESULT_OK) {

                // Start the daily level
                Intent i = new Intent(SettingsActivity.this, GameActivity.class);
                // The daily_level flag of 1 and the id saved when the level was shown together
                // tell GameActivity which level to play.
                i.putExtra("daily_level", 1);
                i.putExtra("level_id", dailyLevelId);

                // Its return comes back here as 10005, where an ad may be loaded.
                startActivityForResult(i, 10005);
            }
        }
        else if(requestCode == 10005) {

            // Only users without ad-free get an ad after a daily level. The video callback given
            // here ignores its success value, so nothing changes on this screen whether the video
            // plays or not.
            if (!((WordsInAPic2) getApplicationContext()).hasAdFree()) {
                ((WordsInAPic2)getApplicationContext()).setVideoCallback(new WordsInAPic2.StatisticsVideoCallback() {
                    @Override
                    public void callback(boolean success) {}
                });

                ((WordsInAPic2) getApplicationContext()).loadAd(this, false);
            }
        }
    }

    /**
     * Flips the flag held by the application and then re-reads it, so the box shows the real state
     * even if the flip did not take.
     */
    private void toggleSound() {
        ((WordsInAPic2)getApplicationContext()).toggleSound();

        ((CheckBox)findViewById(R.id.settings_soundSettings_checkBox)).setChecked(((WordsInAPic2)getApplicationContext()).getSoundsOn());
    }

    /**
     * The branch is chosen by the stored flag, not by the box: if connected, the user confirms a
     * logout; otherwise a plain connect runs with no invite.
     */
    private void toggleFbConnect() {

        if(((WordsInAPic2)getApplicationContext()).facebookConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so it closes only through Yes or No; No is where the
            // box, already unchecked by the tap, is restored.
            builder.setTitle(R.string.SETTINGS_FB_LOGOUT_CONFIRM_TITLE)
                    .setMessage(R.string.SETTINGS_FB_LOGOUT_CONFIRM_TEXT)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getText(R.string.COMMON_YES), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            disconnectFacebook();
                        }
                    })
                    .setNegativeButton(getResources().getText(R.string.COMMON_NO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            SettingsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Choosing No keeps the connection, so the box is reset to the
                                    // stored flag, which is still true.
                                    showFacebookConnected();
                                }
                            });
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        }
        else {
            connectFacebook(false);
        }
    }

    /**
     * Runs in two stages. With an access token it fetches the profile and saves it. Without one it
     * logs in, and on success calls itself again with the same invite flag so that the profile
     * request follows the login.
     */
    private void connectFacebook(final boolean invite) {
        if(AccessToken.getCurrentAccessToken() != null) {

            Bundle params = new Bundle();
            // Limits the Graph response to these four fields; email comes back only when the
            // account provides it.
            params.putString("fields", "id,first_name,last_name,email");
            GraphRequest meRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", params, null, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {

                    if(response != null && response.getError() == null) {
                        JSONObject me = response.getJSONObject();
                        try {

                            // getString throws when id, first_name or last_name is missing; the
                            // catch below then resets the box to the stored flag.
                            String facebookId = me.getString("id");
                            String firstname = me.getString("first_name");
                            String lastname = me.getString("last_name");
                            // Gender is not requested from Graph, so the fixed "UNKNOWN" is sent
                            // instead.
                            String gender = "UNKNOWN";
                            // Email is optional here: a missing key gives null, which
                            // saveFacebookUser turns into an empty string.
                            String email = me.has("email") ? me.getString("email") : null;
                            String location = null;

                            // The save is started but not waited for, so the invite screen can
                            // open before the server has confirmed the save.
                            saveFacebookUser(facebookId, firstname, lastname, gender, email, location);

                            if (invite) {
                                SettingsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WordsInAPic2.InviteFriends(SettingsActivity.this);
                                    }
                                });
                            }
                        }
                        catch(JSONException ex) {
                            showFacebookConnected();
                        }
                    }
                }
            });
            meRequest.executeAsync();
        }
        else {
            WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
            wiap2.loginFacebook(this, new WordsInAPic2.FacebookConnectCallback() {
                @Override
                public void loginCompleted(boolean success) {
                    if (success) {
                        SettingsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The catch keeps an exception from the re-entered call from
                                    // reaching the UI thread; the box is then left as the tap set
                                    // it.
                                    connectFacebook(invite);
                                }
                                catch(Exception ex) {
                                    // Catch all so a failure here doesn't crash the game
                                }
                            }
                        });
                    } else {
                        // A cancelled or failed login leaves the box as the stored flag says.
                        showFacebookConnected();
                    }
                }
            });
        }
    }

    /**
     * Sends the profile to the server and turns the reply into either a stored connected flag or a
     * failure dialog.
     */
    private void saveFacebookUser(String facebookId, String firstname, String lastname, String gender, String email, String location) {
        // Hashtable rejects null values by throwing, so every field below is replaced with a
        // default when null; for example, a null email is sent as "e" = "".
        Dictionary<String, String> params = new Hashtable<>();
        params.put("fb_id", facebookId);
        params.put("fn", firstname == null ? "" : firstname);
        params.put("ln", lastname == null ? "" : lastname);
        params.put("e", email == null ? "" : email);
        params.put("g", gender == null ? "UNKNOWN" : gender);

        // Only a reply that has no "error" key and does have a "success" key counts as connected.
        WordsInAPic2.doPostRequestToEndpoint("save-facebook-user.php", params, new WordsInAPic2.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {
                try {
                    JSONObject jsonResults = new JSONObject(results);

                    if(jsonResults.has("error"))   {
                        // A server error shows the failure dialog; its OK button only dismisses
                        // it, and the stored flag is left unchanged.
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
                                .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                    else {
                        if(jsonResults.has("success")) {

                            // Connected
                            ((WordsInAPic2)getApplicationContext()).setFacebookConnected(true);

                            SettingsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showFacebookConnected();
                                }
                            });
                        }
                        else {
                            // A reply that has neither "error" nor "success" is treated like an
                            // error and shows the same failure dialog.
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
                                    .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    }

                }catch (JSONException e) {
                    // A body that does not parse as JSON also ends in the same failure dialog.
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
                            .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
    }

    /**
     * Logs out on the server first; the local flag is cleared and the Facebook session ended only
     * after a reply without an "error" key.
     */
    private void disconnectFacebook() {
        WordsInAPic2.doPostRequestToEndpoint("logout-facebook.php", null, new WordsInAPic2.PostRequestCallback() {
                    @Override
                    public void requestCompleted(String results) {
                        try {
                            JSONObject jsonResults = new JSONObject(results);

                            if(jsonResults.has("error"))   {
                                // Error: still connected, so the box is checked again
                                showFacebookConnected();
                            } else {

                                    // Disconnected
                                    ((WordsInAPic2)getApplicationContext()).setFacebookConnected(false);

                                    // The SDK session is ended only when there is a current token,
                                    // since a user connected on the server may have no local
                                    // session.
                                    if (AccessToken.getCurrentAccessToken() != null) {
                                        LoginManager.getInstance().logOut();
                                    }

                                    SettingsActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showFacebookConnected();
                                        }
                                    });
                            }

                        }catch (Exception e) {
                            // Any exception, including a reply that does not parse, leaves the
                            // stored flag as it was and resets the box to it.
                            showFacebookConnected();
                        }
                    }
                });
    }
}
