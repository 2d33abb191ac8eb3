/*
 * Shows a seven-day reward track and animates the reward for the day just granted. onCreate reads
 * the per-day clue amounts and the granted day from the launching intent, then sets each day's
 * label, its clue count, the tick and the "next day" sign. On the first onResume,
 * renderDailyRewards waits on a background thread, then on the UI thread scales in the granted
 * day's tick, plays a sound and, 500 ms later, bursts star particles from that tick. The close
 * button and the back key both leave through closeActivity, which finishes with a slide animation.
 */
package com.zallavio.wiap2.activities;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;

import java.util.HashMap;

public class DailyRewardsActivity extends BaseActivity {
	
	/**
	 * Clue amounts keyed by day number as the strings "1" to "7"; each value must be an integer
	 * string, because onCreate parses all seven with Integer.parseInt.
	 */
	private HashMap<String, String> dailyRewardAmounts;
	/**
	 * Day whose reward was just granted: days below it get a static tick, its own tick is revealed
	 * by renderDailyRewards, and the day after it shows a sign.
	 */
	private int receivedDay;
	/**
	 * Set on the first onResume so the reveal animation runs once per activity instance, even
	 * though onResume runs again after every pause.
	 */
	private boolean initialized;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily_rewards_view);
		
		// Both the "daily_rewards" and "received_day" extras are expected; each missing key is
		// logged and finish() is called.
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("daily_rewards")) {
			// Unchecked cast: the extra must have been put as a HashMap<String, String>.
			dailyRewardAmounts = (HashMap<String, String>) bundle.get("daily_rewards");
		} else {
			Log.e("WIAP2", "Daily rewards is missing daily_rewards bundle parameter.");
			finish();
		}
		
		if (bundle.containsKey("received_day")) {
			receivedDay = bundle.getInt("received_day");
		} else {
			Log.e("WIAP2", "Daily rewards is missing received_day bundle parameter.");
			finish();
		}
		
		// One typeface is loaded from assets and reused for the title, its shadow and every day's
		// labels.
		Typeface customFont = Typeface.createFromAsset(this.getAssets(),
                "fonts/TitanOne-Regular.ttf");
		((TextView) this.findViewById(R.id.dailyRewards_title_text)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_title_textShadow)).setTypeface(customFont);
		// Vertical gradient from the first color at y=0 to the second at y=100 pixels; CLAMP keeps
		// the end colors outside that span. Only the title gets it, not its shadow.
		Shader textShader = new LinearGradient(0, 0, 0, 100, new int[] { 0xFFFCD995, 0xFFFFA451 },
		        new float[] { 0, 1 }, Shader.TileMode.CLAMP);
		((TextView) this.findViewById(R.id.dailyRewards_title_text))
			.getPaint().setShader(textShader);
		
		((TextView) this.findViewById(R.id.dailyRewards_day1_tag)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day1_title)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day1_tag))
			.setText(this.getString(R.string.DAILY_REWARDS_DAY, 1));
		((TextView) this.findViewById(R.id.dailyRewards_day1_title))
			.setText(this.getString(R.string.DAILY_REWARDS_CLUES, Integer.parseInt(dailyRewardAmounts.get("1"))));
		// Worked example for receivedDay 3: ticks on days 1 and 2 show now, day 3's stays gone
		// until the reveal animation, and day 4's sign container shows.
		this.findViewById(R.id.dailyRewards_day1_tick).setVisibility(receivedDay > 1 ? View.VISIBLE : View.GONE);
		
		((TextView) this.findViewById(R.id.dailyRewards_day2_sign)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day2_tag)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day2_title)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day2_tag))
			.setText(this.getString(R.string.DAILY_REWARDS_DAY, 2));
		((TextView) this.findViewById(R.id.dailyRewards_day2_title))
			.setText(this.getString(R.string.DAILY_REWARDS_CLUES, Integer.parseInt(dailyRewardAmounts.get("2"))));
		// Day N shows its sign only when receivedDay == N-1, marking the next day to claim; day 1
		// has no sign.
		this.findViewById(R.id.dailyRewards_day2_signContainer).setVisibility(receivedDay == 1 ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.dailyRewards_day2_tick).setVisibility(receivedDay > 2 ? View.VISIBLE : View.GONE);
		
		((TextView) this.findViewById(R.id.dailyRewards_day3_sign)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day3_tag)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day3_title)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day3_tag))
			.setText(this.getString(R.string.DAILY_REWARDS_DAY, 3));
		((TextView) this.findViewById(R.id.dailyRewards_day3_title))
			.setText(this.getString(R.string.DAILY_REWARDS_CLUES, Integer.parseInt(dailyRewardAmounts.get("3"))));
		this.findViewById(R.id.dailyRewards_day3_signContainer).setVisibility(receivedDay == 2 ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.dailyRewards_day3_tick).setVisibility(receivedDay > 3 ? View.VISIBLE : View.GONE);
		
		((TextView) this.findViewById(R.id.dailyRewards_day4_sign)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day4_tag)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day4_title)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day4_tag))
			.setText(this.getString(R.string.DAILY_REWARDS_DAY, 4));
		((TextView) this.findViewById(R.id.dailyRewards_day4_title))
			.setText(this.getString(R.string.DAILY_REWARDS_CLUES, Integer.parseInt(dailyRewardAmounts.get("4"))));
		this.findViewById(R.id.dailyRewards_day4_signContainer).setVisibility(receivedDay == 3 ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.dailyRewards_day4_tick).setVisibility(receivedDay > 4 ? View.VISIBLE : View.GONE);
		
		((TextView) this.findViewById(R.id.dailyRewards_day5_sign)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day5_tag)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day5_title)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day5_tag))
			.setText(this.getString(R.string.DAILY_REWARDS_DAY, 5));
		((TextView) this.findViewById(R.id.dailyRewards_day5_title))
			.setText(this.getString(R.string.DAILY_REWARDS_CLUES, Integer.parseInt(dailyRewardAmounts.get("5"))));
		this.findViewById(R.id.dailyRewards_day5_signContainer).setVisibility(receivedDay == 4 ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.dailyRewards_day5_tick).setVisibility(receivedDay > 5 ? View.VISIBLE : View.GONE);
		
		((TextView) this.findViewById(R.id.dailyRewards_day6_sign)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day6_tag)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day6_title)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day6_tag))
			.setText(this.getString(R.string.DAILY_REWARDS_DAY, 6));
		((TextView) this.findViewById(R.id.dailyRewards_day6_title))
			.setText(this.getString(R.string.DAILY_REWARDS_CLUES, Integer.parseInt(dailyRewardAmounts.get("6"))));
		this.findViewById(R.id.dailyRewards_day6_signContainer).setVisibility(receivedDay == 5 ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.dailyRewards_day6_tick).setVisibility(receivedDay > 6 ? View.VISIBLE : View.GONE);
		
		((TextView) this.findViewById(R.id.dailyRewards_day7_sign)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day7_tag)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day7_title)).setTypeface(customFont);
		((TextView) this.findViewById(R.id.dailyRewards_day7_tag))
			.setText(this.getString(R.string.DAILY_REWARDS_DAY, 7));
		((TextView) this.findViewById(R.id.dailyRewards_day7_title))
			.setText(this.getString(R.string.DAILY_REWARDS_CLUES, Integer.parseInt(dailyRewardAmounts.get("7"))));
		this.findViewById(R.id.dailyRewards_day7_signContainer).setVisibility(receivedDay == 6 ? View.VISIBLE : View.GONE);
		// With the granted day at most 7, this condition is never met, so day 7's tick only
		// appears through the animation.
		this.findViewById(R.id.dailyRewards_day7_tick).setVisibility(receivedDay > 7 ? View.VISIBLE : View.GONE);
		
		// The close button and onBackPressed share closeActivity, so both exits use the same
		// transition.
		this.findViewById(R.id.dailyRewards_closeButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						closeActivity();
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
		// Pairs with activateApp in onResume so the app-events session is closed while this screen
		// is paused.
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
		((WordsInAPic2) this.getApplicationContext()).sendScreen(
				"Daily rewards");
		// onResume runs after every pause, so this flag keeps the reveal from replaying when the
		// user returns.
		if (!this.initialized) {
			this.initialized = true;
			renderDailyRewards();
		}
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	/**
	 * overridePendingTransition right after finish() applies the slide to this exit; the same
	 * animation is given for entering and exiting.
	 */
	private void closeActivity() {
		finish();
		this.overridePendingTransition(R.anim.anim_top_to_bottom,
				R.anim.anim_top_to_bottom);
	}

	/**
	 * Runs the reveal timeline: about 1200 ms after the first resume the tick scales in, and about
	 * 500 ms later the particles fire.
	 */
	private void renderDailyRewards() {
		
		// The delay sleeps on a separate thread so the UI thread keeps drawing; an interruption is
		// ignored and only shortens the wait.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
				}
				// View changes and animations must run on the UI thread, so the work is posted
				// back with runOnUiThread.
				DailyRewardsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Grows the tick from zero to full size around its own center (0.5, 0.5
						// relative to itself) over 600 ms, speeding up toward the end.
						ScaleAnimation tickScaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
									Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						tickScaleAnimation.setDuration(600);
						// With fill-after off the view returns to its normal size when the
						// animation ends, which matches the animation's final full scale.
						tickScaleAnimation.setFillAfter(false);
						tickScaleAnimation.setInterpolator(new AccelerateInterpolator());
						// All three listener callbacks are empty, so nothing is chained to the
						// animation's end.
						tickScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(
									Animation animation) {
							}
							@Override
							public void onAnimationRepeat(
									Animation animation) {
							}
							@Override
							public void onAnimationStart(
									Animation animation) {
							}

						});
						// receivedDay picks the tick to reveal; only values 1 through 7 match a
						// branch.
						View shootTickView = null;
						if (receivedDay == 1) {
							shootTickView =	DailyRewardsActivity.this.findViewById(R.id.dailyRewards_day1_tick);
						} else if (receivedDay == 2) {
							shootTickView = DailyRewardsActivity.this.findViewById(R.id.dailyRewards_day2_tick);
						} else if (receivedDay == 3) {
							shootTickView = DailyRewardsActivity.this.findViewById(R.id.dailyRewards_day3_tick);
						} else if (receivedDay == 4) {
							shootTickView = DailyRewardsActivity.this.findViewById(R.id.dailyRewards_day4_tick);
						} else if (receivedDay == 5) {
							shootTickView = DailyRewardsActivity.this.findViewById(R.id.dailyRewards_day5_tick);
						} else if (receivedDay == 6) {
							shootTickView = DailyRewardsActivity.this.findViewById(R.id.dailyRewards_day6_tick);
						} else if (receivedDay == 7) {
							shootTickView = DailyRewardsActivity.this.findViewById(R.id.dailyRewards_day7_tick);
						}
						// onCreate hid this tick (receivedDay is not greater than its own day), so
						// it is made visible before the scale starts.
						shootTickView.setVisibility(View.VISIBLE);
						shootTickView.startAnimation(tickScaleAnimation);
						// Copied to a final local because the nested anonymous Runnable below can
						// only capture final variables.
						final View finalTickView = shootTickView;
						((WordsInAPic2) DailyRewardsActivity.this.getApplicationContext()).playRevealSound();
						// The second 500 ms delay also runs off the UI thread; the particles start
						// while the 600 ms scale is still running.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
								}
								DailyRewardsActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Up to 10 star particles living 2000 ms each, with random
										// speed and rotation, accelerating at angle 90 and growing
										// from 0.2 to full scale over their lifetime; oneShot
										// emits 10 at once from the tick view.
										new ParticleSystem(DailyRewardsActivity.this, 10, R.drawable.star, 2000)
										.setSpeedRange(0.1f, 0.2f)
										.setRotationSpeedRange(0, 150)
											.setAcceleration(0.0006f, 90)
											.addModifier(new ScaleModifier(0.2f, 1f, 0, 2000))
											.oneShot(finalTickView, 10);
									}
								});
							}
						}).start();
					}
				});
			}
		}).start();
	}

}
