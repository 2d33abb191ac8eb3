/*
 * Shows a popup that presents a daily level from Intent extras and reports the player's choice to
 * the caller. onCreate wires the buttons and reads "level_id", "level_description" and
 * "level_description_image_url", closing at once if the id is missing. The first onResume builds
 * the screen. Without an image URL it shows the salesman; with one it downloads the bitmap on a
 * background thread first. renderNewLevel then chains scale and slide animations, each started
 * from the previous one's end listener. When the salesman is shown, animateEyes finally starts an
 * eye movement that calls itself again after every cycle.
 */
package com.zallavio.wiap2.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.ButtonPressTouchListener;
import com.zallavio.wiap2.controls.ImageViewPressTouchListener;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DailyLevelActivity extends BaseActivity 
{
	/**
	 * Read from the "level_id" extra; onCreate closes the popup when that key is absent.
	 */
	private long levelId;
	private String levelDescription;
	/**
	 * Null when the extra is absent. This value decides between the salesman with moving eyes and
	 * a downloaded image.
	 */
	private String levelDescriptionImageUrl;

	/**
	 * Set on the first onResume, so the screen is built and animated once per instance and not
	 * again each time the activity returns to the foreground.
	 */
	private boolean isInitiated;
	/**
	 * Written by the download thread and read by the runnable it posts to the UI thread. It is
	 * null if the download or decode failed.
	 */
	private Bitmap image;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Setup
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily_level_popup_view);
		
		// Fonts
		Typeface 	titanOne			= Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

		// Fonts
		((TextView)findViewById(R.id.dailyLevel_title)).setTypeface(titanOne);
		((TextView)findViewById(R.id.dailyLevel_titleShadow)).setTypeface(titanOne);
		((TextView)findViewById(R.id.dailyLevel_text)).setTypeface(titanOne);

		// Buttons
		((Button)findViewById(R.id.dailyLevel_playButton)).setTypeface(titanOne);
		// Play returns RESULT_OK to the caller; the close button below returns RESULT_CANCELED.
		findViewById(R.id.dailyLevel_playButton).setOnTouchListener(new ButtonPressTouchListener());
		findViewById(R.id.dailyLevel_playButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				setResult(RESULT_OK);
				closeActivity();
			}
		});
		
		findViewById(R.id.dailyLevel_closeButton).setOnTouchListener(new ImageViewPressTouchListener());
		findViewById(R.id.dailyLevel_closeButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				setResult(RESULT_CANCELED);
				closeActivity();
			}
		});


		// Data
		Bundle extras = getIntent().getExtras();

		// Without extras, or without "level_id", the popup closes immediately. The description and
		// image URL are optional and fall back to null.
		if (extras != null)
		{
			// We have the needed data?
			if (extras.containsKey("level_id"))
			{
				levelId 						= extras.getLong("level_id");
				levelDescription 				= extras.getString("level_description", null);
				((TextView)findViewById(R.id.dailyLevel_text)).setText(levelDescription);
				levelDescriptionImageUrl 		= extras.getString("level_description_image_url", null);
			}
			// No data, can't do a thing...
			else
			{
				closeActivity();
			}
		}
		else
		{
			closeActivity();
		}
		
	}

	@Override 
	public void onStart() 
	{
		super.onStart();
	}

	@Override 
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppEventsLogger.activateApp(this);
		WordsInAPic2 geoKing = (WordsInAPic2) getApplicationContext();
		geoKing.sendScreen("Seen daily level");

		if (!isInitiated)
		{
			isInitiated = true;
			
			// Build screen
			if (levelDescriptionImageUrl == null)
			{
				// onResume runs on the UI thread, so runOnUiThread runs this runnable at once
				// instead of queueing it.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						findViewById(R.id.dailyLevel_image).setVisibility(View.GONE);
						findViewById(R.id.dailyLevel_salesman).setVisibility(View.VISIBLE);
						renderNewLevel();
					}
				});
			}
			else
			{
				findViewById(R.id.dailyLevel_salesman).setVisibility(View.GONE);
				findViewById(R.id.dailyLevel_image).setVisibility(View.VISIBLE);
				
				final ImageView imageView = (ImageView)findViewById(R.id.dailyLevel_image);
				imageView.setVisibility(View.VISIBLE);

				// The bitmap is fetched on a new thread and handed back through runOnUiThread.
				// Rendering starts only after the image has been set, so the pop-in shows the
				// picture.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						image = getBitmapFromUrl(levelDescriptionImageUrl);

						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// If the download failed, image is null and the ImageView is
								// cleared, but the animation sequence still runs.
								imageView.setImageBitmap(image);
								
								renderNewLevel();
							}
						});
					}
				}).start();
			}
		}
	}
	

	@Override
	public void onBackPressed() 
	{
		// Back closes without calling setResult, so the caller receives Android's default
		// RESULT_CANCELED, the same as the close button.
		closeActivity();
	}
	
    /**
     * Opens two connections to the same URL, each with a 60-second connect timeout and a 60-second
     * read timeout. The first stream decodes only the bounds into o and is then closed, so a fresh
     * stream is opened for the real decode. Any Exception or OutOfMemoryError leaves the result
     * null.
     */
    private Bitmap getBitmapFromUrl(String urlToImage) 
    {
    	Bitmap image 												= null;
    	
    	try
    	{
	        URL            url 										= new URL(urlToImage);
		    URLConnection  conn         	    					= url.openConnection(); 
		    conn.setConnectTimeout(60000);
		    conn.setReadTimeout(60000);
			
	        InputStream  is         	    							= (InputStream) conn.getContent();
	        BitmapFactory.Options    o 									= new BitmapFactory.Options();
	        o.inJustDecodeBounds 										= true;
	        o.inInputShareable											= true;
	        BitmapFactory.decodeStream(is, null, o); 
	        is.close();
	
	        // An inSampleSize of 1 decodes the bitmap at full resolution.
	        int scale													= 1;
	
	        BitmapFactory.Options o2 									= new BitmapFactory.Options();
	        o2.inSampleSize 											= scale;
	        o2.inInputShareable											= true;
	        o2.inPurgeable 												= true;
	
	        url 														= new URL(urlToImage);
    		conn         	    										= url.openConnection(); 
		    conn.setConnectTimeout(60000);
		    conn.setReadTimeout(60000);
	        is         													= (InputStream) conn.getContent();
	        
	        image 														= BitmapFactory.decodeStream(is, null, o2);
	        is.close();
    	}
    	catch (OutOfMemoryError | Exception e)
    	{
    		// On failure the image stays null
    	}
    	
    	return image;
    }
    
	/**
	 * One cycle moves both eyes down by 30% of their own height in 200 ms and holds them there
	 * with fillAfter. A helper thread waits 500 ms, the eyes move back in 200 ms, another thread
	 * waits 1000 ms, and animateEyes runs again. A full cycle therefore takes about 1900 ms (200 +
	 * 500 + 200 + 1000).
	 */
	private void animateEyes()
	{
		// Animate eyes!
		final ImageView leftEye												= (ImageView)findViewById(R.id.dailyLevel_salesman_leftEye);
		final ImageView rightEye											= (ImageView)findViewById(R.id.dailyLevel_salesman_rightEye);
		
		TranslateAnimation leftEyeAnimation 								= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, .3f);
		leftEyeAnimation.setDuration(200);
		leftEyeAnimation.setFillAfter(true);
		leftEyeAnimation.setInterpolator(new DecelerateInterpolator());
		leftEye.startAnimation(leftEyeAnimation);

		TranslateAnimation rightEyeAnimation 								= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, .3f);
		rightEyeAnimation.setDuration(200);
		rightEyeAnimation.setFillAfter(true);
		rightEyeAnimation.setInterpolator(new DecelerateInterpolator());
		// Both eyes use the same duration, so only the right eye's listener drives the next step;
		// the left eye has no listener.
		rightEyeAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
        		new Thread(new Runnable()
        		{
    				@Override
    				public void run()
    				{
    					// Wait a moment before moving the eyes back
    					try {Thread.sleep(500);} catch (InterruptedException e) {}
    					
    					runOnUiThread(new Runnable()
    					{
							@Override
							public void run()
							{
								// Starts at the 0.3 offset where fillAfter left the eye and ends
								// at 0, so the eye moves back instead of jumping.
								TranslateAnimation leftEyeAnimation 								= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, .3f, Animation.RELATIVE_TO_SELF, 0.0f);
								leftEyeAnimation.setDuration(200);
								leftEyeAnimation.setFillAfter(true);
								leftEyeAnimation.setInterpolator(new DecelerateInterpolator());
								leftEye.startAnimation(leftEyeAnimation);
	
								TranslateAnimation rightEyeAnimation 								= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, .3f, Animation.RELATIVE_TO_SELF, 0.0f);
								rightEyeAnimation.setDuration(200);
								rightEyeAnimation.setFillAfter(true);
								rightEyeAnimation.setInterpolator(new DecelerateInterpolator());
								rightEyeAnimation.setAnimationListener(new Animation.AnimationListener()
								{
						
									@Override
									public void onAnimationStart(Animation animation) {}
						
									@Override
									public void onAnimationEnd(Animation animation) 
									{
						        		new Thread(new Runnable()
						        		{
						    				@Override
						    				public void run()
						    				{
						    					// Wait a second before repeating the animation
						    					try {Thread.sleep(1000);} catch (InterruptedException e) {}
						    					
						    					runOnUiThread(new Runnable()
						    					{
													@Override
													public void run()
													{
														animateEyes();
													}
						    					});
						    				}
						        		}).start();
									}
						
									@Override
									public void onAnimationRepeat(Animation animation) {}
								});
								rightEye.startAnimation(rightEyeAnimation);
							}
    					});
    				}
        		}).start();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		rightEye.startAnimation(rightEyeAnimation);
	}

	/**
	 * Plays the salesman sound, then runs a chain of animations. The title scales up from its
	 * center over 500 ms. When it ends, the level image container scales up over 600 ms. When that
	 * ends, the text scales up over 700 ms while the buttons slide in over 1500 ms. The buttons
	 * therefore start moving 1100 ms after the title begins.
	 */
	private void renderNewLevel()
	{
		// Play sound
		((WordsInAPic2)getApplicationContext()).playSalesmanSound();

		// Show Title
		findViewById(R.id.dailyLevel_titleContainer).setVisibility(View.VISIBLE);
		ScaleAnimation	titleScaleAnimation 								= new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		titleScaleAnimation.setDuration(500);
		// fillAfter is false because the final scale of 1.0 is the view's normal size, so there is
		// nothing to hold.
		titleScaleAnimation.setFillAfter(false);
		// Show the level image once the title has appeared
		titleScaleAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
        		runOnUiThread(new Runnable()
        		{
					@Override
					public void run()
					{
						// Pop up on center
						findViewById(R.id.dailyLevel_levelImageContainer).setVisibility(View.VISIBLE);

						ScaleAnimation	levelScaleAnimation 								= new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

						levelScaleAnimation.setDuration(600);
						levelScaleAnimation.setFillAfter(false);
						levelScaleAnimation.setInterpolator(new AccelerateInterpolator());
						// Show the text and buttons once the level image has appeared
						levelScaleAnimation.setAnimationListener(new Animation.AnimationListener()
						{
							@Override
							public void onAnimationStart(Animation animation) {}
			
							@Override
							public void onAnimationEnd(Animation animation) 
							{
				        		runOnUiThread(new Runnable()
				        		{
									@Override
									public void run()
									{
										// Show text
										ScaleAnimation	levelTextAnimation 								= new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
										levelTextAnimation.setDuration(700);
										levelTextAnimation.setFillAfter(false);
										levelTextAnimation.setInterpolator(new AccelerateInterpolator());				
										findViewById(R.id.dailyLevel_text).setVisibility(View.VISIBLE);
										findViewById(R.id.dailyLevel_text).startAnimation(levelTextAnimation);
										
										
										// Fly-in buttons
							    		TranslateAnimation buttonsContainerAnimation 						= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
							    		// The buttons start one full height of their container
							    		// below their place and slide up. fillAfter keeps them at
							    		// the final position.
							    		buttonsContainerAnimation.setDuration(1500);
							    		buttonsContainerAnimation.setFillAfter(true);
							    		buttonsContainerAnimation.setInterpolator(new DecelerateInterpolator());
							    		
							    		findViewById(R.id.dailyLevel_buttonsContainer).setVisibility(View.VISIBLE);
							    		findViewById(R.id.dailyLevel_buttonsContainer).startAnimation(buttonsContainerAnimation);
							    		

										// The salesman is visible only when no image URL was
										// given, so the eyes move only in that case.
										if (levelDescriptionImageUrl == null)
										{
											// Animate eyes!
											animateEyes();
										}
									}
				        		});
							}
			
							@Override
							public void onAnimationRepeat(Animation animation) {}
						});
						findViewById(R.id.dailyLevel_levelImageContainer).startAnimation(levelScaleAnimation);
					}
        		});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		findViewById(R.id.dailyLevel_titleContainer).startAnimation(titleScaleAnimation);
	}
	

	private void closeActivity()
	{
		// overridePendingTransition is called right after finish so this exit uses the
		// top-to-bottom animation instead of the default transition.
		finish();
		// Exit animation
		overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
	}

}
