/*
 * The application object that screens reach through getApplicationContext(). It sends server
 * requests, keeps the player's local state in the "wiap2" SharedPreferences, plays sounds, and
 * handles Facebook login, ads, language, action bars and share pictures. onCreate must open the
 * preferences and set up the installation first, because the state methods read prefs and every
 * request adds the installation id. A level clock held in memory (clockKey, clockStart) adds
 * elapsed time to the stored totals when another level starts or the level is saved. A one-shot
 * video callback carries a rewarded video's result to the screen that asked for it.
 */
package com.zallavio.wiap2.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.loopj.android.image.ImageFetcher;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.activities.DailyRewardsActivity;
import com.zallavio.wiap2.mediationadapters.SupersonicInterstitialManager;
import com.zallavio.wiap2.mediationadapters.SupersonicOfferwallManager;
import com.zallavio.wiap2.mediationadapters.SupersonicRewardedVideoManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * The application: server requests, the player's local state (one SharedPreferences file), sounds,
 * Facebook login, ads, language, action bars and share pictures.
 */
public class WordsInAPic2 extends Application {

	/** Game server address, ending in "/"; set with the system property wiap2.api_host. */
	public static String API_HOST = System.getProperty("wiap2.api_host", "http://localhost:8080/");
	public static String FLURRY_ID = "FLURRY_API_KEY";
	/**
	 * Read by StoreActivity, which hides the product with this id while SuperPurchaseEnabled is
	 * false, and by storeNoticeActive.
	 */
	public static long SuperPurchaseId;
	public static boolean SuperPurchaseEnabled;

	private static final String SUPERSONIC_APP_KEY = "SUPERSONIC_APP_KEY";
	private static final String ADMOB_INTERSTITIAL_ID = "ADMOB_MEDIATION_ID";
	private static final String APP_LINK_URL = "https://words-game.example/applink";

	/**
	 * 24 hours in milliseconds (86,400,000); the two below are 7 days (604,800,000) and 30 minutes
	 * (1,800,000).
	 */
	private static final long SALE_CAMPAIGN_INTERVAL = 24 * 60 * 60 * 1000L;
	private static final long INVITE_LINK_INTERVAL = 7 * 24 * 60 * 60 * 1000L;
	private static final long VIDEO_ASK_INTERVAL = 30 * 60 * 1000L;

	/**
	 * Static, so InitAds does its work once per process however many activities call it.
	 */
	private static boolean adsInitialized;

	private SharedPreferences prefs;
	private SoundPool soundPool;
	/**
	 * Maps the raw resource id of each clip to the sample id SoundPool returned for it.
	 */
	private HashMap<Integer, Integer> sounds = new HashMap<Integer, Integer>();
	private CallbackManager callbackManager;
	/**
	 * Set by setVideoCallback and cleared by videoCompleted, so at most one result goes to it.
	 */
	private StatisticsVideoCallback videoCallback;

	// The level clock: which level ("level_<id>" / "daily_<id>") is being timed, and since when.
	private String clockKey;
	/**
	 * Time in milliseconds when the running clock started or was last folded into the stored
	 * total.
	 */
	private long clockStart;

	@Override
	public void onCreate() {
		super.onCreate();
		// Opened first, since the locale lookup below and all the player state methods read it.
		prefs = getSharedPreferences("wiap2", Context.MODE_PRIVATE);
		FacebookSdk.sdkInitialize(getApplicationContext());
		// Must come before any request, because both request helpers read the installation id,
		// which exists only after setup.
		ZallavioInstallation.setup(this, API_HOST);

		String locale = prefs.getString("locale", null);
		// The chosen language is applied again at each start, since a resource configuration
		// change does not outlive the process.
		if (locale != null)
			applyLocale(locale);

		loadSounds();
	}

	// ---------------------------------------------------------------- server

	public interface PostRequestCallback {
		public void requestCompleted(String results);
	}

	/**
	 * POSTs params (may be null) and this installation's id to API_HOST + endpoint. The reply body
	 * reaches the callback on the UI thread; a failure arrives as {"error":"..."}.
	 */
	public static void doPostRequestToEndpoint(String endpoint, Dictionary<String, String> params, final PostRequestCallback callback) {
		PostURL url = new PostURL();
		url.Url = API_HOST + endpoint;
		url.Params = new ArrayList<Pair<String, String>>();
		if (params != null) {
			// Dictionary keys come in no fixed order, so the fields are posted in varying order.
			Enumeration<String> keys = params.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				url.Params.add(new Pair<String, String>(key, params.get(key)));
			}
		}
		// Added after the caller's fields, so a caller key of installation_id would be sent twice.
		url.Params.add(new Pair<String, String>("installation_id", ZallavioInstallation.getCurrentInstallation().getInstallationId()));

		new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String url) {
				// The url is dropped; callers get only the body, which HttpPostTask never leaves
				// null.
				callback.requestCompleted(result);
			}
		}).execute(url);
	}

	/**
	 * Reports today's visit; when the server grants the day's reward, the rewards calendar opens.
	 */
	public void logActivity(final Activity activity) {
		doPostRequestToEndpoint("log-activity.php", null, new PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					// No daily_reward object, as on an error reply or a day without a reward,
					// opens nothing.
					JSONObject dailyReward = new JSONObject(results).optJSONObject("daily_reward");
					if (dailyReward != null) {
						HashMap<String, String> rewards = new HashMap<String, String>();
						JSONObject rewardsJson = dailyReward.getJSONObject("rewards");
						Iterator<String> days = rewardsJson.keys();
						while (days.hasNext()) {
							String day = days.next();
							// Copied into a HashMap of day to reward text, which is Serializable
							// and so can travel as an extra.
							rewards.put(day, rewardsJson.getString(day));
						}
						Intent i = new Intent(activity, DailyRewardsActivity.class);
						i.putExtra("daily_rewards", rewards);
						i.putExtra("received_day", dailyReward.getInt("received_day"));
						activity.startActivity(i);
					}
				}
				catch (Exception e) {
				}
			}
		});
	}

	// ---------------------------------------------------------------- action bar

	public View setupActionBar(Activity activity, int layoutRes) {
		// The activity must be an AppCompatActivity with a support action bar, or this throws.
		ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
		View view = LayoutInflater.from(activity).inflate(layoutRes, null);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		// The custom view fills the whole bar, in place of the hidden title.
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	/**
	 * As the 2-argument form, with the title in actionBar_title and a back button that finishes the
	 * activity (hidden when back is false).
	 */
	public View setupActionBar(final Activity activity, int layoutRes, boolean back, String title) {
		View view = setupActionBar(activity, layoutRes);
		TextView titleView = (TextView) view.findViewById(R.id.actionBar_title);
		// A layout without a title or a back button is allowed; the missing view is simply
		// skipped.
		if (titleView != null)
			titleView.setText(title);
		View backButton = view.findViewById(R.id.actionBar_backButton);
		if (backButton != null) {
			backButton.setVisibility(back ? View.VISIBLE : View.GONE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
		return view;
	}

	// ---------------------------------------------------------------- analytics and simple flags

	/** Counts a view of the screen (read back by getActivityViews). */
	public void sendScreen(String screenName) {
		// Keyed by screen name, so the third resume of the store stores views_Store = 3.
		prefs.edit().putInt("views_" + screenName, getActivityViews(screenName) + 1).apply();
	}

	public int getActivityViews(String screenName) {
		return prefs.getInt("views_" + screenName, 0);
	}

	public boolean isTutorialSeen() {
		return prefs.getBoolean("tutorial_seen", false);
	}

	public void setTutorialSeen() {
		prefs.edit().putBoolean("tutorial_seen", true).apply();
	}

	public boolean isPopupSeen(String key) {
		return prefs.getBoolean("popup_seen_" + key, false);
	}

	public void setPopupSeen(String key) {
		prefs.edit().putBoolean("popup_seen_" + key, true).apply();
	}

	public boolean hasSeenDailyLevel(long levelId) {
		return prefs.getBoolean("daily_seen_" + levelId, false);
	}

	public void setSeenDailyLevel(long levelId) {
		prefs.edit().putBoolean("daily_seen_" + levelId, true).apply();
	}

	public void setPurchased(String sku) {
		prefs.edit().putBoolean("purchased_" + sku, true).apply();
	}

	public boolean isPurchased(String sku) {
		return prefs.getBoolean("purchased_" + sku, false);
	}

	public boolean hasAdFree() {
		// The ad-free product is a purchase flag like any other, and loadAd checks it.
		return isPurchased("wiap2_adfree");
	}

	/** The store badge shows while the server runs the super purchase offer. */
	public boolean storeNoticeActive() {
		// Follows the server's flag only; nothing is stored locally.
		return SuperPurchaseEnabled;
	}

	public boolean getBlockHelp() {
		return prefs.getBoolean("block_help", false);
	}

	public void setBlockHelp(boolean block) {
		prefs.edit().putBoolean("block_help", block).apply();
	}

	public boolean hasReceivedReward(long categoryId, long rewardId) {
		// One flag per category and reward pair, for example reward_received_3_12.
		return prefs.getBoolean("reward_received_" + categoryId + "_" + rewardId, false);
	}

	public void setReceivedReward(long categoryId, long rewardId) {
		prefs.edit().putBoolean("reward_received_" + categoryId + "_" + rewardId, true).apply();
	}

	public boolean isCategoryAnimationSeen(long categoryId) {
		return prefs.getBoolean("category_animation_" + categoryId, false);
	}

	public void setCategoryAnimationSeen(long categoryId) {
		prefs.edit().putBoolean("category_animation_" + categoryId, true).apply();
	}

	/** True while sharing on the network (FACEBOOK, TWITTER, SMS, INSTAGRAM) still gives free clues. */
	public boolean GetShareForBoostersAvaliable(String network) {
		// Inverted: no stored flag means the network still gives free clues.
		return !prefs.getBoolean("shared_for_boosters_" + network, false);
	}

	public void SetSharedForBoosters(String network) {
		prefs.edit().putBoolean("shared_for_boosters_" + network, true).apply();
	}

	public boolean DidCheckPassedFriends(long levelId) {
		return prefs.getBoolean("passed_friends_checked_" + levelId, false);
	}

	public void SetCheckPassedFriends(long levelId) {
		prefs.edit().putBoolean("passed_friends_checked_" + levelId, true).apply();
	}

	/** True when the campaign was seen in the last 24 hours; otherwise records it as seen now. */
	public boolean recentlySeenSaleCampaign(String campaignPath) {
		// One key per campaign path, so a new campaign is not held back by one seen earlier.
		return recentlyDone("sale_campaign_seen_" + campaignPath, SALE_CAMPAIGN_INTERVAL);
	}

	/** True at most once a week; each true answer counts as the invite being shown. */
	public boolean ShouldShowInviteLink() {
		// On the first call nothing is stored, so recentlyDone records now and returns false and
		// the invite shows; further calls within 7 days return false.
		return !recentlyDone("invite_link_shown", INVITE_LINK_INTERVAL);
	}

	/** True when the player was asked to watch a video in the last 30 minutes; otherwise records an ask now. */
	public boolean recentlyAskedToWatchVideo() {
		return recentlyDone("video_asked", VIDEO_ASK_INTERVAL);
	}

	/**
	 * Shared by the three timed checks: true means done within the interval, false means not done,
	 * and now is recorded.
	 */
	private boolean recentlyDone(String key, long interval) {
		long now = System.currentTimeMillis();
		// A missing key reads as 0, so the first call is never recent. The time is stored only
		// when the answer is false, so checks inside the window don't extend it: after an ask at
		// 10:00, a check at 10:20 gives true, and one at 10:31 gives false and records 10:31.
		if (now - prefs.getLong(key, 0) < interval)
			return true;
		prefs.edit().putLong(key, now).apply();
		return false;
	}

	// ---------------------------------------------------------------- level progress

	public void saveLevelState(long levelId, String json) {
		// The running time is folded in first, so the stored total is up to date when the board is
		// stored.
		stopClock(levelId);
		prefs.edit().putString("level_state_" + levelId, json).apply();
	}

	public String getLevelState(long levelId) {
		return prefs.getString("level_state_" + levelId, null);
	}

	/**
	 * Clears the saved board and the moves; once the level is completed also its clues and time.
	 */
	public void resetLevel(long levelId, boolean completed) {
		// All the removals go through one editor and are written together by apply.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("level_state_" + levelId);
		editor.remove("level_moves_" + levelId);
		// Both the pack and the daily move counts of the id are cleared, whichever kind the level
		// is.
		editor.remove("daily_moves_" + levelId);
		if (completed) {
			editor.remove("level_clues_" + levelId);
			editor.remove("level_time_" + levelId);
			editor.remove("daily_time_" + levelId);
			// Stopped without folding, so the running time is thrown away along with the removed
			// totals.
			if (timing(levelId))
				clockKey = null;
		}
		editor.apply();
	}

	/** Starts timing the level; the time adds up over the visits until the level is reset. */
	public void startLevel(long levelId) {
		// Calling it again for the level already being timed folds the time so far and restarts,
		// so nothing is lost.
		startClock("level_" + levelId);
	}

	public void startDailyLevel(long levelId) {
		startClock("daily_" + levelId);
	}

	/** Seconds spent on the level. */
	public long getLevelTime(long levelId) {
		// Seconds, including the running span when this level is being timed.
		return getTime("level_" + levelId);
	}

	public long getDailyLevelTime(long levelId) {
		return getTime("daily_" + levelId);
	}

	private void startClock(String key) {
		// Folds the running level's time before switching, so only one level is timed at once.
		if (clockKey != null)
			foldClock();
		clockKey = key;
		clockStart = System.currentTimeMillis();
	}

	private void stopClock(long levelId) {
		// Saving a level that isn't being timed leaves the running clock alone.
		if (timing(levelId)) {
			foldClock();
			clockKey = null;
		}
	}

	/** Whether the clock runs for the level, as a pack level or as a daily level. */
	private boolean timing(long levelId) {
		// Checks both prefixes, because the caller gives only the id and either kind may be
		// running.
		return ("level_" + levelId).equals(clockKey) || ("daily_" + levelId).equals(clockKey);
	}

	private void foldClock() {
		long now = System.currentTimeMillis();
		// Turns the clock key into the stored total's key: "level_12" becomes "level_time_12" and
		// "daily_7" becomes "daily_time_7".
		String key = clockKey.replaceFirst("_", "_time_");
		prefs.edit().putLong(key, prefs.getLong(key, 0) + (now - clockStart)).apply();
		// Restarting from now keeps the same span from being added twice.
		clockStart = now;
	}

	private long getTime(String key) {
		long millis = prefs.getLong(key.replaceFirst("_", "_time_"), 0);
		// The running span is added without being stored: 65,000 ms stored plus 5,000 ms running
		// gives 70 seconds.
		if (key.equals(clockKey))
			millis += System.currentTimeMillis() - clockStart;
		// Integer division drops the remainder, so 70,999 ms is 70 seconds.
		return millis / 1000;
	}

	public void incLevelMoves(long levelId) {
		// Reads, adds one and writes back, so 4 moves become 5.
		prefs.edit().putInt("level_moves_" + levelId, getLevelMoves(levelId) + 1).apply();
	}

	public int getLevelMoves(long levelId) {
		return prefs.getInt("level_moves_" + levelId, 0);
	}

	public void incDailyLevelMoves(long levelId) {
		prefs.edit().putInt("daily_moves_" + levelId, getDailyLevelMoves(levelId) + 1).apply();
	}

	public int getDailyLevelMoves(long levelId) {
		return prefs.getInt("daily_moves_" + levelId, 0);
	}

	public void incLevelClues(long levelId) {
		prefs.edit().putInt("level_clues_" + levelId, getLevelClues(levelId) + 1).apply();
	}

	public int getLevelClues(long levelId) {
		return prefs.getInt("level_clues_" + levelId, 0);
	}

	// ---------------------------------------------------------------- sounds

	@SuppressWarnings("deprecation")
	private void loadSounds() {
		// At most 4 sounds play at once.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		int[] clips = { R.raw.button_click, R.raw.correct_sound, R.raw.incorrect_sound, R.raw.drop_sound, R.raw.reveal_sound,
				R.raw.level_completed, R.raw.salesman_sound, R.raw.reward_sound, R.raw.unlock_category_sound };
		// SoundPool loads asynchronously, so a clip played before its load finishes is not heard.
		for (int clip : clips)
			sounds.put(clip, soundPool.load(this, clip, 1));
	}

	private void play(int clip) {
		// Plays at full volume on both channels, priority 1, no loop and normal rate; only clips
		// loaded in loadSounds have a sample id.
		if (getSoundsOn())
			soundPool.play(sounds.get(clip), 1, 1, 1, 0, 1);
	}

	public boolean getSoundsOn() {
		return prefs.getBoolean("sounds_on", true);
	}

	public void toggleSound() {
		// Flips the stored setting; sounds are on until first toggled.
		prefs.edit().putBoolean("sounds_on", !getSoundsOn()).apply();
	}

	public void playButtonClick() {
		play(R.raw.button_click);
	}

	public void playCorrectSound() {
		play(R.raw.correct_sound);
	}

	public void playIncorrectSound() {
		play(R.raw.incorrect_sound);
	}

	public void playDropSound() {
		play(R.raw.drop_sound);
	}

	public void playRevealSound() {
		play(R.raw.reveal_sound);
	}

	public void playLevelCompleted() {
		play(R.raw.level_completed);
	}

	public void playSalesmanSound() {
		play(R.raw.salesman_sound);
	}

	public void playRewardSound() {
		play(R.raw.reward_sound);
	}

	public void playUnlockCategorySound() {
		play(R.raw.unlock_category_sound);
	}

	// ---------------------------------------------------------------- Facebook

	public interface FacebookConnectCallback {
		public void loginCompleted(boolean successful);
	}

	public CallbackManager getCallbackManager() {
		// Created once and shared, so the activity that forwards onActivityResult here reaches the
		// manager the login registered with.
		if (callbackManager == null)
			callbackManager = CallbackManager.Factory.create();
		return callbackManager;
	}

	/**
	 * Answers true at once with a valid token; otherwise logs in (the activity forwards its
	 * onActivityResult to getCallbackManager()).
	 */
	public void loginFacebook(Activity activity, final FacebookConnectCallback callback) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// A valid token answers at once, with no login screen.
		if (token != null && !token.isExpired()) {
			callback.loginCompleted(true);
			return;
		}
		LoginManager.getInstance().registerCallback(getCallbackManager(), new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				callback.loginCompleted(true);
			}

			@Override
			public void onCancel() {
				// Cancel and error both report false.
				callback.loginCompleted(false);
			}

			@Override
			public void onError(FacebookException error) {
				callback.loginCompleted(false);
			}
		});
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_friends"));
	}

	public boolean facebookConnected() {
		return prefs.getBoolean("facebook_connected", false);
	}

	public void setFacebookConnected(boolean connected) {
		prefs.edit().putBoolean("facebook_connected", connected).apply();
	}

	/** Opens the Facebook app invite dialog. */
	public static void InviteFriends(Activity activity) {
		// Nothing happens when the dialog cannot be shown.
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(APP_LINK_URL)
					.setPreviewImageUrl(API_HOST + "category_image.php")
					.build();
			AppInviteDialog.show(activity, content);
		}
	}

	// ---------------------------------------------------------------- ads

	public interface StatisticsVideoCallback {
		public void callback(boolean successful);
	}

	/** Starts the Supersonic interstitial, offerwall and rewarded video, once. */
	public void InitAds(Activity activity) {
		if (adsInitialized)
			return;
		adsInitialized = true;
		SupersonicInterstitialManager.sharedManager(activity);
		SupersonicOfferwallManager.sharedManager(activity);
		SupersonicRewardedVideoManager.sharedManager(activity);
		// The ad SDK gets the installation id as its user id, the same id that is sent on every
		// server request.
		String userId = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		Supersonic supersonic = SupersonicFactory.getInstance();
		supersonic.initInterstitial(activity, SUPERSONIC_APP_KEY, userId);
		// An interstitial is requested right after init, so one can be loaded before it is needed.
		supersonic.loadInterstitial();
		supersonic.initOfferwall(activity, SUPERSONIC_APP_KEY, userId);
		supersonic.initRewardedVideo(activity, SUPERSONIC_APP_KEY, userId);
	}

	/** The callback for the next rewarded video's result. */
	public void setVideoCallback(StatisticsVideoCallback callback) {
		videoCallback = callback;
	}

	/** Called when a rewarded video ends: hands the result to the callback last set (once). */
	public void videoCompleted(boolean successful) {
		StatisticsVideoCallback callback = videoCallback;
		// Cleared before the call, so a second completion can't reach it again and a new callback
		// set inside it is kept.
		videoCallback = null;
		if (callback != null)
			callback.callback(successful);
	}

	/** Loads an interstitial through the ad mediation and shows it when one arrives; none when ad-free. */
	public void loadAd(Activity activity, boolean flag) {
		if (hasAdFree())
			return;
		// A new ad object on each call, with its own listener.
		final InterstitialAd ad = new InterstitialAd(activity, ADMOB_INTERSTITIAL_ID);
		ad.setAdListener(new AdListener() {
			@Override
			public void onReceiveAd(Ad received) {
				// Shown as soon as it has loaded.
				ad.show();
			}

			@Override
			public void onFailedToReceiveAd(Ad received, AdRequest.ErrorCode error) {
			}

			@Override
			public void onPresentScreen(Ad received) {
			}

			@Override
			public void onDismissScreen(Ad received) {
			}

			@Override
			public void onLeaveApplication(Ad received) {
			}
		});
		ad.loadAd(new AdRequest());
	}

	/** Player data for ad targeting (UserLocation, UserZipCode, UserYearOfBirth, UserAge, UserGender); the app keeps none of it, so null. */
	public String getSpecialData(String key) {
		return null;
	}

	// ---------------------------------------------------------------- language

	public void setLocale(String languageCode) {
		// Stored first, so onCreate applies it again on the next start.
		prefs.edit().putString("locale", languageCode).apply();
		applyLocale(languageCode);
	}

	@SuppressWarnings("deprecation")
	private void applyLocale(String languageCode) {
		Locale locale = new Locale(languageCode);
		// Also changes the default Locale, which formatting without an explicit locale uses.
		Locale.setDefault(locale);
		// A copy of the current configuration with only the locale changed.
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	// ---------------------------------------------------------------- images

	public ImageFetcher getImageFetcher(int imageSize) {
		return new ImageFetcher(this, imageSize);
	}

	// ---------------------------------------------------------------- sharing

	public interface ShareOptionsCallback {
		public void facebookClicked();
		public void twitterClicked();
		public void smsClicked();
		public void instagramClicked();
		public void closeButtonClicked();
	}

	public static void showShareOptions(Activity activity, ShareOptionsCallback callback) {
		// No network shows the free clues mark.
		showShareOptions(activity, false, false, false, false, callback);
	}

	/**
	 * The share options dialog; the flags mark the networks that still give free clues.
	 */
	public static void showShareOptions(Activity activity, boolean facebookBoosters, boolean twitterBoosters,
			boolean instagramBoosters, boolean smsBoosters, final ShareOptionsCallback callback) {
		View view = LayoutInflater.from(activity).inflate(R.layout.share_options_view, null);
		// Each free-clues badge shows only when its flag is set.
		view.findViewById(R.id.shareOptions_facebook_freeClues).setVisibility(facebookBoosters ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.shareOptions_twitter_freeClues).setVisibility(twitterBoosters ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.shareOptions_instagram_freeClues).setVisibility(instagramBoosters ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.shareOptions_sms_freeClues).setVisibility(smsBoosters ? View.VISIBLE : View.GONE);

		// The dialog is created before the listener, so the listener can dismiss it.
		final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the callback runs; the close button and any other view end in
				// closeButtonClicked.
				dialog.dismiss();
				int id = v.getId();
				if (id == R.id.shareOptions_facebook)
					callback.facebookClicked();
				else if (id == R.id.shareOptions_twitter)
					callback.twitterClicked();
				else if (id == R.id.shareOptions_sms)
					callback.smsClicked();
				else if (id == R.id.shareOptions_instagram)
					callback.instagramClicked();
				else
					callback.closeButtonClicked();
			}
		};
		view.findViewById(R.id.shareOptions_facebook).setOnClickListener(listener);
		view.findViewById(R.id.shareOptions_twitter).setOnClickListener(listener);
		view.findViewById(R.id.shareOptions_sms).setOnClickListener(listener);
		view.findViewById(R.id.shareOptions_instagram).setOnClickListener(listener);
		view.findViewById(R.id.shareOptions_close).setOnClickListener(listener);
		dialog.show();
	}

	/** A picture of the activity's window; square (centre crop) for Instagram. */
	public static Bitmap TakeScreenShot(Activity activity, boolean forInstagram) {
		View root = activity.getWindow().getDecorView().getRootView();
		// At least 1 pixel each way, since createBitmap throws for a zero size, as before layout.
		int width = Math.max(1, root.getWidth());
		int height = Math.max(1, root.getHeight());
		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Draws the whole window's view tree into the bitmap.
		root.draw(new Canvas(screen));
		if (!forInstagram)
			return screen;
		int side = Math.min(width, height);
		// Centre crop: a 1080x1920 window gives a 1080 square starting 420 pixels down.
		Bitmap square = Bitmap.createBitmap(screen, (width - side) / 2, (height - side) / 2, side, side);
		// createBitmap can return the source itself when the crop covers all of it, and that one
		// must not be recycled.
		if (square != screen)
			screen.recycle();
		return square;
	}

	/** The level picture with the clues and moves used, as a file other apps can read. */
	public Uri GetShareImage(Bitmap levelImage, int clues, int moves, boolean isDailyLevel) {
		String text = isDailyLevel ? getString(R.string.APP_SHARE_IMAGE_DAILY_LEVEL, moves)
				: getString(R.string.APP_SHARE_IMAGE_LEVEL, clues, moves);
		// The file names are fixed, so each new share picture of a kind overwrites the last.
		return writeShareImage("share_level.png", levelImage, text);
	}

	public Uri GetShareImage(Bitmap rewardImage) {
		return writeShareImage("share_reward.png", rewardImage, getString(R.string.APP_SHARE_IMAGE_REWARD));
	}

	public Uri GetPassedShareImage(Bitmap profileImage, String firstname) {
		return writeShareImage("share_passed.png", profileImage, getString(R.string.APP_SHARE_IMAGE_PASSED, firstname));
	}

	/**
	 * Draws the image (may be null) above the text on a 600x700 card and saves it as a PNG in the
	 * external cache (or the cache when there is none). Null when it cannot be written.
	 */
	private Uri writeShareImage(String fileName, Bitmap image, String text) {
		// A fresh 600x700 card on each call, recycled after it is written.
		Bitmap card = Bitmap.createBitmap(600, 700, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(card);
		canvas.drawColor(Color.rgb(255, 164, 81));
		if (image != null && !image.isRecycled())
			canvas.drawBitmap(image, null, new Rect(20, 20, 580, 580), null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(30);
		paint.setTextAlign(Paint.Align.CENTER);
		// Centred at x 300 with its baseline at 645, below the picture's bottom edge at 580;
		// drawText does not wrap, so long text runs off the card.
		canvas.drawText(text, 300, 645, paint);

		File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		File file = new File(dir, fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			card.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch (Exception e) {
			// The finally block still recycles the card.
			return null;
		}
		finally {
			card.recycle();
		}
		// Readable by all, so another app can open the file URI.
		file.setReadable(true, false);
		return Uri.fromFile(file);
	}
}
