/*
 * Fetches the player's rewards from the server, lays them out two per shelf, and lets the player
 * share a received reward. Each onResume calls loadData, which posts to get-rewards.php, parses
 * the JSON reply into the rewards field on the callback's thread, and posts renderRewards to the
 * UI thread. Tapping a received reward asks for Facebook login; once connected, loadImage
 * downloads the picture on a background thread, stores the share image on the reward, and opens
 * the share options on the UI thread. The share methods take no arguments and read the shareReward
 * field, so shareReward must be set before any of them runs.
 */
package com.zallavio.wiap2.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.SquareImage;
import com.zallavio.wiap2.models.Reward;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardsActivity extends BaseActivity {
    //region Protected methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewards_view);

        WordsInAPic2 wiap2 = ((WordsInAPic2) getApplicationContext());
        wiap2.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.REWARDS_TITLE));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with deactivateApp in onPause, so the Facebook SDK's event logging covers only
        // the time this screen is in front.
        AppEventsLogger.activateApp(this);
        ((WordsInAPic2)getApplicationContext()).sendScreen("Rewards");

        // Loading on every resume means that returning from a login or share screen fetches the
        // list again and rebuilds all the shelves.
        loadData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
    }
    //endregion

    //region Private properties
    private ArrayList<Reward> rewards;
    private ImageFetcher mRewardsImageFetcher;
    private Reward shareReward;
    //endregion

    //region load and render data
    private void loadData() {
        // A new list is assigned before each request, and the callback fills whatever list the
        // field holds when the reply arrives; until renderRewards runs, the previous shelves stay
        // on screen.
        rewards = new ArrayList<>();

        WordsInAPic2.doPostRequestToEndpoint(
            "get-rewards.php",
            null,
            new WordsInAPic2.PostRequestCallback() {
                @Override
                public void requestCompleted(String results) {
                    try {
                        JSONObject jsonResults = new JSONObject(results);
                        // A reply that carries an "error" key is ignored and nothing is rendered;
                        // a reply that cannot be parsed goes to the catch below with the same
                        // result.
                        if (!jsonResults.has("error")) {
                            // An earlier request's reply may have filled this list already.
                            rewards.clear();
                            JSONArray data = jsonResults.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject jsonReward = data.getJSONObject(i);
                                Reward r = new Reward();
                                // optLong and optInt give 0 when a key is missing, so a reward
                                // without "received" counts as not received, and only the value 1
                                // marks it received. The getString fields throw instead, which
                                // ends the parse in the catch and leaves the list partly filled
                                // and unrendered.
                                r.Id = jsonReward.optLong("id");
                                r.Name = jsonReward.getString("name");
                                r.ImageUrl = jsonReward.getString("image_url");
                                r.Received = jsonReward.optInt("received") == 1;
                                r.LevelCategoryName = jsonReward.getString("level_category_name");

                                rewards.add(r);
                            }

                            // The callback is not assumed to run on the main thread, so all view
                            // work is posted to it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    renderRewards();
                                }
                            });
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        );
    }

    /**
     * Builds one reward_shelf per pair of rewards. For 5 rewards the loop runs with i = 0, 2 and
     * 4, giving three shelves; the last has only its first slot filled. A received reward shows
     * its category sign and name and hides its placeholder text. Any other reward keeps the
     * placeholder, and its sign and name are made transparent.
     */
    private void renderRewards() {
        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

        final LinearLayout rewardsContainer = (LinearLayout) findViewById(R.id.rewards_itemsContainer);
        // Removes the shelves from any earlier render; without this, each resume would append a
        // second copy of the list.
        rewardsContainer.removeAllViews();
        // A new fetcher sized 300 is taken from the application on every render and used for both
        // slots of every shelf.
        mRewardsImageFetcher = ((WordsInAPic2)getApplicationContext()).getImageFetcher(300);
        for (int i = 0; i < rewards.size(); i +=2) {
            // Because the shelf is inflated with a null parent, the layout_ attributes on its root
            // are ignored, and addView applies default layout parameters.
            View rewardsShelf = getLayoutInflater().inflate(R.layout.reward_shelf, null);
            rewardsContainer.addView(rewardsShelf);

            RelativeLayout item1 = (RelativeLayout) rewardsShelf.findViewById(R.id.reward_shelf_item1);
            RelativeLayout item2 = (RelativeLayout) rewardsShelf.findViewById(R.id.reward_shelf_item2);

            final RelativeLayout item1CategoryName = (RelativeLayout) rewardsShelf.findViewById(R.id.reward_shelf_item1_signContainer);
            final TextView item1CategoryNameTextView = (TextView) rewardsShelf.findViewById(R.id.reward_shelf_item1_sign);
            final TextView item1RewardNameTextView = (TextView) rewardsShelf.findViewById(R.id.reward_shelf_item1_tag);
            item1CategoryNameTextView.setTypeface(titanOne);
            item1RewardNameTextView.setTypeface(titanOne);
            final SquareImage item1Image = (SquareImage) rewardsShelf.findViewById(R.id.reward_shelf_item1_image);
            final SquareImage item2Image = (SquareImage) rewardsShelf.findViewById(R.id.reward_shelf_item2_image);

            final TextView item1ImageHidden = (TextView) rewardsShelf.findViewById(R.id.reward_shelf_item1_image_hidden);
            item1ImageHidden.setTypeface(titanOne);
            final TextView item2ImageHidden = (TextView) rewardsShelf.findViewById(R.id.reward_shelf_item2_image_hidden);
            item2ImageHidden.setTypeface(titanOne);

            final RelativeLayout item2CategoryName = (RelativeLayout) rewardsShelf.findViewById(R.id.reward_shelf_item2_signContainer);
            final TextView item2CategoryNameTextView = (TextView) rewardsShelf.findViewById(R.id.reward_shelf_item2_sign);
            final TextView item2RewardNameTextView = (TextView) rewardsShelf.findViewById(R.id.reward_shelf_item2_tag);
            item2CategoryNameTextView.setTypeface(titanOne);
            item2RewardNameTextView.setTypeface(titanOne);

            final Reward reward1 = rewards.get(i);
            item1.setAlpha(1.0f);
            mRewardsImageFetcher.loadImage(reward1.ImageUrl, item1Image);
            if (reward1.Received) {
                if (reward1.LevelCategoryName != null)
                    item1CategoryNameTextView.setText(reward1.LevelCategoryName);
                if (reward1.Name != null)
                    item1RewardNameTextView.setText(reward1.Name);
                item1ImageHidden.setVisibility(View.GONE);

                // Only received rewards get a click listener. A tap plays the click sound and
                // starts Facebook login, and the share flow for this reward starts only when login
                // reports connected.
                item1.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        ((WordsInAPic2) getApplicationContext()).playButtonClick();
                        ((WordsInAPic2) getApplicationContext()).loginFacebook(
                            RewardsActivity.this,
                            new WordsInAPic2.FacebookConnectCallback() {
                                @Override
                                public void loginCompleted(boolean connected) {
                                    if (connected)
                                        loadImage(reward1);
                                }
                            }
                        );
                        }
                    }
                );
            } else {
                // An alpha of 0 keeps the sign and tag in the layout, so the slot keeps its size;
                // GONE would let the shelf collapse.
                item1CategoryName.setAlpha(0.0f);
                item1RewardNameTextView.setAlpha(0.0f);
            }

            // The index of the second slot. When the count is odd, it equals rewards.size() on the
            // last shelf, and the else branch empties that slot.
            int rewardIndex = i + 1;
            if (rewardIndex < rewards.size()) {
                final Reward reward2 = rewards.get(i + 1);
                item2.setAlpha(1.0f);
                mRewardsImageFetcher.loadImage(reward2.ImageUrl, item2Image);
                if (reward2.Received) {
                    if (reward2.LevelCategoryName != null)
                        item2CategoryNameTextView.setText(reward2.LevelCategoryName);
                    if (reward2.Name != null)
                        item2RewardNameTextView.setText(reward2.Name);
                    item2ImageHidden.setVisibility(View.GONE);


                    item2.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            ((WordsInAPic2) getApplicationContext()).playButtonClick();
                            ((WordsInAPic2) getApplicationContext()).loginFacebook(
                                RewardsActivity.this,
                                new WordsInAPic2.FacebookConnectCallback() {
                                    @Override
                                    public void loginCompleted(boolean connected) {
                                        if (connected)
                                            loadImage(reward2);
                                    }
                                }
                            );
                            }
                        }
                    );
                } else {
                    item2CategoryName.setAlpha(0.0f);
                    item2RewardNameTextView.setAlpha(0.0f);
                }
            } else {
                // With no second reward, the image and placeholder are removed, and the sign and
                // tag are made transparent, so the slot shows nothing.
                item2Image.setVisibility(View.GONE);
                item2ImageHidden.setVisibility(View.GONE);

                item2CategoryName.setAlpha(0.0f);
                item2RewardNameTextView.setAlpha(0.0f);
            }

        }
    }
    //endregion

    //region Share
    private void loadImage(final Reward r) {

        // The download runs on a new thread because Android does not allow network access on the
        // main thread. shareReward is then posted back to the UI thread because it shows a dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getBitmapFromUrl returns null on any failure, and that value is passed to
                // GetShareImage unchanged.
                Bitmap image = getBitmapFromUrl(r.ImageUrl);
                r.ShareImageUri = ((WordsInAPic2)getApplicationContext()).GetShareImage(image);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareReward(r);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the URL twice. The first pass sets inJustDecodeBounds, so decodeStream reads only the
     * image header into options and allocates no pixels. The second pass decodes the full bitmap.
     * Any exception or OutOfMemoryError leaves bitmap null, and null is returned.
     */
    private Bitmap getBitmapFromUrl(String url) {
        Bitmap bitmap = null;

        try {
            // decode image size
            URLConnection conn = new URL(url).openConnection();
            // Both the connect and read timeouts are 60000 ms, one minute each, so a stalled
            // server can hold the background thread for up to a minute per phase.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inInputShareable = true;
            InputStream is = (InputStream) conn.getContent();
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            int scale = 1;

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // With inSampleSize at 1 the image is decoded at full size; a value of 2 would halve
            // both width and height.
            o2.inSampleSize = scale;
            o2.inInputShareable = true;
            o2.inPurgeable = true;

            // A second connection is opened because the first stream has been read and closed.
            conn = new URL(url).openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            is = (InputStream) conn.getContent();
            bitmap = BitmapFactory.decodeStream(is, null, o2);
            is.close();
        } catch (OutOfMemoryError ex) {
        } catch (Exception e) {
        }

        return bitmap;
    }

    /**
     * The reward is kept in a field because the share methods called from the options dialog take
     * no parameters. The close button does nothing, so the dialog simply dismisses.
     */
    private void shareReward(Reward r) {
        shareReward = r;

        WordsInAPic2.showShareOptions(
            this,
            new WordsInAPic2.ShareOptionsCallback() {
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
            }
        );
    }

    private void shareSMS() {
        // From KitKat (API 19) on, an ACTION_SEND intent carries the PNG plus the text twice, as
        // EXTRA_TEXT and as sms_body, since apps read either one. It is aimed at the default SMS
        // app when there is one. Older versions open an sms: URI with ACTION_VIEW instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.REWARDS_SHARE_SMS_TEXT, shareReward.Name));
            sendIntent.putExtra(Intent.EXTRA_STREAM, shareReward.ShareImageUri);
            sendIntent.putExtra("sms_body", getResources().getString(R.string.REWARDS_SHARE_SMS_TEXT, shareReward.Name));
            if (defaultSmsPackageName != null) {    // Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
                sendIntent.setPackage(defaultSmsPackageName);
            }
            startActivity(sendIntent);
        } else {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", getResources().getString(R.string.REWARDS_SHARE_SMS_TEXT, shareReward.Name));
            sendIntent.putExtra(Intent.EXTRA_STREAM, shareReward.ShareImageUri);
            startActivity(sendIntent);
        }

    }

    /**
     * If no app with the package set below is installed, startActivity throws
     * ActivityNotFoundException. The catch then opens the web compose page with ACTION_VIEW and
     * attaches the text as an extra.
     */
    private void shareTwitter() {
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareReward.ShareImageUri);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.REWARDS_SHARE_TWITTER_TEXT, shareReward.Name));
            shareIntent.setPackage("com.twitter.android");
            startActivity(shareIntent);
        } catch (Exception ex) {
            Intent i = new Intent();
            i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.REWARDS_SHARE_TWITTER_TEXT, shareReward.Name));
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://mobile.twitter.com/compose/tweet"));
            startActivity(i);
        }
    }

    /**
     * The image and caption go only to the package set below. There is no fallback here, unlike in
     * shareTwitter.
     */
    private void shareInstagram() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareReward.ShareImageUri);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.REWARDS_SHARE_INSTAGRAM_TEXT, shareReward.Name));
        shareIntent.setPackage("com.instagram.android");
        startActivity(shareIntent);
    }

    private void shareFacebook() {
        // When a Facebook access token already exists, the share dialog opens at once without
        // another login.
        if (AccessToken.getCurrentAccessToken() != null) {
            doShareFacebook();
            return;
        }

        WordsInAPic2 wiap2 = (WordsInAPic2) getApplicationContext();
        wiap2.loginFacebook(
                this,
                new WordsInAPic2.FacebookConnectCallback() {
                    @Override
                    public void loginCompleted(boolean connected) {
                        // The login callback is not assumed to run on the main thread, so the
                        // dialog is posted there. A failed login shares nothing.
                        if (connected)
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            doShareFacebook();
                                        }
                                    }
                            );
                    }
                }
        );
    }

    private void doShareFacebook() {
        // The link identifies the reward by Id and the app's locale string. For example, Id 42
        // gives "?r=42&l=" followed by the LOCALE_ID value.
        String url = "https://rewards-host.example/fb-objects/reward.php?r="
                + shareReward.Id
                +"&l="
                + getString(R.string.LOCALE_ID);

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setContentTitle(shareReward.Name)
                .build();

        // Shares only the link and title. The ShareImageUri prepared in loadImage is not used on
        // this path.
        ShareDialog.show(RewardsActivity.this, content);
    }
    //endregion
}
