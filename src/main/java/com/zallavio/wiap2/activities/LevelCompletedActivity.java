/*
 * Shows the level-completed screen and its sharing rewards, using the level id, clue and move
 * counts, image URL and three words passed in the launching intent's extras. On the first resume
 * the level image is downloaded on a worker thread. That download starts a chain: renderNewLevel
 * scales the image in, then loadWords reveals each letter on a timed schedule with a particle
 * burst, while the title and the button bar animate into view. The share button opens a menu whose
 * handlers build an SMS, Twitter, Instagram or Facebook share from the downloaded bitmap and the
 * counts. Each handler then calls getInviteBoosters, which may grant boosters once per network and
 * report them in a dialog.
 */
package com.zallavio.wiap2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.RelativeLayoutPressTouchListener;
import com.zallavio.wiap2.controls.drag.LetterTarget;
import com.zallavio.wiap2.util.Base64;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONObject;

public class LevelCompletedActivity extends BaseActivity {
    
    /**
     * Id of the finished level, read from the "level_id" extra. It is sent to the statistics
     * screen and encoded into the Facebook share object.
     */
    private long levelId;
    /**
     * True when the intent carries a "daily_level" extra; only the key's presence counts, not its
     * value. It switches button layout, analytics event names and share texts.
     */
    private boolean isDailyLevel;
    /**
     * Set only while a Facebook share dialog is open, so onActivityResult can route that dialog's
     * result here; every dialog callback clears it again.
     */
    private CallbackManager callbackManager;
    /**
     * Screenshot taken just before an SMS or Instagram share; the share intents themselves use the
     * image built by GetShareImage.
     */
    private Bitmap screenshot;
    /**
     * Downloaded level bitmap, written by the worker thread in loadImage. It stays null until that
     * download returns, and also after a failed download; every share method passes it to
     * GetShareImage.
     */
    private Bitmap image;
    /**
     * Clue and move counts from the extras, passed only into GetShareImage together with the
     * bitmap and the daily flag.
     */
    private int myClues, myMoves;
    /**
     * Makes the image download and the reveal animation run once per activity instance, even
     * though onResume runs again after each share or statistics screen returns.
     */
    private boolean isInitiated;
    
    // words
    private String word1, word2, word3;
    /**
     * LetterTarget views built for each word in loadWords, kept in the same order as the word's
     * letters and cleared before every rebuild.
     */
    private ArrayList<LetterTarget> word1Letters, word2Letters, word3Letters;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView and before any findViewById call below.
        super.onCreate(savedInstanceState);
        
        // FLAG_SECURE asks the system to treat the window as secure, which blocks system
        // screenshots and showing it on non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
                             WindowManager.LayoutParams.FLAG_SECURE);
        
        setContentView(R.layout.level_completed_view);
        
        word1Letters = new ArrayList<>();
        word2Letters = new ArrayList<>();
        word3Letters = new ArrayList<>();
        
        // Without extras, or without "level_id", finish() is requested, but finish() only
        // schedules the close, so the rest of the setup below still runs.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("daily_level")) {
                isDailyLevel = true;
            }else{
                isDailyLevel = false;
            }
            
            if (extras.containsKey("level_id")) {
                levelId = extras.getLong("level_id");
                myClues = extras.getInt("clues");
                myMoves = extras.getInt("moves");
            }else{
                finish();
            }
            
        }else{
            finish();
        }
        
        // The font is loaded from assets on every creation and applied to the title, its shadow
        // and the three button labels.
        Typeface font = Typeface.createFromAsset(getAssets( ), "fonts/TitanOne-Regular.ttf");
        ((TextView)findViewById(R.id.levelCompleted_text)).setTypeface(font);
        ((TextView)findViewById(R.id.levelCompleted_textShadow)).setTypeface(font);
        
        // Vertical gradient running from y=0 to y=100 pixels of the title text. CLAMP repeats the
        // end colour past 100, so taller text keeps the second colour below that point.
        Shader textShader = new LinearGradient(0, 0, 0, 100,
                                               new int[] { 0xfffcd995, 0xffffa451 },
                                               new float[] { 0, 1 }, Shader.TileMode.CLAMP);
        
        ((TextView)findViewById(R.id.levelCompleted_text)).getPaint().setShader(textShader);
        
        // render level completed text
        int random = (int) ((Math.random() * 1000) % 3 + 1);
        // The random value above is always 1, 2 or 3; for example Math.random()=0.4567 gives 456.7
        // % 3 = 0.7, plus 1 = 1.7, truncated to 1. getIdentifier looks up "LEVEL_COMPLETED_TEXT_"
        // plus that number at runtime.
        int textId = getResources().getIdentifier("LEVEL_COMPLETED_TEXT_" + random,
                                                  "string",
                                                  getPackageName());
        
        // getIdentifier returns 0 when no string resource has the built name, so the first text is
        // the fallback.
        if (textId == 0) textId = R.string.LEVEL_COMPLETED_TEXT_1;
        
        ((TextView)findViewById(R.id.levelCompleted_text)).setTypeface(font);
        ((TextView)findViewById(R.id.levelCompleted_textShadow)).setTypeface(font);
        ((TextView)findViewById(R.id.levelCompleted_text)).setText(textId);
        ((TextView)findViewById(R.id.levelCompleted_textShadow)).setText(textId);
        ((TextView)findViewById(R.id.levelCompleted_shareButton_text)).setTypeface(font);
        ((TextView)findViewById(R.id.levelCompleted_statisticsButton_text)).setTypeface(font);
        ((TextView)findViewById(R.id.levelCompleted_nextButton_text)).setTypeface(font);
        
        // The press listener gives the button touch feedback, and the click listener below does
        // the work; both are set on the same view.
        findViewById(R.id.levelCompleted_shareButton)
            .setOnTouchListener(new RelativeLayoutPressTouchListener());
        
        findViewById(R.id.levelCompleted_shareButton)
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    shareLevelCompleted();
                }
            });
        
        // Daily levels have no statistics screen: that button is removed from the layout and the
        // next button shows its hints view instead of the arrow.
        if (isDailyLevel) {
            // inhabilitar el boton
            findViewById(R.id.levelCompleted_statisticsButton).setVisibility(View.GONE);
            findViewById(R.id.levelCompleted_nextButton_arrow).setVisibility(View.GONE);
            findViewById(R.id.levelCompleted_nextButton_hints).setVisibility(View.VISIBLE);
            
        }else{
            findViewById(R.id.levelCompleted_statisticsButton)
            .setOnTouchListener(new RelativeLayoutPressTouchListener());
            
            findViewById(R.id.levelCompleted_statisticsButton)
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    
                    // Only the level id is passed; the statistics screen looks up the rest itself.
                    Intent myIntent = new Intent(LevelCompletedActivity.this, LevelStatisticsActivity.class);
                    myIntent.putExtra("level_id", levelId);
                    startActivity(myIntent);
                    
                }
            });
        }
        
        findViewById(R.id.levelCompleted_nextButton)
            .setOnTouchListener(new RelativeLayoutPressTouchListener());
        
        findViewById(R.id.levelCompleted_nextButton)
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Next just closes this screen and returns to whatever started it, without the
                    // custom transition that the back key uses.
                    finish();
                }
            });
        
        if (isDailyLevel) {
            // if daily level, the last button changes it's behaviour to just a back button
            ((TextView)findViewById(R.id.levelCompleted_nextButton_text)).setText(R.string.COMMON_BACK);
            
        }
        
        // The application object holds the per-network flag telling whether a share can still earn
        // boosters; the hint shows if any of the four networks still offers a reward.
        WordsInAPic2 wiapApplication = (WordsInAPic2)getApplicationContext();
        // show share options help
        if (wiapApplication.GetShareForBoostersAvaliable("FACEBOOK")
            || wiapApplication.GetShareForBoostersAvaliable("TWITTER")
            || wiapApplication.GetShareForBoostersAvaliable("SMS")
            || wiapApplication.GetShareForBoostersAvaliable("INSTAGRAM"))
        {
            findViewById(R.id.levelCompleted_shareButton_hints).setVisibility(View.VISIBLE);
        }
        
        // fb tracking
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // Logged once per onCreate, so the event is not sent again when the screen resumes from a
        // share.
        logger.logEvent("fb_mobile_level_achieved");
        
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activateApp in onResume, so the SDK can measure time spent in the
        // foreground.
        AppEventsLogger.deactivateApp(this);

    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        // Screen and Flurry events are sent on every resume, including returns from share apps and
        // the statistics screen.
        AppEventsLogger.activateApp(this);
        
        ((WordsInAPic2)getApplicationContext()).sendScreen("Level completed");
        
        if (isDailyLevel) {
            FlurryAgent.logEvent("Completed daily level");
            
        }else{
            FlurryAgent.logEvent("Completed level");
            
        }
        
        // load the level image only once
        if (!isInitiated) {
            isInitiated = true;
            
            // If the extras are missing, getExtras() returns null and the call throws, and the
            // activity closes. A missing "image_url" passes null on, and getBitmapFromUrl turns
            // the failure into a null bitmap.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        loadImage(getIntent().getExtras().getString("image_url"));
                    }catch(Exception e){
                        finish();
                    }
                }
            });
            
        }
    }
    
    
    @Override
    public void onBackPressed() {
        // Routes the back key through closeActivity so it gets the exit transition that the next
        // button lacks.
        closeActivity();
    }
    
    
    /**
     * Second step of the reveal chain, called from loadImage once the bitmap is set. Everything
     * after the first animation is started from its onAnimationEnd, so the words and buttons
     * appear only after the image is fully grown.
     */
    private void renderNewLevel() {
        runOnUiThread(new Runnable() {
            public void run() {
                ((WordsInAPic2)getApplicationContext()).playLevelCompleted();
                
                // start level image animation
                findViewById(R.id.levelCompleted_levelImageContainer).setVisibility(View.VISIBLE);
                
                // Grows the image container from zero to full size around its centre over 600 ms.
                // With fill-after off, the view simply returns to its normal layout when the
                // animation ends.
                ScaleAnimation levelScaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                                                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                
                levelScaleAnimation.setDuration(600);
                levelScaleAnimation.setFillAfter(false );
                levelScaleAnimation.setInterpolator(new AccelerateInterpolator());
                
                levelScaleAnimation.setAnimationListener(new Animation.AnimationListener( ) {
                    
                    public void onAnimationStart(Animation animation) {}
                    public void onAnimationEnd(Animation animation) {
                        
                        runOnUiThread(new Runnable() {
                            public void run() {
                                
                                // start word animation
                                loadWords();
                                
                                // A separate animation instance of the same kind, 700 ms long, for
                                // the title container, started together with the word reveal.
                                ScaleAnimation levelScaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                                                                                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                
                                levelScaleAnimation.setDuration(700);
                                levelScaleAnimation.setFillAfter(false );
                                levelScaleAnimation.setInterpolator(new AccelerateInterpolator());
                                findViewById(R.id.levelCompleted_textContainer).setVisibility(View.VISIBLE);
                                findViewById(R.id.levelCompleted_textContainer).startAnimation(levelScaleAnimation);
                                
                                
                                
                                // start buttons animation
                                TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                                                                                          0.0f,
                                                                                          Animation.RELATIVE_TO_SELF,
                                                                                          0.0f,
                                                                                          Animation.RELATIVE_TO_SELF,
                                                                                          1.0f,
                                                                                          Animation.RELATIVE_TO_SELF,
                                                                                          0.0f);
                                
                                translateAnim.setDuration(1500);
                                translateAnim.setFillAfter(true);
                                translateAnim.setInterpolator(new DecelerateInterpolator());
                                
                                findViewById(R.id.levelCompleted_buttonsContainer).setVisibility(View.VISIBLE);
                                findViewById(R.id.levelCompleted_buttonsContainer).startAnimation(translateAnim);
                                
                                // Pulses the statistics button between 100% and 103% every 400 ms,
                                // reversing direction each time, for as long as the view lives.
                                ScaleAnimation statisticsAnimation = new ScaleAnimation(1, 1.03f, 1, 1.03f,
                                                                                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                
                                statisticsAnimation.setDuration(400);
                                statisticsAnimation.setFillAfter(false);
                                statisticsAnimation.setRepeatMode(Animation.REVERSE);
                                statisticsAnimation.setRepeatCount(Animation.INFINITE);
                                statisticsAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                                findViewById(R.id.levelCompleted_statisticsButton).startAnimation(statisticsAnimation);
                                
                            }
                        });
                    }
                    
                    public void onAnimationRepeat(Animation animation) {}
                    
                });
                
                findViewById(R.id.levelCompleted_levelImageContainer).startAnimation(levelScaleAnimation);
                
            }
        });
    }
    
    
    private void closeActivity() {
        finish();
        // Must follow finish(); the same animation resource is used for both the entering and the
        // exiting window.
        overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
        
    }
    
    
    /**
     * Opens the shared share menu with the four reward flags in the order facebook, twitter,
     * instagram, sms, and dispatches each choice to the matching share method. Closing the menu
     * does nothing.
     */
    private void shareLevelCompleted() {
        
        WordsInAPic2 wapApplication = (WordsInAPic2)getApplicationContext();
        
        WordsInAPic2.showShareOptions(this,
                                      wapApplication.GetShareForBoostersAvaliable("FACEBOOK"),
                                      wapApplication.GetShareForBoostersAvaliable("TWITTER"),
                                      wapApplication.GetShareForBoostersAvaliable("INSTAGRAM"),
                                      wapApplication.GetShareForBoostersAvaliable("SMS"),
                                      new WordsInAPic2.ShareOptionsCallback()
        {
            
            public void facebookClicked() {
                shareFacebook();
            }
            
            
            public void twitterClicked() {
                shareTwitter();
            }
            
            public void smsClicked() {
                // The screenshot is captured before the share app opens, while this screen is
                // still on top.
                screenshot = WordsInAPic2.TakeScreenShot(LevelCompletedActivity.this, false);
                shareSMS();
            }
            
            public void instagramClicked() {
                screenshot = WordsInAPic2.TakeScreenShot(LevelCompletedActivity.this, true);
                shareInstagram();
            }
            
            public void closeButtonClicked() {}
            
        });
    }
    
    
    private void shareSMS() {
        // The share image is built from the downloaded bitmap, so it depends on loadImage having
        // finished.
        Uri screenshotUri = ((WordsInAPic2)this.getApplicationContext()).GetShareImage(this.image, myClues, myMoves, isDailyLevel);
        
        // From KitKat on, the system has a default SMS app, so the share goes through ACTION_SEND
        // with an attached image. The text goes in both EXTRA_TEXT and "sms_body" because
        // messaging apps read either one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_TEXT, isDailyLevel?getResources().getString(R.string.DAILY_LEVEL_SHARE_TEXT):getResources().getString(R.string.LEVEL_STATISTICS_SHARE_SMS_TEXT));
            sendIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            sendIntent.putExtra("sms_body", isDailyLevel?getResources().getString(R.string.DAILY_LEVEL_SHARE_TEXT):getResources().getString(R.string.LEVEL_STATISTICS_SHARE_SMS_TEXT));
            
            if (defaultSmsPackageName != null)//Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
                sendIntent.setPackage(defaultSmsPackageName);
            
            startActivity(sendIntent);
            
        } else{ //For early versions
            
            // Before KitKat there is no default-SMS query, so an "sms:" view intent opens any
            // messaging app with the body prefilled.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", isDailyLevel?getResources().getString(R.string.DAILY_LEVEL_SHARE_TEXT):getResources().getString(R.string.LEVEL_STATISTICS_SHARE_SMS_TEXT));
            sendIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            startActivity(sendIntent);
            
        }
        
        // The reward request runs as soon as the SMS app is launched, whether or not a message is
        // actually sent.
        getInviteBoosters("SMS");
        
    }
    
    
    private void shareTwitter( ) {
        Uri screenshotUri = ((WordsInAPic2)this.getApplicationContext()).GetShareImage(this.image, myClues, myMoves, isDailyLevel);
        
        try
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            // Daily shares add a hashtag, while normal shares add the game's web link.
            shareIntent.putExtra(Intent.EXTRA_TEXT, isDailyLevel?getResources().getString(R.string.DAILY_LEVEL_SHARE_TEXT) + " #wiap2":getResources().getString(R.string.LEVEL_STATISTICS_SHARE_TWITTER_TEXT) + " https://words-game.example");
            shareIntent.setPackage("com.twitter.android");
            // startActivity throws when no activity matches the Twitter package, for example when
            // the app isn't installed, and control moves to the catch block.
            startActivity(shareIntent);
            
        }
        catch(Exception e)
        {
            // Fallback opens the web compose page in a browser; an ACTION_VIEW intent with this
            // URL carries the extra text, but the web page may not read it.
            Intent i = new Intent();
            i.putExtra(Intent.EXTRA_TEXT, isDailyLevel?getResources().getString(R.string.DAILY_LEVEL_SHARE_TEXT) + " #wiap2":getResources().getString(R.string.LEVEL_STATISTICS_SHARE_TWITTER_TEXT) + " https://words-game.example");
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://mobile.twitter.com/compose/tweet"));
            startActivity(i);
            
        }
        
        // Reached on both paths, so the reward is requested whether the app or the web page was
        // used.
        getInviteBoosters("TWITTER");
        
    }
    
    
    private void shareFacebook() {
        
        // A current access token means the user is already logged in, so the dialog can open at
        // once. Otherwise the application's login flow runs first, and a failed or cancelled login
        // ends the share silently.
        if (AccessToken.getCurrentAccessToken() != null) {
            // logged in
            doShareFacebook();
            
        }else{
            // not logged in
            ((WordsInAPic2)this.getApplicationContext()).loginFacebook(this, new WordsInAPic2.FacebookConnectCallback() {
                public void loginCompleted(boolean connected) {
                    if (connected) {
                        // The login callback may arrive off the UI thread, so the dialog is opened
                        // through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                doShareFacebook();
                            }
                        });
                    }
                }
            });
        }
    }
    
    
    /**
     * Builds an Open Graph "complete" action whose level property is a server page URL. The level
     * is identified by a JSON object, for example {"id":"42","locale_id":...} for level 42,
     * encoded with Base64 into the "l" query parameter, plus "dl=1" for daily levels.
     */
    private void doShareFacebook() {
        
        JSONObject object;
        
        try{
            
            object = new JSONObject();
     
            // The id is concatenated into a string, so the JSON holds "42" rather than the number
            // 42.
            object.put("id", "" + levelId);
            object.put("locale_id", getString(R.string.LOCALE_ID));
            
        }catch(Exception e){
            // A JSON failure ends the share before any dialog opens, and no reward is requested.
            return;
        }
        
        String getParam = object.toString();
        // getBytes uses the platform's default charset; Base64 turns the JSON into a string of URL
        // query characters.
        String base64Data = Base64.encode(getParam.getBytes());
        
        String objectUrl = "https://words-game.example/fb-objects/level.php?l=" + base64Data;
        if (isDailyLevel) {
            objectUrl += "&dl=1";
        }
        
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
        .setActionType("wordsinapic-two:complete")
        .putString("level", objectUrl)
        .build();
        
        
        // Create the content
        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
        .setPreviewPropertyName("level")
        .setAction(action)
        .build();
        
        // A fresh CallbackManager per dialog; onActivityResult hands it the dialog's result while
        // the field is non-null.
        callbackManager = CallbackManager.Factory.create();
        
        ShareDialog shareDialog = new ShareDialog(this);
        
        shareDialog.registerCallback(
                                     callbackManager,
                                     new FacebookCallback<Sharer.Result>() {
                                         @Override
                                         public void onSuccess(Sharer.Result result) {
                                             // Both success and cancel request the Facebook
                                             // reward, while an error does not. All three clear
                                             // the field, so later results go to the application's
                                             // manager again.
                                             getInviteBoosters("FACEBOOK");
                                             callbackManager = null;
                                         }
                                         
                                         @Override
                                         public void onCancel() {
                                             getInviteBoosters("FACEBOOK");
                                             callbackManager = null;
                                         }
                                         
                                         @Override
                                         public void onError(FacebookException error) {
                                             callbackManager = null;
                                         }
                                     });
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }
    
    
    private void shareInstagram() {

        // The app is checked first because an explicit package with no installed app would make
        // startActivity throw. If it is missing, nothing happens and no reward is requested.
        if (instagramInstalled()) {
        
            Uri screenshotUri = ((WordsInAPic2)this.getApplicationContext()).GetShareImage(this.image, myClues, myMoves, isDailyLevel);
        
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // A wildcard image type is used here, unlike the "image/png" used for SMS and Twitter.
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.LEVEL_STATISTICS_SHARE_INSTAGRAM_TEXT));
            shareIntent.setPackage("com.instagram.android");
            startActivity(shareIntent);
            
            getInviteBoosters("INSTAGRAM");
            
        }
    }
    
    
    private boolean instagramInstalled() {
        boolean app_installed = false;
        
        try{
            // getApplicationInfo throws NameNotFoundException when no package by that name is
            // installed; the result itself is not used.
            getPackageManager().getApplicationInfo("com.instagram.android", 0);
            app_installed = true;
        }catch (PackageManager.NameNotFoundException e){
            app_installed = false;
        }
        
        return app_installed;
    }
    
    
    /**
     * Results go to the share dialog's manager while one is open; otherwise they go to the
     * application's manager, which handles results such as the Facebook login started from
     * shareFacebook.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }else{
            ((WordsInAPic2)this.getApplicationContext()).getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }
    
    
    /**
     * Must be called on the UI thread, since it looks up the ImageView before starting the worker.
     * The download runs off the UI thread, then the bitmap is shown and renderNewLevel starts,
     * even when the download returned null.
     */
    private void loadImage(final String imageUrl) {
        
        final ImageView imageView = (ImageView)findViewById(R.id.levelCompleted_imageView);
        
        new Thread(new Runnable() {
            public void run()
            {
                // Writes the shared field that the share methods later read; this is the only
                // place it is set.
                image = getBitmapFromUrl(imageUrl);
                
                runOnUiThread(new Runnable() {
                    public void run() {
                        imageView.setImageBitmap(image);
                        renderNewLevel();
                    }
                });
            }
        }).start();
        
    }
    
    
    /**
     * Downloads the image twice over separate connections, each with 60-second connect and read
     * timeouts. The first pass decodes only the bounds, which fills o's size fields without making
     * a bitmap. The second decodes the full bitmap with inSampleSize equal to scale, and 1 means
     * full resolution.
     */
    private Bitmap getBitmapFromUrl(String url) {
        Bitmap bitmap = null;
        
        int scale = 1;
        InputStream is;
        
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // inInputShareable and inPurgeable are old decoding hints that newer Android versions
            // ignore.
            o.inInputShareable   = true;
            is = (InputStream) conn.getContent();
            BitmapFactory.decodeStream(is, null, o);
            is.close();
            
            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize        = scale;
            o2.inInputShareable    = true;
            o2.inPurgeable         = true;

            conn = new URL(url).openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            is = (InputStream) conn.getContent();
            bitmap = BitmapFactory.decodeStream(is, null, o2);
            is.close();
            
        }
        catch(OutOfMemoryError e)
        {
        }
        catch (Exception e)
        {
        }
        
        // Returns null when any step throws, including running out of memory while decoding, so
        // callers receive null rather than an exception.
        return bitmap;
    }
    
    
    /**
     * Rebuilds the three word rows from the "word1" to "word3" extras, clearing old views and
     * lists first so a repeat call does not duplicate letters. Each letter starts invisible, and
     * its own thread waits for a scheduled delay and then pops it in on the UI thread.
     */
    private void loadWords() {
        word1Letters.clear();
        word2Letters.clear();
        word3Letters.clear();
        
        word1 = getIntent().getExtras().getString("word1");
        word2 = getIntent().getExtras().getString("word2");
        word3 = getIntent().getExtras().getString("word3");
        
        // put 3 words
        RelativeLayout levelCompleted_wordsContainer = (RelativeLayout)findViewById(R.id.levelCompleted_wordsContainer);
        
        levelCompleted_wordsContainer.removeAllViews();
        
        LinearLayout currentWord;
        // Each word adds 500 ms to the running delay before its first letter, and each letter adds
        // 60 ms after itself. For example, with "CAT" then "DOG", the letters start at 500, 560,
        // 620, then 1180, 1240, 1300 ms.
        int rows = 0, delay = 0, delayStep = 60;
        
        for(int i = 0; i < 3; i++) {
            delay += 500;
            
            String word = "";
            
            ArrayList<LetterTarget> letterArray = null;
            
            switch(i) {
                case 0: letterArray = word1Letters; word = word1; break;
                case 1: letterArray = word2Letters; word = word2; break;
                case 2: letterArray = word3Letters; word = word3; break;
            }
            
            currentWord = new LinearLayout(this);
            // Ids 2000, 2001 and 2002 let each row anchor below the row before it through the
            // BELOW rule.
            currentWord.setId(i+2000);
            currentWord.setOrientation(LinearLayout.HORIZONTAL);
            levelCompleted_wordsContainer.addView(currentWord);
            
            rows++;
            
            // The layout params exist only after addView, which creates RelativeLayout params for
            // the child; that is why the view is added before the cast.
            RelativeLayout.LayoutParams currentWordLP = (RelativeLayout.LayoutParams)currentWord.getLayoutParams();
            if(rows > 0) {
                currentWordLP.addRule(RelativeLayout.BELOW, (i+2000)-1);    // set rules to show them below each other
            }
            
            currentWordLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            currentWordLP.setMargins(0, 0, 0, 8);
            currentWord.setLayoutParams(currentWordLP);
            
            // The word is upper-cased before splitting, so each LetterTarget shows a capital
            // letter.
            for(char c : word.toUpperCase().toCharArray()) {
                final LetterTarget letter = createWordLetter(c);
                letterArray.add(letter);
                // Alpha 0 hides the letter while it still takes up its space in the row, so the
                // row is centred on its full width before any letter appears.
                letter.setAlpha(0.0f);
                currentWord.addView(letter);
                LinearLayout.LayoutParams letterLP = (LinearLayout.LayoutParams)letter.getLayoutParams();
                letterLP.rightMargin = 1;
                letter.setLayoutParams(letterLP);
                
                // The delay is copied into a final local because the runnable captures it, and the
                // loop keeps changing delay.
                final int threadDelay = delay;
                new Thread(new Runnable() {
                    public void run()
                    {
                        try {
                            // Each letter gets its own sleeping thread rather than a handler post;
                            // an interruption just shows the letter early.
                            Thread.sleep(threadDelay);
                        }catch(InterruptedException ex){}
                        
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ScaleAnimation levelScaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                                                                                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                
                                levelScaleAnimation.setDuration(200);
                                levelScaleAnimation.setFillAfter(false );
                                levelScaleAnimation.setInterpolator(new AccelerateInterpolator());
                                // Alpha is restored in the same step as the 200 ms scale-in, so
                                // the letter appears at its start size of zero and grows.
                                letter.setAlpha(1.0f);
                                letter.startAnimation(levelScaleAnimation);
                                
                            }
                        });
                        
                        try {
                            // The star burst follows about 100 ms after the letter starts growing.
                            Thread.sleep(100);
                        }catch(InterruptedException ex){}
                        
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int numParticles = 10;
                                // Emits a single burst of 10 star particles from the letter's
                                // position, each living 500 ms. The particles accelerate toward 90
                                // degrees (downward) and grow from 20% to full size over 2
                                // seconds.
                                new ParticleSystem(LevelCompletedActivity.this, numParticles, R.drawable.star, 500)
                    .setSpeedRange(0.1f, 0.2f)
                    .setRotationSpeedRange(0, 150)
                    .setAcceleration(0.0006f, 90)
                    .addModifier(new ScaleModifier(0.2f, 1f, 0, 2000))
                    .oneShot(letter, numParticles);
                            }
                        });
                    }
                }).start();
                delay += delayStep;
            }
        }
    }
    
    
    private LetterTarget createWordLetter(char c) {
        
        LetterTarget myLetter = null;
        
        try{
            
            // If creating or revealing the letter throws, the activity is asked to finish and null
            // is returned.
            myLetter = new LetterTarget(this, null, null, false);
            myLetter.setLetter(c);
            myLetter.reveal();
            
        }catch(Exception e){
            finish();
            myLetter = null;
        }

        return myLetter;
    }
    
    
    /**
     * Asks the server for a share reward, but only while the application still marks this share
     * type as unclaimed. On a reply without an "error" key, it marks the type as shared and shows
     * the booster count.
     */
    private void getInviteBoosters(final String type) {
        
        WordsInAPic2 wordsInAPic2Application = (WordsInAPic2) this.getApplicationContext();
        
        if (wordsInAPic2Application.GetShareForBoostersAvaliable(type)) {
            
            Dictionary<String, String> args = new Hashtable<>();
            args.put("t", type);
            
            // The type is sent as the "t" form field, using the same keys "FACEBOOK", "TWITTER",
            // "SMS" and "INSTAGRAM" as the availability check.
            WordsInAPic2.doPostRequestToEndpoint("get-invite-clues.php", args, new WordsInAPic2.PostRequestCallback() {
                public void requestCompleted(String results)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(results);
                        // Any reply without an "error" key counts as a grant; optInt returns 0
                        // when "boosters" is missing or not a number.
                        if (!jsonObject.has("error")) {
                            
                            final int boosters = jsonObject.optInt("boosters");
                            
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    
                                    WordsInAPic2 wordsInAPic2Application = (WordsInAPic2) 
                                        getApplicationContext(); 
                                    // Set only after a successful reply, so a failed request
                                    // leaves the reward available for a later share.
                                    wordsInAPic2Application.SetSharedForBoosters(type);
                                    
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LevelCompletedActivity.this);
                                    // The dialog cannot be cancelled by back or outside taps; OK
                                    // only dismisses it. The message formats the booster count
                                    // into the resource string.
                                    builder.setTitle(R.string.STORE_CLUES_RECEIVED_TITLE)
                                        .setMessage(getString(R.string.STORE_CLUES_RECEIVED_TEXT, boosters))
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {}
                                        });
                                    
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    
                                }
                            });
                            
                        }
                    }catch(Exception e) {}
                }
            });
        }
    }
}
