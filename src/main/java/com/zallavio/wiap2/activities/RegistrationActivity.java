/*
 * Runs the sign-in screen. On start it asks the installation layer whether this device is already
 * registered. If it is, the screen jumps to the main menu; if not, it fades in a group of panels
 * for Facebook login, account creation, username or email login, and password recovery. Panels
 * slide horizontally, and `currentContainer` remembers the visible one so `showView` can pick the
 * slide direction. Each submit handler disables its button, checks the fields locally, then posts
 * a form to a server endpoint whose JSON reply counts as success only when it has a "success" key
 * and no "error" key.
 */
package com.zallavio.wiap2.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.zallavio.qiiwidb.Meda;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.ButtonPressTouchListener;
import com.zallavio.wiap2.controls.SlideController;
import com.supersonicads.sdk.SSAAdvertiser;
import com.supersonicads.sdk.SSAFactory;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds references to the four panels and the eight buttons, looked up once in `onCreate` and
 * reused by every handler.
 */
public class RegistrationActivity extends BaseActivity {

    /**
     * Panel shown first and the target of the logo tap and the back key.
     */
    private RelativeLayout defaultContainer;
    private LinearLayout createAccountContainer;
    private LinearLayout loginContainer;
    private LinearLayout recoverContainer;
    /**
     * The panel now on screen. It starts as `defaultContainer`, is changed only by `showView`, and
     * is the "from" side of each slide.
     */
    private ViewGroup currentContainer;

    /**
     * Each button is wired once in `onCreate`. The three "do" buttons are disabled on tap and
     * re-enabled by their handlers when a request cannot go ahead or fails.
     */
    private Button loginWithFacebookButton;
    private Button createAccountButton;
    private Button loginButton;
    private Button doCreateAccountButton;
    private Button doLoginButton;
    private Button forgotPasswordButton;
    private Button recoverBackButton;
    private Button doRecoverButton;

    /**
     * Sent as "ruid" with every login and create request through string concatenation, so a null
     * value goes out as the text "null".
     */
    private String referrerUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All views are found and wired before `checkRegistration` runs at the end, so the
        // installation result can rely on them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_view);

        // One typeface is loaded from assets and shared by all eight buttons and the two text
        // links below.
        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

        // Containers
        this.defaultContainer = (RelativeLayout) findViewById(R.id.registration_default_container);
        this.createAccountContainer = (LinearLayout) findViewById(R.id.registration_register_container);
        this.loginContainer = (LinearLayout) findViewById(R.id.registration_login_container);
        this.recoverContainer = (LinearLayout) findViewById(R.id.registration_recover_container);
        // Starting from the default panel means the first `showView` call slides away from it.
        this.currentContainer = this.defaultContainer;

        // Buttons
        this.loginWithFacebookButton = (Button) findViewById(R.id.register_login_with_facebook);
        this.createAccountButton = (Button) findViewById(R.id.register_create_account);
        this.loginButton = (Button) findViewById(R.id.register_login);
        this.doCreateAccountButton = (Button) findViewById(R.id.register_do_register_button);
        this.doLoginButton = (Button) findViewById(R.id.register_do_login_button);
        this.forgotPasswordButton = (Button) findViewById(R.id.register_forgot_password_button);
        this.recoverBackButton = (Button) findViewById(R.id.register_recover_back_button);
        this.doRecoverButton = (Button) findViewById(R.id.register_do_recover_button);

        // Each button gets its own listener instance rather than sharing one.
        loginWithFacebookButton.setOnTouchListener(new ButtonPressTouchListener());
        createAccountButton.setOnTouchListener(new ButtonPressTouchListener());
        loginButton.setOnTouchListener(new ButtonPressTouchListener());
        doCreateAccountButton.setOnTouchListener(new ButtonPressTouchListener());
        doLoginButton.setOnTouchListener(new ButtonPressTouchListener());
        forgotPasswordButton.setOnTouchListener(new ButtonPressTouchListener());
        recoverBackButton.setOnTouchListener(new ButtonPressTouchListener());
        doRecoverButton.setOnTouchListener(new ButtonPressTouchListener());

        // These two text links switch between the create-account and login panels.
        TextView registerAlreadyRegistered = (TextView) findViewById(R.id.registration_register_already_registered);
        TextView registerNotRegistered = (TextView) findViewById(R.id.registration_not_registered);

        loginWithFacebookButton.setTypeface(titanOne);
        createAccountButton.setTypeface(titanOne);
        loginButton.setTypeface(titanOne);
        doCreateAccountButton.setTypeface(titanOne);
        doLoginButton.setTypeface(titanOne);
        forgotPasswordButton.setTypeface(titanOne);
        recoverBackButton.setTypeface(titanOne);
        doRecoverButton.setTypeface(titanOne);

        registerAlreadyRegistered.setTypeface(titanOne);
        registerNotRegistered.setTypeface(titanOne);

        // Tapping the logo returns to the default panel from any panel, and `showView` slides that
        // move left to right.
        findViewById(R.id.registration_logo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showView(RegistrationActivity.this.defaultContainer);
            }
        });

        loginWithFacebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loginWithFacebook();
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the create-account form from the default panel.
                showView(RegistrationActivity.this.createAccountContainer);
            }
        });

        doCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Disabling before the request stops repeat taps from sending duplicate accounts.
                // `doCreateAccount` re-enables the button on every path except success, where the
                // activity finishes.
                view.setEnabled(false);
                doCreateAccount();
            }
        });

        registerAlreadyRegistered.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both the "already registered" link and the login button lead to the same login
                // panel.
                showView(RegistrationActivity.this.loginContainer);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showView(RegistrationActivity.this.loginContainer);
            }
        });

        registerNotRegistered.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showView(RegistrationActivity.this.createAccountContainer);
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The recovery panel is reached only from the login panel, and its back button
                // returns there.
                showView(RegistrationActivity.this.recoverContainer);
            }
        });

        doRecoverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Disabled while the recovery request is pending. `doRecoverPassword` re-enables
                // it after a local email error or as soon as the server replies.
                view.setEnabled(false);
                doRecoverPassword();
            }
        });

        doLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Disabled while logging in. `doLoginAccount` re-enables it on validation errors
                // and on failed replies, but not on success.
                view.setEnabled(false);
                doLoginAccount();
            }
        });

        recoverBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Going back from recovery to login is one of the moves `showView` slides left to
                // right.
                showView(RegistrationActivity.this.loginContainer);
            }
        });

        // Log app start
        Meda.LogAppStarted(getApplicationContext());

        // Report app start (supersonic)
        SSAAdvertiser mSSAAdvertiser = SSAFactory.getAdvertiserInstance();
        // Reports the start to the ad SDK before the registration check, so it happens whether or
        // not the user is already registered.
        mSSAAdvertiser.reportAppStarted(this);

        // Decides between leaving for the main menu and revealing the panels.
        checkRegistration();
    }

    @Override
    public void onNewIntent(Intent intent){
        // Stores the new intent so later `getIntent` calls return it; no other work is done for it
        // here.
        this.setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with `deactivateApp` in `onPause` so the Facebook SDK can track when the app is
        // in the foreground.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onStart() {
        // Adds nothing beyond the base class.
        super.onStart();
    }

    /**
     * Runs at startup and again after a successful Facebook save. A registered installation goes
     * straight to the main menu. Otherwise a "Registration" screen view is reported and the panels
     * are faded in.
     */
    private void checkRegistration() {
        ZallavioInstallation.initialize(new ZallavioInstallation.ZallavioInstallationLoadListener() {
            @Override
            public void installationLoaded(boolean registered) {
                // The listener may be called off the UI thread, which is why `notRegistered` posts
                // its UI work with `runOnUiThread`.
                if (registered) {
                    goToMainMenu();
                } else {
                    ((WordsInAPic2)getApplicationContext()).sendScreen("Registration");
                    notRegistered();
                }
            }
        });
    }

    @Override
    public void onBackPressed () {
        // The back key never closes this activity, because `super.onBackPressed` is not called.
        // From any panel it slides back to the default one, and on the default panel it slides
        // that panel onto itself.
        this.showView(this.defaultContainer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Every result is also passed to the application's callback manager, which the Facebook
        // login flow started from `loginWithFacebook` depends on.
        super.onActivityResult(requestCode, resultCode, resultData);
        ((WordsInAPic2)getApplicationContext()).getCallbackManager().onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Used by the registered-installation path and by successful login and account creation.
     */
    private void goToMainMenu() {
        Intent mainMenuIntent =
                new Intent(RegistrationActivity.this, MainMenuActivity.class);
        startActivity(mainMenuIntent);
        // Finishing removes this screen from the back stack, so pressing back in the main menu
        // does not return here.
        finish();
    }

    /**
     * Reveals the panel group with a fade. The alpha goes from 0 to 1 over 1000 ms after a 1000 ms
     * start offset, so the fade begins at 1 s and is complete at 2 s.
     */
    private void notRegistered(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(1000);
                animation.setStartOffset(1000);
                // Keeps the final alpha of 1 after the animation ends, so the panels stay visible.
                animation.setFillAfter(true);
                // The container must be visible before the animation starts, otherwise the fade
                // would run on a hidden view.
                findViewById(R.id.registration_views_container).setVisibility(View.VISIBLE);
                findViewById(R.id.registration_views_container).startAnimation(animation);
            }
        });
    }

    /**
     * Slide direction rule: login to create-account, recovery to login, and any move to the
     * default panel slide left to right. Every other move slides the other way. For example,
     * create-account to login is right to left, but login to create-account is left to right.
     */
    private void showView(ViewGroup newView) {

        boolean leftToRight = false;

        if (this.currentContainer == this.loginContainer && newView == this.createAccountContainer) {
            leftToRight = true;
        } else if (this.currentContainer == this.recoverContainer && newView == this.loginContainer) {
            leftToRight = true;
        } else if (newView == this.defaultContainer) {
            leftToRight = true;
        }

        // The slide works from the two panel ids inside the shared views container, so each panel
        // needs its own id in the layout.
        SlideController.switchViewHorizontal(findViewById(R.id.registration_views_container),
                this.currentContainer.getId(), newView.getId(), leftToRight);

        // Updated after the switch so the next call compares against the panel now on screen.
        this.currentContainer = newView;
    }

    /**
     * Works in two passes. Without a current access token it asks the application to log in to
     * Facebook and, on success, calls itself again on the UI thread to take the token branch. A
     * failed login does nothing further. With a token it requests the profile and saves the user.
     */
    private void loginWithFacebook() {
        if (AccessToken.getCurrentAccessToken() != null) {
            Bundle params = new Bundle();
            // Limits the Graph "/me" response to the four fields read below.
            params.putString("fields", "id,first_name,last_name,email");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me",
                    params,
                    null,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            // A null response or a Graph error ends the flow silently, with no
                            // dialog shown.
                            if (response != null && response.getError() == null) {
                                final JSONObject me = response.getJSONObject();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // `getString` throws for a missing id, first_name or
                                            // last_name. The exception is swallowed, so the user
                                            // is not saved and no message is shown.
                                            String facebookId = me.getString("id");
                                            String firstname = me.getString("first_name");
                                            String lastname = me.getString("last_name");
                                            // Gender is always sent as "UNKNOWN" and location as
                                            // an empty string, because neither is requested from
                                            // Facebook.
                                            String gender = "UNKNOWN";
                                            String email = null;
                                            // Email is optional in the profile, so it stays null
                                            // when absent and `saveFacebookUser` sends it as an
                                            // empty string.
                                            if (me.has("email")) {
                                                email = me.getString("email");
                                            }
                                            String location = "";

                                            saveFacebookUser(facebookId, firstname, lastname, gender, email, location);
                                        } catch (JSONException ex) {
                                            // Ignore
                                        }
                                    }
                                });
                            }
                        }
                    }
            );
            request.executeAsync();
        } else {
            WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
            wiap2.loginFacebook(this, new WordsInAPic2.FacebookConnectCallback() {
                @Override
                public void loginCompleted(boolean success) {
                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginWithFacebook();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Posts the Facebook profile to "login-facebook.php" using short parameter keys. Null values
     * are replaced by "" (or "UNKNOWN" for gender) because a `Hashtable` throws
     * `NullPointerException` when asked to store a null value.
     */
    private void saveFacebookUser(String facebookId, String firstname, String lastname,
                                  String gender, String email, String location) {
        Dictionary<String, String> params = new Hashtable<>();
        params.put("fb_id", facebookId);
        params.put("fn", (firstname == null ? "" : firstname));
        params.put("ln", (lastname == null ? "" : lastname));
        params.put("e", (email == null ? "" : email));
        params.put("g", (gender == null ? "UNKNOWN" : gender));
        params.put("loc", (location == null ? "" : location));
        params.put("ruid", referrerUserId + "");

        // On success the application is marked Facebook-connected, a registration event is logged,
        // and the installation is checked again. An error reply and an unparsable reply both show
        // the same "connect failed" alert.
        WordsInAPic2.doPostRequestToEndpoint("login-facebook.php", params, new WordsInAPic2.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {
                try {
                    JSONObject jsonResults = new JSONObject(results);
                    if (!jsonResults.has("error") && jsonResults.has("success")) {
                        ((WordsInAPic2)getApplicationContext()).setFacebookConnected(true);

                        // Facebook CompleteRegistration event
                        Bundle b = new Bundle();
                        // Tags the standard complete-registration event with how the user signed
                        // up. The login and create-account paths log the same event with their own
                        // labels.
                        b.putString("fb_registration_method", "Facebook");
                        AppEventsLogger logger = AppEventsLogger.newLogger(RegistrationActivity.this);
                        logger.logEvent("fb_mobile_complete_registration", b);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Success does not open the main menu directly. The registration
                                // check runs again and decides, using the same path as at startup.
                                checkRegistration();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The OK button only closes the dialog. The user stays on the
                                // current panel and can try again.
                                new AlertDialog.Builder(RegistrationActivity.this)
                                        .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
                                        .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
                                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        });
                    }
                } catch (JSONException exception) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(RegistrationActivity.this)
                                    .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
                                    .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    });
                }
            }
        });
    }

    private boolean isUsernameValid(String username) {
        // Matches any single character other than ASCII letters, digits, hyphen, underscore and
        // dot.
        Pattern p = Pattern.compile("[^a-zA-Z0-9-_.]");
        boolean hasSpecialChar = p.matcher(username).find();
        // Requires at least 4 characters and no match from the pattern. For example, "ab_c"
        // passes, "abc" is too short, and "ab cd" fails because of the space.
        return username.length() >= 4 && !hasSpecialChar;
    }

    private boolean isEmailValid(String email) {
        // An empty email counts as valid because email is optional when creating an account. Any
        // other value must match the platform's email pattern.
        return TextUtils.isEmpty(email) || android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        // Needs at least 5 characters: "abcd" is rejected and "abcde" is accepted. Both login and
        // account creation use this rule.
        return password.length() > 4;
    }

    /**
     * Hides the keyboard, checks the email, and posts it to "request-password.php". Unlike
     * `isEmailValid`, an empty email is rejected here because recovery needs an address.
     */
    private void doRecoverPassword() {
        EditText recoverEmail = (EditText)findViewById(R.id.registration_recover_email);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(recoverEmail.getWindowToken(), 0);
        // Declared final so the success dialog's handler can copy it into the login field.
        final String email = recoverEmail.getText().toString();

        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ((EditText)findViewById(R.id.registration_recover_email)).setError(
                    getResources().getString(R.string.REGISTRATION_EMAIL_INVALID_TEXT));
            // Re-enabled on the local error path, because no request will come back to do it.
            this.doRecoverButton.setEnabled(true);
            return;
        }

        Dictionary<String, String> params = new Hashtable<>();
        params.put("email", email);

        WordsInAPic2.doPostRequestToEndpoint("request-password.php", params, new WordsInAPic2.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {
                try {
                    // Re-enabled before the reply is parsed, so the button is usable again
                    // whatever the reply was.
                    RegistrationActivity.this.doRecoverButton.setEnabled(true);
                    JSONObject jsonResults = new JSONObject(results);
                    // After the success dialog's OK, the recovered email is put into the login
                    // field and the login panel is shown, ready for the new password.
                    if (!jsonResults.has("error") && jsonResults.has("success")) {
                        new AlertDialog.Builder(RegistrationActivity.this)
                                .setTitle(R.string.REGISTRATION_REQUEST_PASSWORD_SUCCESS_TITLE)
                                .setMessage(R.string.REGISTRATION_REQUEST_PASSWORD_SUCCESS_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                EditText registrationLoginEmailOrUsername
                                                        = (EditText)findViewById(R.id.registration_login_email_or_username);

                                                registrationLoginEmailOrUsername.setText(email);
                                                showView(loginContainer);
                                            }
                                        });
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {
                        // Code 1 means the address was not found. Checking `has` first avoids a
                        // `JSONException` from `getInt`, so an error reply without a code shows
                        // the generic failure dialog.
                        if (jsonResults.has("code") && jsonResults.getInt("code") == 1) {
                            new AlertDialog.Builder(RegistrationActivity.this)
                                    .setTitle(R.string.REGISTRATION_REQUEST_PASSWORD_NOT_FOUND_TITLE)
                                    .setMessage(R.string.REGISTRATION_REQUEST_PASSWORD_NOT_FOUND_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            new AlertDialog.Builder(RegistrationActivity.this)
                                    .setTitle(R.string.REGISTRATION_REQUEST_PASSWORD_FAILED_TITLE)
                                    .setMessage(R.string.REGISTRATION_REQUEST_PASSWORD_FAILED_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    }
                } catch (JSONException exception) {
                    // A reply that is not valid JSON gets the same generic failure dialog as an
                    // unrecognised error.
                    new AlertDialog.Builder(RegistrationActivity.this)
                            .setTitle(R.string.REGISTRATION_REQUEST_PASSWORD_FAILED_TITLE)
                            .setMessage(R.string.REGISTRATION_REQUEST_PASSWORD_FAILED_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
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
     * Hides the keyboard, checks the two fields, and posts them to "login-account.php". The first
     * field takes either a username or an email, so it gets only a length check and not an
     * email-format check.
     */
    private void doLoginAccount() {
        EditText loginEmail = (EditText)findViewById(R.id.registration_login_email_or_username);
        EditText loginPassword = (EditText)findViewById(R.id.registration_login_password);

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(loginPassword.getWindowToken(), 0);

        final String email = loginEmail.getText().toString();
        String password = loginPassword.getText().toString();

        // Requires 4 or more characters, matching the username minimum. For example, "abc" is
        // flagged here before any request is sent.
        if (email.length() < 4) {
            loginEmail.setError(getResources().getString(R.string.REGISTRATION_EMAIL_OR_USERNAME_INVALID_TEXT));
            this.doLoginButton.setEnabled(true);
            return;
        }

        if (!isPasswordValid(password)) {
            loginPassword.setError(getResources().getString(R.string.REGISTRATION_MISSING_PASSWORD_TEXT));
            this.doLoginButton.setEnabled(true);
            return;
        }

        Dictionary<String, String> params = new Hashtable<>();
        // The value goes under the "email" key even when the user typed a username.
        params.put("email", email);
        params.put("password", password);
        params.put("ruid", referrerUserId + "");

        WordsInAPic2.doPostRequestToEndpoint("login-account.php", params, new WordsInAPic2.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {
                try {
                    JSONObject jsonResults = new JSONObject(results);
                    // Success logs the registration event with method "Login" and goes to the main
                    // menu. The button stays disabled because the activity is finishing.
                    if (!jsonResults.has("error") && jsonResults.has("success")) {
                        // Facebook CompleteRegistration event
                        Bundle b = new Bundle();
                        b.putString("fb_registration_method", "Login");
                        AppEventsLogger logger = AppEventsLogger.newLogger(RegistrationActivity.this);
                        logger.logEvent("fb_mobile_complete_registration", b);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goToMainMenu();
                            }
                        });
                    } else {
                        // Any reply that is not a success, including one with both keys present,
                        // re-enables the button and shows the login-failed alert.
                        RegistrationActivity.this.doLoginButton.setEnabled(true);
                        new AlertDialog.Builder(RegistrationActivity.this)
                                .setTitle(R.string.REGISTRATION_LOGIN_FAILED_TITLE)
                                .setMessage(R.string.REGISTRATION_LOGIN_FAILED_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } catch (JSONException exception) {
                    RegistrationActivity.this.doLoginButton.setEnabled(true);
                    new AlertDialog.Builder(RegistrationActivity.this)
                            .setTitle(R.string.REGISTRATION_LOGIN_FAILED_TITLE)
                            .setMessage(R.string.REGISTRATION_LOGIN_FAILED_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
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
     * Checks username, then email, then password, and stops at the first failure, so only one
     * field is flagged at a time. It then posts to "create-account.php" and maps server error
     * codes to specific alerts.
     */
    private void doCreateAccount() {
        EditText createUsername = (EditText)findViewById(R.id.registration_register_username);
        EditText createEmail = (EditText)findViewById(R.id.registration_register_email);
        EditText createPassword = (EditText)findViewById(R.id.registration_register_password);

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(createPassword.getWindowToken(), 0);

        String username = createUsername.getText().toString();
        String email = createEmail.getText().toString();
        String password = createPassword.getText().toString();

        if (!isUsernameValid(username)) {
            createUsername.setError(getResources().getString(R.string.REGISTRATION_INVALID_USERNAME_TEXT));
            this.doCreateAccountButton.setEnabled(true);
            return;
        }

        // An empty email passes this check and is left out of the request below.
        if (!isEmailValid(email)) {
            createEmail.setError(getResources().getString(R.string.REGISTRATION_EMAIL_INVALID_TEXT));
            this.doCreateAccountButton.setEnabled(true);
            return;
        }

        if (!isPasswordValid(password)) {
            createPassword.setError(getResources().getString(R.string.REGISTRATION_MISSING_PASSWORD_TEXT));
            this.doCreateAccountButton.setEnabled(true);
            return;
        }

        Dictionary<String, String> params = new Hashtable<>();
        params.put("username", username);
        params.put("password", password);
        // The "email" key is sent only when the user typed one, so the server sees no email
        // parameter at all for an empty field.
        if (!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }

        // The locale comes from the language-code string resource, so it follows whichever
        // resource language the app resolved on this device.
        params.put("current_locale", getResources().getString(R.string.LANGUAGE_CODE));
        // The same "ruid" value is sent as in the login and Facebook requests.
        params.put("ruid", referrerUserId + "");

        WordsInAPic2.doPostRequestToEndpoint("create-account.php", params, new WordsInAPic2.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {
                try {
                    JSONObject jsonResults = new JSONObject(results);
                    // Success logs the registration event with method "Create account" and goes to
                    // the main menu.
                    if (!jsonResults.has("error") && jsonResults.has("success")) {
                        // Facebook CompleteRegistration event
                        Bundle b = new Bundle();
                        b.putString("fb_registration_method", "Create account");
                        AppEventsLogger logger = AppEventsLogger.newLogger(RegistrationActivity.this);
                        logger.logEvent("fb_mobile_complete_registration", b);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goToMainMenu();
                            }
                        });
                    } else {
                        RegistrationActivity.this.doCreateAccountButton.setEnabled(true);
                        // `getInt` throws when the error reply has no "code", so that case lands
                        // in the catch block below and shows the unknown-error alert.
                        int code = jsonResults.getInt("code");
                        switch (code) {
                            // Code 1 and any unlisted code both show the unknown-error alert. Only
                            // codes 2 (email taken) and 3 (username taken) get their own messages.
                            case 1: {
                                // UNKNOWN ERROR
                                new AlertDialog.Builder(RegistrationActivity.this)
                                        .setTitle(R.string.REGISTRATION_UNKNOWN_ERROR_TITLE)
                                        .setMessage(R.string.REGISTRATION_UNKNOWN_ERROR_TEXT)
                                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                break;
                            }
                            case 2: {
                                // EMAIL ALREADY TAKEN
                                new AlertDialog.Builder(RegistrationActivity.this)
                                        .setTitle(R.string.REGISTRATION_EMAIL_TAKEN_TITLE)
                                        .setMessage(R.string.REGISTRATION_EMAIL_TAKEN_TEXT)
                                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                break;
                            }
                            case 3: {
                                // USERNAME ALREADY TAKEN
                                new AlertDialog.Builder(RegistrationActivity.this)
                                        .setTitle(R.string.REGISTRATION_USERNAME_TAKEN_TITLE)
                                        .setMessage(R.string.REGISTRATION_USERNAME_TAKEN_TEXT)
                                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                break;
                            }
                            default: {
                                // UNKNOWN ERROR
                                new AlertDialog.Builder(RegistrationActivity.this)
                                        .setTitle(R.string.REGISTRATION_UNKNOWN_ERROR_TITLE)
                                        .setMessage(R.string.REGISTRATION_UNKNOWN_ERROR_TEXT)
                                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                break;
                            }
                        }
                    }
                } catch (JSONException exception) {
                    // Covers both unparsable replies and error replies without a code, re-enabling
                    // the button so the user can retry.
                    RegistrationActivity.this.doCreateAccountButton.setEnabled(true);
                    new AlertDialog.Builder(RegistrationActivity.this)
                            .setTitle(R.string.REGISTRATION_UNKNOWN_ERROR_TITLE)
                            .setMessage(R.string.REGISTRATION_UNKNOWN_ERROR_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
    }
}
