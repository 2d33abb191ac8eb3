/*
 * Shows a celebration screen for a friend identified by the launch extras, loads that friend's
 * profile picture, and lets the player share a generated image. On the first resume it loads the
 * picture and runs a chain of animations, each stage started from the previous stage's end
 * listener. The share button starts a worker thread that downloads the picture again and asks the
 * application object to build a share image. The thread stores the image's Uri in shareImageUri,
 * then switches to the UI thread to show the share options. Each share method sends shareImageUri
 * and firstname to one target, so it is only meaningful after that thread has finished.
 */
package com.zallavio.wiap2.activities;

import android.content.Intent;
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.loopj.android.image.ImageFetcher;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.ButtonPressTouchListener;
import com.zallavio.wiap2.controls.SquareImage;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PassedFriendActivity extends BaseActivity {

    /**
     * Inserted into the Graph picture URL, both for the on-screen image and for the share
     * download.
     */
    private String facebookId;
    private String username;
    private String firstname;
    private int completes;

    /**
     * Guards onResume so image loading and the whole animation sequence run once per activity
     * instance, not on every return to the foreground.
     */
    private boolean initialized = false;

    private ImageFetcher mImageFetcher;
    private Bitmap passedUserImage;
    /**
     * Written on the share worker thread and read by every share method on the UI thread; it stays
     * null until the first share preparation completes.
     */
    private Uri shareImageUri;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passed_friend_view);

        Bundle bundle = getIntent().getExtras();
        // finish() does not return, so a missing extra only schedules closing. The remaining
        // checks and setup still run, and that field keeps its default (null or 0).
        if (bundle.containsKey("facebook_id")) {
            facebookId = bundle.getString("facebook_id");
        } else {
            finish();
        }
        if (bundle.containsKey("username")) {
            username = bundle.getString("username");
        } else {
            finish();
        }
        if (bundle.containsKey("firstname")) {
            firstname = bundle.getString("firstname");
        } else {
            finish();
        }
        if (bundle.containsKey("completes")) {
            completes = bundle.getInt("completes");
        } else {
            finish();
        }

        // One font loaded from assets is reused for the title, its shadow, the body text and the
        // share button.
        Typeface myTypeFace = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        ((TextView)findViewById(R.id.passedFriend_title)).setTypeface(myTypeFace);
        ((TextView)findViewById(R.id.passedFriend_titleShadow)).setTypeface(myTypeFace);
        ((TextView)findViewById(R.id.passedFriend_text)).setTypeface(myTypeFace);

        // Vertical gradient from y=0 to y=100 pixels in the title's text coordinates. CLAMP keeps
        // the end colour for glyphs drawn below 100px, and only the title gets it, not its shadow.
        Shader textShader = new LinearGradient(0, 0, 0, 100,
                                                new int[] { 0xFFFCD995, 0xFFFFA451},
                                                new float[] { 0, 1 }, Shader.TileMode.CLAMP);
        ((TextView)findViewById(R.id.passedFriend_title)).getPaint().setShader(textShader);

        ((Button)findViewById(R.id.passedFriend_shareButton)).setTypeface(myTypeFace);

        // button handlers
        findViewById(R.id.passedFriend_closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // The press effect comes from ButtonPressTouchListener, while the click listener starts
        // the share flow.
        findViewById(R.id.passedFriend_shareButton).setOnTouchListener(new ButtonPressTouchListener());
        findViewById(R.id.passedFriend_shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePassedUser();
            }
        });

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
        // Paired with activateApp in onResume so Facebook app events see this screen's foreground
        // time.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        ((WordsInAPic2)getApplicationContext()).sendScreen("Passed friend");

        if(!initialized) {
            // Image loading uses the application's shared fetcher instead of a local one.
            mImageFetcher = ((WordsInAPic2)getApplicationContext()).getImageFetcher(400);
            // Loads the 300x300 profile picture over http asynchronously into the SquareImage; the
            // share flow downloads the same picture separately over https.
            mImageFetcher.loadImage("http://graph.facebook.com/v2.0/"+this.facebookId+"/picture?width=300&height=300", (SquareImage) findViewById(R.id.passedFriend_profileImage));

            // Set before rendering so a resume during the animations cannot start a second
            // sequence.
            initialized = true;

            renderPassedFriend();
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * overridePendingTransition is called after finish() so the given animation applies to this
     * screen's closing transition, for both the close button and back.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
    }

    /**
     * Fills the texts, then chains the stages. Title 500ms; on its end the level image 600ms plus
     * sparkles after 500ms; on the level image's end the text 700ms and buttons 1500ms together.
     * From the start, sparkles fire near 1000ms, text ends near 1800ms and buttons settle near
     * 2600ms.
     */
    private void renderPassedFriend() {
        // set content
        ((TextView)findViewById(R.id.passedFriend_title)).setText(R.string.PASSED_FRIEND_TITLE);
        ((TextView)findViewById(R.id.passedFriend_titleShadow)).setText(R.string.PASSED_FRIEND_TITLE);
        ((TextView)findViewById(R.id.passedFriend_text)).setText(getString(R.string.PASSED_FRIEND_TEXT, this.firstname));

        // play reward sound
        ((WordsInAPic2) getApplicationContext()).playRewardSound();

        // PART 1: title scale animation
        findViewById(R.id.passedFriend_titleContainer).setVisibility(View.VISIBLE);
        // Scales from 0 to full size about the view's own centre (pivot 0.5, 0.5 relative to
        // self); with fillAfter false the view falls back to its laid-out full size.
        ScaleAnimation aScale1 = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        aScale1.setDuration(500);
        aScale1.setFillAfter(false);
        aScale1.setAnimationListener(new ScaleAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // PART 2: bouncy levelimage
                        findViewById(R.id.passedFriend_levelImageContainer).setVisibility(View.VISIBLE);
                        // Same centred 0-to-1 scale as the title but longer and accelerating, so
                        // the image grows slowly at first and snaps to full size.
                        ScaleAnimation aScale = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        aScale.setDuration(600);
                        aScale.setFillAfter(false);
                        aScale.setInterpolator(new AccelerateInterpolator());
                        aScale.setAnimationListener(new ScaleAnimation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // PART 3: scale text
                                        ScaleAnimation aScale = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                                        aScale.setDuration(700);
                                        aScale.setFillAfter(false);
                                        aScale.setInterpolator(new AccelerateInterpolator());
                                        findViewById(R.id.passedFriend_text).setVisibility(View.VISIBLE);
                                        findViewById(R.id.passedFriend_text).startAnimation(aScale);

                                        // PART4: buttons slideIn
                                        TranslateAnimation aTrans2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                                        aTrans2.setDuration(1500);
                                        aTrans2.setFillAfter(true);
                                        aTrans2.setInterpolator(new DecelerateInterpolator());

                                        findViewById(R.id.passedFriend_buttonsContainer).setVisibility(View.VISIBLE);
                                        findViewById(R.id.passedFriend_buttonsContainer).startAnimation(aTrans2);


                                    }
                                });
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        findViewById(R.id.passedFriend_levelImageContainer).startAnimation(aScale);

                        // A separate thread only provides the 500ms delay so sparkles start
                        // partway through the level image's scale. An interrupt skips the rest of
                        // the wait, and the particles are still created on the UI thread.
                        Thread SparkleThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Emits 60 star particles at once from the level image
                                        // container, each living 2000ms. Each one scales from 0.2
                                        // to 1 over that whole life and is accelerated by 0.0006
                                        // at angle 90.
                                        int numParticles = 60;
                                        // winstars
                                        new ParticleSystem(PassedFriendActivity.this, numParticles, R.drawable.star, 2000)
                                                .setSpeedRange(0.1f, 0.2f)
                                                .setRotationSpeedRange(0, 150)
                                                .setAcceleration(0.0006f, 90)
                                                .addModifier(new ScaleModifier(0.2f, 1f, 0, 2000))
                                                .oneShot(findViewById(R.id.passedFriend_levelImageContainer), numParticles);
                                    }
                                });
                            }
                        });
                        SparkleThread.start();
                    }
                });
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        findViewById(R.id.passedFriend_titleContainer).startAnimation(aScale1);
    }

    private void sharePassedUser(){
        // Download and image generation run off the UI thread; the share menu is shown only after
        // both finish, and the button takes no second tap until then.
        findViewById(R.id.passedFriend_shareButton).setEnabled(false);
        // The download and image generation both block, so they run here. passedUserImage and
        // shareImageUri are published to the UI thread through runOnUiThread.
        Thread shareImageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // download profile image from facebook
                passedUserImage = getBitmapFromUrl("https://graph.facebook.com/v2.0/"+PassedFriendActivity.this.facebookId+"/picture?width=300&height=300");

                // generate share image
                shareImageUri = ((WordsInAPic2)getApplicationContext()).GetPassedShareImage(passedUserImage, firstname);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-enabled before the options appear, so dismissing the menu lets the
                        // player tap share again and regenerate the image.
                        findViewById(R.id.passedFriend_shareButton).setEnabled(true);
                        doSharePassedUser();
                    }
                });
            }
        });
        shareImageThread.start();
    }

    // download image and convert to bitmap
    private Bitmap getBitmapFromUrl(String imageUrl) {
        // Stays null when the connection, download or decode throws anything, including
        // OutOfMemoryError. Callers get null rather than an exception.
        Bitmap bmp = null;

        try {
            URLConnection conn = new URL(imageUrl).openConnection();
            // Each of the two connections below gets its own 60-second connect and read timeouts.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image bounds and allocates no pixels, but it consumes
            // the stream. A second connection is therefore opened to download the data again for
            // the real decode.
            o.inJustDecodeBounds = true;
            o.inInputShareable = true;
            InputStream is = (InputStream) conn.getContent();
            BitmapFactory.decodeStream(is, null, o);
            is.close();

            // A sample size of 1 decodes at full resolution, which is 300x300 as requested in the
            // URL.
            int inSampleSize = 1;

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = inSampleSize;
            o2.inInputShareable = true;
            o2.inPurgeable = true;

            conn = new URL(imageUrl).openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            is = (InputStream) conn.getContent();
            bmp = BitmapFactory.decodeStream(is, null, o2);
            is.close();

        } catch (OutOfMemoryError e) {}
        catch (Exception e) {}

        return bmp;
    }

    /**
     * Maps each option in the application's share menu to one share method here; closing the menu
     * does nothing.
     */
    private void doSharePassedUser() {
        WordsInAPic2.ShareOptionsCallback shareOptionCallback = new WordsInAPic2.ShareOptionsCallback() {
            @Override
            public void facebookClicked() {
                shareFacebook();
            }

            @Override
            public void instagramClicked() {
                shareInstagram();
            }

            @Override
            public void twitterClicked() {
                shareTwitter();
            }

            @Override
            public void smsClicked() {
                shareSMS();
            }

            @Override
            public void closeButtonClicked() {
            }
        };
        WordsInAPic2.showShareOptions(this, shareOptionCallback);
    }

    private void shareFacebook() {
        // When the Facebook photo dialog cannot be shown, this does nothing. Otherwise it logs in
        // first and only shares when login reports true.
        if(ShareDialog.canShow(SharePhotoContent.class)) {
            WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
            WordsInAPic2.FacebookConnectCallback loginCallback = new WordsInAPic2.FacebookConnectCallback() {
                @Override
                public void loginCompleted(boolean loggedIn) {
                    if(loggedIn) {
                        // Moved onto the UI thread before building the content and showing the
                        // dialog. Any exception there, for example from a null shareImageUri, is
                        // silently ignored.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SharePhoto photo = new SharePhoto.Builder().setImageUrl(shareImageUri).build();
                                    SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                                    ShareDialog.show(PassedFriendActivity.this, content);
                                }
                                catch(Exception eFC) {
                                }

                            }
                        });
                    }
                }
            };


            wiap2.loginFacebook(this, loginCallback);
        }
    }

    private void shareTwitter() {
        try {
            // Targets the Twitter app by package with the PNG stream and text. If startActivity
            // throws, usually because that app is not installed, the catch opens the web compose
            // page instead.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.PASSED_FRIEND_SHARE_TEXT, firstname));
            shareIntent.setPackage("com.twitter.android");
            startActivity(shareIntent);
        }
        catch(Exception eTw) {
            // Twitter app not available, fall back to the mobile web composer
            Intent i = new Intent();
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.PASSED_FRIEND_SHARE_TEXT, firstname));
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://mobile.twitter.com/compose/tweet"));
            startActivity(i);
        }
    }

    private void shareSMS() {
        // Get default sms app on phone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            // Create new intent
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.PASSED_FRIEND_TEXT, firstname));
            sendIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            sendIntent.putExtra("sms_body", getResources().getString(R.string.PASSED_FRIEND_SHARE_TEXT, firstname));

            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            startActivity(sendIntent);
         } else {
            // Before KitKat an sms: view intent opens the messaging app with a PASSED_FRIEND_TEXT
            // body and the image attached as a stream extra.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", getString(R.string.PASSED_FRIEND_TEXT, firstname));
            sendIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            startActivity(sendIntent);
         }
    }

    /**
     * Shares through the Instagram app by package; if it cannot be started, the exception is
     * swallowed and nothing is shown.
     */
    private void shareInstagram() {
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.PASSED_FRIEND_SHARE_TEXT, firstname));
            shareIntent.setPackage("com.instagram.android");
            startActivity(shareIntent);
        }
        catch(Exception eIg) {
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the application's Facebook callback manager so login and share
        // dialogs started from this screen receive their outcome.
        super.onActivityResult(requestCode, resultCode, data);
        ((WordsInAPic2)getApplicationContext()).getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }


}
