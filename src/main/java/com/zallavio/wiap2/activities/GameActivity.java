/*
 * Runs one picture-and-three-words puzzle level: it fetches the image and words from a server
 * endpoint, builds a row of drop targets per word and a shuffled bank of draggable letter tiles,
 * and judges the words in checkCorrect, the callback the targets report to. onCreate reads the
 * intent extras and wires the buttons; onResume fetches the level until renderLevel has marked it
 * initialized, and renderLevel builds the views and, for regular levels, restores progress that
 * onPause saved through the application object. The three target lists, the tile list and the
 * word-complete flags are shared by the drag callbacks, the clue reveal paths and the save and
 * restore code, and network callbacks change views through runOnUiThread. Solving all three words
 * posts the results and chains a reward screen and a completion screen through onActivityResult,
 * which then passes the next level id or a finished flag back to the caller.
 */
package com.zallavio.wiap2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.ButtonPressTouchListener;
import com.zallavio.wiap2.controls.ImageViewPressTouchListener;
import com.zallavio.wiap2.controls.RelativeLayoutPressTouchListener;
import com.zallavio.wiap2.controls.drag.DragController;
import com.zallavio.wiap2.controls.drag.DragLayer;
import com.zallavio.wiap2.controls.drag.Letter;
import com.zallavio.wiap2.controls.drag.LetterContainer;
import com.zallavio.wiap2.controls.drag.LetterTarget;
import com.zallavio.wiap2.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the touch listener of every bank tile, so a touch-down starts a drag, and as the
 * listener of every word target, so targets call back into checkCorrect.
 */
public class GameActivity extends BaseActivity implements View.OnTouchListener, LetterTarget.LetterTargetListener {
	
	/**
	 * isInitialized makes the fetch and the restore happen once per instance; the word-complete
	 * flags are rewritten by checkCorrect and read by the reveal and chooser code; isRevealing is
	 * set by a chooser button's thread before a reveal and cleared when the reveal is applied or
	 * the server answers.
	 */
	private boolean isInitialized = false, shouldLoadAd, isComplete, word1Complete, word2Complete, word3Complete, isDailyLevel, allowAds, allCompleted, superPurchaseEnabled, isRevealing;
	/**
	 * nextLevelId comes from the save-results response and is handed back to the caller once the
	 * completion screen returns.
	 */
	private long levelId, nextLevelId;
	/**
	 * Words as the server sent them; loadWords and loadLetters uppercase them, so targets and
	 * tiles hold uppercase characters.
	 */
	private String word1, word2, word3, imageUrl;
	/**
	 * Every bank tile in shuffled order, one per character of the three words, so repeated
	 * characters give distinct tile objects; getLetter and the reveal code search this list.
	 */
	private ArrayList<Letter> letters;
	/**
	 * One target per character of each uppercased word, in word order; index i of a list matches
	 * character i, which the saved-state arrays depend on.
	 */
	private ArrayList<LetterTarget> word1Letters, word2Letters, word3Letters;
	private DragController mDragController;
	private DragLayer mDragLayer;
	/**
	 * screenshot is captured when a share option is picked and consumed by the share method that
	 * follows.
	 */
	private Bitmap image, screenshot;
	/**
	 * Snapshot taken in showLevelComplete and reused when onActivityResult opens the completion
	 * screen after a reward.
	 */
	private int moves, clues;
	/**
	 * Assigned only for regular levels; renderLevel reads it only under the same condition.
	 */
	private View actionBarView;
	/**
	 * Filled once per instance by the friends request and sent to the passed-friends endpoint.
	 */
	private ArrayList<String> facebookFriends;
	/**
	 * Its parity picks which button pulses next.
	 */
	private int animationTimes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window content out of system screenshots and screen recordings.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.game_view);
		
		// The application object holds the level progress, sounds, login and network helpers used
		// throughout.
		final WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
		
		Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
				
		// A daily level is chosen by the mere presence of the daily_level key; level_id is
		// required, and without extras or without it the screen finishes, though finish only
		// schedules the close, so the rest of onCreate still runs.
		Bundle extras = getIntent().getExtras();
        if(extras != null){
        	// Daily levels have no bottom bar, so the drag layer is anchored to the parent bottom
        	// to take the freed space.
        	if(extras.containsKey("daily_level")) {
        		isDailyLevel = true;
                wiap2.setupActionBar(this, R.layout.action_bar_daily_level, true, "");
                findViewById(R.id.game_bottomBar).setVisibility(View.GONE);
                
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.drag_layer).getLayoutParams();
        		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        		findViewById(R.id.drag_layer).setLayoutParams(lp);
        	}
        	else {
        		isDailyLevel = false;
                // Regular levels get the action bar with back and store buttons; its view is kept
                // so renderLevel can show the notice badge.
                actionBarView = wiap2.setupActionBar(this, R.layout.action_bar_back_and_store, true, "");
                getSupportActionBar().getCustomView().findViewById(R.id.actionBar_storeButton).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					goToStore();
    				}
                });
        	}
        	
        	// With reset present, the application resets the level before anything is loaded;
        	// load_ad only sets a flag that renderLevel consumes once.
        	if(extras.containsKey("level_id")) {
        		levelId = extras.getLong("level_id");
        		if(extras.containsKey("reset"))
        			wiap2.resetLevel(levelId, false);
        		if(extras.containsKey("load_ad"))
        			shouldLoadAd = true;
        	}
        	else 
        		finish();
        }
        else 
        	finish();
        
		// Targets are registered with this controller in createWordLetter; the layer draws dragged
		// tiles.
		mDragController = new DragController(this);
		mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
		mDragLayer.setDragController(mDragController);
		// Created once here; loadLevel clears them before each fetch.
		word1Letters = new ArrayList<LetterTarget>();
		word2Letters = new ArrayList<LetterTarget>();
		word3Letters = new ArrayList<LetterTarget>();
		
		ImageView imageView = (ImageView)findViewById(R.id.game_imageView);
		// Tapping the picture opens the zoom screen with request code 10006; onActivityResult has
		// no branch of its own for that code, so its result goes to the Facebook callback manager.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(GameActivity.this,ImageZoomActivity.class);
				i.putExtra("image", imageUrl);
				startActivityForResult(i, 10006);
				overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
			}
        });
		
		((TextView)findViewById(R.id.game_helpButton_text)).setTypeface(titanOne);
		((TextView)findViewById(R.id.game_resetButton_text)).setTypeface(titanOne);
		((TextView)findViewById(R.id.game_clueButton_text)).setTypeface(titanOne);
	    
	    // The help button offers the share options so friends can help with the level.
	    findViewById(R.id.game_helpButton).setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				shareButtonClicked();
			}
        });	    
	    findViewById(R.id.game_helpButton).setOnTouchListener(new RelativeLayoutPressTouchListener());
	    
	    // Relaunches this screen for the same level with the reset extra and finishes this one.
	    // The bottom bar holding this button is hidden on daily levels, so the relaunch carries
	    // only level_id and reset and opens a regular level.
	    findViewById(R.id.game_resetButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(GameActivity.this,GameActivity.class);
				i.putExtra("level_id", levelId);
				i.putExtra("reset", true);
				GameActivity.this.finish();
				GameActivity.this.startActivity(i);
			}
        });
		findViewById(R.id.game_resetButton).setOnTouchListener(new RelativeLayoutPressTouchListener());
		
		// Opens the word chooser from which a letter of an unsolved word is revealed.
		findViewById(R.id.game_clueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWordChooserView();
			}
        });
		findViewById(R.id.game_clueButton).setOnTouchListener(new RelativeLayoutPressTouchListener());
		
		// Starts the background loop that pulses the clue and help buttons.
		startAnimations();
	}
	
	@Override
	protected void onPause() {
	   super.onPause();
	   AppEventsLogger.deactivateApp(this);
	   saveLevelState();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
		((WordsInAPic2)getApplicationContext()).sendScreen("Game");
		if(isDailyLevel)
			((WordsInAPic2)getApplicationContext()).startDailyLevel(levelId);
		else
			((WordsInAPic2)getApplicationContext()).startLevel(levelId);
		
		// isInitialized is set in renderLevel only after the server answered, so a resume before
		// that answer starts another fetch.
		if(!isInitialized)
			loadLevel();
		
		refreshClues();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			return startDrag(v);
		}
		return false;
	}
	
	/**
	 * Skipped for ad-free users; otherwise a callback is registered first so that a successful
	 * video grants a free letter reveal.
	 */
	private void loadAd() {
		if(!((WordsInAPic2)getApplicationContext()).hasAdFree()) {
			((WordsInAPic2)getApplicationContext()).setVideoCallback(new WordsInAPic2.StatisticsVideoCallback() {
				@Override
				public void callback(boolean successful) {
					if(successful)
						revealLetterInRandomWord();
				}
			});
			((WordsInAPic2)getApplicationContext()).loadAd(GameActivity.this, false);
		}
	}
	
	private void goToStore() {
		Intent i = new Intent(GameActivity.this,StoreActivity.class);
		GameActivity.this.startActivity(i);
	}
	
	@SuppressWarnings("deprecation")
	private void shareButtonClicked() {
		final WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();

        
		if(wiap2.getBlockHelp()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.BLOCK_HELP_TITLE)
			       .setMessage(R.string.BLOCK_HELP_TEXT)
			       .setCancelable(false)
			       .setNegativeButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	  
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			if(isInitialized) {
				WordsInAPic2.showShareOptions(this, new WordsInAPic2.ShareOptionsCallback() {
					@Override
					public void  facebookClicked() {
						screenshot = WordsInAPic2.TakeScreenShot(GameActivity.this, false);
						shareFacebook();
					}
					@Override
					public void  instagramClicked() {
						screenshot = WordsInAPic2.TakeScreenShot(GameActivity.this, true);
						shareInstagram();
					}
					@Override
					public void  twitterClicked() {
						screenshot = WordsInAPic2.TakeScreenShot(GameActivity.this, false);
						shareTwitter();
					}
					@Override
					public void  smsClicked() {
						screenshot = WordsInAPic2.TakeScreenShot(GameActivity.this, false);
						shareSMS();
					}
					@Override
					public void  closeButtonClicked() {
						
					}
				});

			}
		}
		
	}
	
	private void shareFacebook() {
		// Does nothing when the share dialog cannot show photo content; otherwise it logs in
		// first, shows the share dialog on the UI thread, then asks the Graph API for the profile
		// and stores it.
		if (ShareDialog.canShow(SharePhotoContent.class)) {
			WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
			wiap2.loginFacebook(this, new WordsInAPic2.FacebookConnectCallback() {
				@Override
				public void loginCompleted(boolean successful) {
					if(successful) {
						runOnUiThread(new Runnable() {
					         public void run() {
					        	 try {
					        		 SharePhoto photo = new SharePhoto.Builder()
												 .setBitmap(screenshot)
												 .build();
									 SharePhotoContent content = new SharePhotoContent.Builder()
												 .addPhoto(photo)
												 .build();

									 ShareDialog.show(GameActivity.this, content);
								 }
					        	 catch (Exception e) {
									 // No implementation needed
								 }
					         }
					    });
						// Requests only id, names and email; email is read only when present,
						// gender is always sent as UNKNOWN and location as null.
						Bundle params = new Bundle();
			            params.putString("fields", "id,first_name,last_name,email");
						GraphRequest meRequest = new GraphRequest(
				                AccessToken.getCurrentAccessToken(), 
				                "/me", 
				                params, 
				                null, 
				                new GraphRequest.Callback() {
				            public void onCompleted(GraphResponse response) {
				                if (response != null && response.getError() == null) {
				                	JSONObject me = response.getJSONObject();
				                	try {
										String facebookId = me.getString("id");
										String firstname = me.getString("first_name");
										String lastname = me.getString("last_name");
										String gender = "UNKNOWN";
										String email = null;
										if(me.has("email"))
											email = me.getString("email");
										String location = null;
										saveFacebookUser(facebookId,firstname,lastname,gender,email,location);
									} catch (JSONException e) {
									}
				                }
				            }
				        });
						meRequest.executeAsync();
					}
				}

			});
		}
		
	}
	
	/**
	 * Posts the profile fields under short keys; a null name, email or gender becomes an empty
	 * string or UNKNOWN because a Hashtable rejects null values with a NullPointerException.
	 */
	private void saveFacebookUser(String facebookId,String firstname,String lastname,String gender,String email,String location) {
		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("fb_id", facebookId);
		params.put("fn", firstname != null ? firstname : "");
		params.put("ln", lastname != null ? lastname : "");
		params.put("e", email != null ? email : "");
		params.put("g", gender != null ? gender : "UNKNOWN");
		
		WordsInAPic2.doPostRequestToEndpoint("save-facebook-user.php", params, new WordsInAPic2.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					JSONObject jsonResults = new JSONObject(results);
					// A response with an error key, without a success key, or that is not valid
					// JSON all show the same connect-failed dialog; only a clean success marks the
					// account as connected.
					if(jsonResults.has("error") || !jsonResults.has("success")) {
						new AlertDialog.Builder(GameActivity.this)
					    .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
					    .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
					    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					            
					        }
					     })
					    .setIcon(android.R.drawable.ic_dialog_alert)
					     .show();
					}
					else {
						((WordsInAPic2)getApplicationContext()).setFacebookConnected(true);
					}
				} catch (JSONException e) {
					new AlertDialog.Builder(GameActivity.this)
				    .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
				    .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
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
	 * Writes the screenshot as a PNG named screenshot.png in the public Pictures directory,
	 * replacing an earlier one, recycles the bitmap, and sends it to the Twitter app with the
	 * share text. Any failure while preparing the file returns silently.
	 */
	private void shareTwitter() {

		File file = null;
		try {
			// Appending an empty string turns the File into its path.
			String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "";
			File f = new File(imagePath, "screenshot.png");
		    if(f != null)
		    	f.delete();
		    file = new File(imagePath, "screenshot.png");
        } catch(Exception e) {
            return;
        }		
		try {
			OutputStream fOut = new FileOutputStream(file);
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.close();
			// The bitmap is recycled right after it is written, so screenshot must be captured
			// again before the next share.
			screenshot.recycle();
			screenshot = null;
		} 
		catch (Exception e) { 
			return;
		}
		try {
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("image/png");

			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.LEVEL_HELP_SHARE_TWITTER_TEXT));
			shareIntent.setPackage("com.twitter.android");
			startActivity(shareIntent);
		}
		catch (Exception e) {
			// Starting the targeted intent fails when that app is absent, so the web compose page
			// opens instead with the text only, without the image.
			Intent i = new Intent();
	        i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.LEVEL_HELP_SHARE_TWITTER_TEXT));
	        i.setAction(Intent.ACTION_VIEW);
	        i.setData(Uri.parse("https://mobile.twitter.com/compose/tweet"));
	        startActivity(i);
		}
		
	}
	
	/**
	 * Writes the screenshot file the same way as shareTwitter, then hands it to a messaging app:
	 * from KitKat through ACTION_SEND with both EXTRA_TEXT and sms_body so either key reaches the
	 * app, before KitKat through ACTION_VIEW on an sms: URI.
	 */
	private void shareSMS() {
		
		File file = null;
		try {
			String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "";
			File f = new File(imagePath, "screenshot.png");
		    if(f != null)
		    	f.delete();
		    file = new File(imagePath, "screenshot.png");
		} catch(Exception e) {
		    return;
		}		
		try {
			OutputStream fOut = new FileOutputStream(file);
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.close();
			screenshot.recycle();
			screenshot = null;
		} 
		catch (Exception e) { 
			return;
		}
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {            // At least KitKat
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.LEVEL_HELP_SHARE_SMS_TEXT));
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            sendIntent.putExtra("sms_body", getResources().getString(R.string.LEVEL_HELP_SHARE_SMS_TEXT));

            if (defaultSmsPackageName != null) {                    // Can be null in case that there is no default, then the user would be able to choose
                                                                    // any app that support this intent.
                sendIntent.setPackage(defaultSmsPackageName);
            }
            startActivity(sendIntent);

        }
        else { // For earlier versions
        	Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", getResources().getString(R.string.LEVEL_HELP_SHARE_SMS_TEXT));
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(sendIntent);
        }
	}
	
	/**
	 * Pads the screenshot into a square whose side is its height, centred horizontally, then
	 * writes it as screenshot.png and sends it to the Instagram app; any failure on the way is
	 * swallowed.
	 */
	private void shareInstagram() {
		try {
			
			File file = null;
			// Example: a 720 by 1280 screenshot gives a 1280 by 1280 canvas, and the picture is
			// drawn from x = (1280 - 720) / 2 = 280 to x = 1000, leaving empty bands on both
			// sides.
			Bitmap out = Bitmap.createBitmap(screenshot.getHeight(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);

	        Canvas c=new Canvas(out);
	        c.drawBitmap(screenshot, 
	                         new Rect(0, 0, screenshot.getWidth(), screenshot.getHeight()), 
	                         new Rect((screenshot.getHeight()-screenshot.getWidth())/2, 0, 
	                        		  (screenshot.getHeight()-screenshot.getWidth())/2+screenshot.getWidth(), screenshot.getHeight()), 
	                         new Paint());
	        
	        screenshot.recycle();
			try {
				String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "";
				File f = new File(imagePath, "screenshot.png");
			    if(f != null)
			    	f.delete();
			    file = new File(imagePath, "screenshot.png");
	        } catch(Exception e) {
	            return;
	        }		
			try {
				OutputStream fOut = new FileOutputStream(file);
				out.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.close();
				out.recycle();
			} 
			catch (Exception e) { 
				return;
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("image/*");
			
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.LEVEL_HELP_SHARE_INSTAGRAM_TEXT));
			shareIntent.setPackage("com.instagram.android");
			startActivity(shareIntent);
		}
		catch (Exception e) {

		}
	}
	
	/**
	 * Nothing is saved once the level is complete, so a solved level is not restored half-filled,
	 * nor before the level has been rendered, so a stored state is not replaced by empty words.
	 * An empty target is stored with a JSON null for current_letter.
	 */
	private void saveLevelState() {
		try {
			if(!isComplete && isInitialized) {
				// Stored layout: the level id plus one array per word, each entry holding the
				// expected letter, the placed tile's text or null, and the lock flag, in target
				// order so restoreLevelState can match entries by index.
				JSONObject json = new JSONObject();
				WordsInAPic2 wordsInAPic = (WordsInAPic2)getApplicationContext();
				json.put("level", levelId);
				JSONArray word1Json = new JSONArray();
				for (LetterTarget letter : word1Letters) {
					JSONObject letterJson = new JSONObject();
					// Appending an empty string turns the char into a one-character string, the
					// form getLetter compares against.
					letterJson.put("letter", letter.letter+"");
					if(letter.currentLetter != null)
						letterJson.put("current_letter", letter.currentLetter.getText()+"");
					else
						letterJson.put("current_letter", null);
					letterJson.put("is_locked", letter.isLocked());
					word1Json.put(letterJson);
				}
				json.put("word1_letters", word1Json);
				
				JSONArray word2Json = new JSONArray();
				for (LetterTarget letter : word2Letters) {
					JSONObject letterJson = new JSONObject();
					letterJson.put("letter", letter.letter+"");
					if(letter.currentLetter != null)
						letterJson.put("current_letter", letter.currentLetter.getText()+"");
					else
						letterJson.put("current_letter", null);
					letterJson.put("is_locked", letter.isLocked());
					word2Json.put(letterJson);
				}
				json.put("word2_letters", word2Json);
				
				JSONArray word3Json = new JSONArray();
				for (LetterTarget letter : word3Letters) {
					JSONObject letterJson = new JSONObject();
					letterJson.put("letter", letter.letter+"");
					if(letter.currentLetter != null)
						letterJson.put("current_letter", letter.currentLetter.getText()+"");
					else
						letterJson.put("current_letter", null);
					letterJson.put("is_locked", letter.isLocked());
					word3Json.put(letterJson);
				}
				json.put("word3_letters", word3Json);
				// On a JSONException nothing is stored and the previous saved state stays as it
				// was.
				wordsInAPic.saveLevelState(levelId,json.toString());
			}
		}
		catch(JSONException e) {
			
		}
	}
	
	/**
	 * Returns the first tile in bank order whose text equals text and that is still VISIBLE, so
	 * tiles already hidden by a placement are passed over; returns null when no visible tile
	 * matches.
	 */
	private Button getLetter(String text) {
		for (Letter letter : letters) {
			if(letter.getText().toString().equals(text) && letter.getVisibility() == View.VISIBLE)
				return letter;
		}
		return null;
	}
	
	/**
	 * Reads the saved JSON and applies it only when its level field equals levelId. An entry is
	 * replayed only if it holds a tile and its index exists in the current word, so a shorter word
	 * ignores extra entries; the first visible tile with that text is placed, and the lock is
	 * restored only if the target is correct again. A malformed entry stops the replay at that
	 * point, leaving earlier targets filled and skipping checkCorrect.
	 */
	private void restoreLevelState() {
		WordsInAPic2 wordsInAPic = (WordsInAPic2)getApplicationContext();
		String levelState = wordsInAPic.getLevelState(levelId);
		if(levelState != null) {
			try {
				JSONObject levelJson = new JSONObject(levelState);
				int jsonLevel = levelJson.getInt("level");
				if(levelId == jsonLevel) {
					JSONArray word1Json = levelJson.getJSONArray("word1_letters");
					for(int i = 0; i < word1Json.length(); i++) {
						JSONObject letter = word1Json.getJSONObject(i);
						if(!letter.isNull("current_letter") && i < word1Letters.size()) {
							LetterTarget target = word1Letters.get(i);
							Button dropLetter = getLetter(letter.getString("current_letter"));
							target.setButton(dropLetter);
							if(letter.getBoolean("is_locked") && target.isCorrect())
								target.lockLetter();
						}
					}
					
					JSONArray word2Json = levelJson.getJSONArray("word2_letters");
					for(int i = 0; i < word2Json.length(); i++) {
						JSONObject letter = word2Json.getJSONObject(i);
						if(!letter.isNull("current_letter") && i < word2Letters.size()) {
							LetterTarget target = word2Letters.get(i);
							Button dropLetter = getLetter(letter.getString("current_letter"));
							target.setButton(dropLetter);
							if(letter.getBoolean("is_locked") && target.isCorrect())
								target.lockLetter();
						}
					}
					
					JSONArray word3Json = levelJson.getJSONArray("word3_letters");
					for(int i = 0; i < word3Json.length(); i++) {
						JSONObject letter = word3Json.getJSONObject(i);
						if(!letter.isNull("current_letter") && i < word3Letters.size()) {
							LetterTarget target = word3Letters.get(i);
							Button dropLetter = getLetter(letter.getString("current_letter"));
							target.setButton(dropLetter);
							if(letter.getBoolean("is_locked") && target.isCorrect())
								target.lockLetter();
						}
					}
				}
				// Runs after the replay so words completed before the pause are detected, locked
				// and counted again.
				checkCorrect();
			} catch (JSONException e) {
				
			}
		}
	}
	
	/**
	 * Counts a move on every touch-down, before knowing whether the tile is dropped on a target;
	 * daily and regular levels keep separate move counters. The touched view itself is passed as
	 * the drag info.
	 */
	public boolean startDrag(View v) {
		WordsInAPic2 wiap = (WordsInAPic2) getApplicationContext();
		if(isDailyLevel)
			wiap.incDailyLevelMoves(levelId);
		else
			wiap.incLevelMoves(levelId);
		
		// Let the DragController initiate a drag-drop sequence.
		// I use the dragInfo to pass along the object being dragged.
		View dragInfo = v;
		mDragController.startDrag(v, mDragLayer, dragInfo,
		DragController.DRAG_ACTION_MOVE);
		return true;
	}
	
	/**
	 * Clears the completion flag and the target lists, then posts the level id, Base64-encoded
	 * under lid, to the daily or regular endpoint. On success it stores the image URL, the three
	 * words and two flags and calls renderLevel; an error key, a missing field or any other
	 * exception closes the screen on the UI thread.
	 */
	private void loadLevel() {
		isComplete = false;
		word1Letters.clear();
		word2Letters.clear();
		word3Letters.clear();
		
		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("lid", Base64.encode((levelId+"").getBytes()));
		String url = "get-level.php";
		if(isDailyLevel)
			url = "get-daily-level.php";
		WordsInAPic2.doPostRequestToEndpoint(url, params, new WordsInAPic2.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					JSONObject jsonResults = new JSONObject(results);
					if(!jsonResults.has("error")) {
						JSONObject jsonData = jsonResults.getJSONObject("data");
						imageUrl = jsonData.getString("image_url");
						word1 = jsonData.getString("word1");
						word2 = jsonData.getString("word2");
						word3 = jsonData.getString("word3");
						// allow_ads counts as on when missing (default 1); super_purchase_active
						// counts as off when missing (default 0).
						allowAds = jsonData.optInt("allow_ads",1) == 1;
						superPurchaseEnabled = jsonData.optInt("super_purchase_active",0) == 1;
						renderLevel();
					}
					else {
						runOnUiThread(new Runnable() {
					         public void run() {
					        	 finish();
					         }
					    });
					}
				} catch (Exception e) {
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
	 * Posts with no parameters and shows the reveal_clues count; a missing field reads as 0
	 * through optInt, and an error response or a parse failure also shows 0. Rendering is posted
	 * to the UI thread because the callback touches a view.
	 */
	private void refreshClues() {
		WordsInAPic2.doPostRequestToEndpoint("get-user-clues.php", null, new WordsInAPic2.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					final JSONObject jsonResults = new JSONObject(results);
					if(!jsonResults.has("error")) {
						final int clues = jsonResults.optInt("reveal_clues");
						runOnUiThread(new Runnable() {
					         public void run() {
					        	 renderClues(clues);
					         }
					    });
					}
					else {
						runOnUiThread(new Runnable() {
					         public void run() {
					        	 renderClues(0);
					         }
					    });
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
				         public void run() {
				        	 renderClues(0);
				         }
				    });
				}
			}
		});
		
	}
	
	/**
	 * Counts above 500 show as "500+", zero and negative counts as "0". Examples: 501 shows
	 * "500+", 500 shows "500", -3 shows "0".
	 */
	private void renderClues(int clues) {
		TextView cluesCount = (TextView)findViewById(R.id.game_clueButton_text);
		if(clues > 0) {
			cluesCount.setText(clues > 500 ? "500+" : clues+"");
		}
		else
			cluesCount.setText("0");
		cluesCount.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Order matters: the targets and the tile bank must exist before restoreLevelState, which
	 * places tiles on targets. Restoring happens only on first render and only for regular levels,
	 * so daily levels start empty each time; the ad is requested at most once per instance, and
	 * the badge appears only for regular levels with the promotion active.
	 */
	private void renderLevel() {
		loadWords();
		loadLetters();
		loadImage();
		if(!isDailyLevel)
			refreshClues();
		
		if(!isInitialized) {
			isInitialized = true;
			if(!isDailyLevel)
				restoreLevelState();
		}
        
        if(!isDailyLevel)
        	checkPassedFriends();
        
		if(shouldLoadAd && allowAds) {
			shouldLoadAd = false;
			loadAd();
		}
		if(!isDailyLevel && superPurchaseEnabled)
			actionBarView.findViewById(R.id.actionBar_noticeCount).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Both halves are made fully opaque before their slide-in animations start.
	 */
	private void showView() {
		Animation slideInTop = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_from_top);
		Animation slideInBottom = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_from_bottom);
		findViewById(R.id.game_imageViewContainer).setAlpha(1);
		findViewById(R.id.game_imageViewContainer).startAnimation(slideInTop);
		findViewById(R.id.drag_layer).setAlpha(1);
		findViewById(R.id.drag_layer).startAnimation(slideInBottom);
	}
	
	/**
	 * Builds one horizontal row per word, with ids 2000, 2001 and 2002, each placed below the
	 * previous id and centred, and one target per uppercased character. Example: "Cat" yields
	 * three targets expecting C, A and T, appended to the word's list in that order.
	 */
	private void loadWords() {
		RelativeLayout wordsContainer = (RelativeLayout)findViewById(R.id.game_wordsContainer);
		wordsContainer.removeAllViews();
		
		int rows = 0;
		for (int i = 0; i < 3; i++) {
			String word = "";
			ArrayList<LetterTarget> letterArray = null;
			switch(i) { 
		    	case 0:  letterArray = word1Letters;
		    			 word = word1; 
		    	break;
		    	case 1: letterArray = word2Letters;
		    			word = word2; 
		    	break;
		   	 	case 2: letterArray = word3Letters;
		   	 			word = word3; 
		    	break;
		    }
			LinearLayout currentWord = new LinearLayout(this);
			currentWord.setId(2000 + i);
			currentWord.setOrientation(LinearLayout.HORIZONTAL);
			wordsContainer.addView(currentWord);
			rows++;
			// getLayoutParams returns RelativeLayout params here because addView without params
			// gives the child the parent's default layout params.
			RelativeLayout.LayoutParams currentWordLP = (RelativeLayout.LayoutParams)currentWord.getLayoutParams();
			if(rows > 0) {
				currentWordLP.addRule(RelativeLayout.BELOW, 2000 + i -1);
			}
			
			currentWordLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			currentWordLP.setMargins(0, 0, 0, 8);
			currentWord.setLayoutParams(currentWordLP);
			for(char c: word.toUpperCase().toCharArray()){
				LetterTarget letter = createWordLetter(c);
				letterArray.add(letter);
				currentWord.addView(letter);
				LinearLayout.LayoutParams letterLP = (LinearLayout.LayoutParams)letter.getLayoutParams();
				letterLP.rightMargin = 1;
				letter.setLayoutParams(letterLP);
			}
		}
	}
	
	/**
	 * Each target is registered as a drop target and reports to this activity; if creation throws,
	 * the screen finishes and null is returned.
	 */
	private LetterTarget createWordLetter(char letter) {
		try {
			LetterTarget target = new LetterTarget(this, mDragController, mDragLayer, false);
			target.setLetter(letter);
			target.setEventListener(this);
			mDragController.addDropTarget(target);
			return target;
		} catch (Exception e) {
			finish();
			return null;
		}
	}
	
	/**
	 * Keeps the first occurrence of each character, in order; the comparison is case-sensitive.
	 * Example: "BANANA" becomes "BAN".
	 */
	static String removeDuplicates(String s) {
	    StringBuilder noDupes = new StringBuilder();
	    for (int i = 0; i < s.length(); i++) {
	        String si = s.substring(i, i + 1);
	        if (noDupes.indexOf(si) == -1) {
	            noDupes.append(si);
	        }
	    }
	    return noDupes.toString();
	}
	
	/**
	 * Joins and uppercases the three words, shuffles the characters by repeatedly removing a
	 * random index, and creates one tile per character. Equal characters share one slot that
	 * stacks its tiles, and slots are laid out eight per row.
	 */
	private void loadLetters() {
		String letterString = word1 + word2 + word3;
		letterString = letterString.toUpperCase();
		List<Character> characters = new ArrayList<Character>();

        for(char c:letterString.toCharArray()){
            characters.add(c);
        }
        StringBuilder output = new StringBuilder(letterString.length());
        while(characters.size()!=0){
            // Math.random() is below 1, so the index is always from 0 to size - 1.
            int randPicker = (int)(Math.random()*characters.size());
            output.append(characters.remove(randPicker));
        }
        letterString = output.toString();
		
		RelativeLayout lettersContainer = (RelativeLayout)findViewById(R.id.game_lettersContainer);
		lettersContainer.removeAllViews();
		
		// Slot width in pixels for eight per row after 20 pixels of padding, rounded to nearest.
		// Example: a 1080-pixel-wide screen gives (1060 / 8) + 0.5 = 133.
		int pixels = (int) (((getResources().getDisplayMetrics().widthPixels) - 20) / 8f + 0.5f);  // 8 letters per row
		
		LinearLayout.LayoutParams lettersContainerLP = (LinearLayout.LayoutParams)lettersContainer.getLayoutParams();
		
		// The bank height follows the number of distinct characters, one row per started group of
		// eight, at most four rows. Example: 10 distinct with 133-pixel slots gives two rows,
		// (int)(133 * 1.12 * 2 + 10) = 307.
		String uniqueString = removeDuplicates(letterString);
		if(uniqueString.length() > 24)
			lettersContainerLP.height = (int) (pixels * 1.12 * 4 + 10); 
		else if(uniqueString.length() > 16)
			lettersContainerLP.height = (int) (pixels * 1.12 * 3 + 10);
		else if(uniqueString.length() > 8)
			lettersContainerLP.height = (int) (pixels * 1.12 * 2 + 10);
		else
			lettersContainerLP.height = (int) (pixels * 1.12 * 1 + 10); 
		
		lettersContainer.setLayoutParams(lettersContainerLP);
		
		int rowCount = 0;
		int rows = 0;
		int lastRowId = 1000;
		LinearLayout currentRow = null;
		if(letters == null)
			letters = new ArrayList<Letter>();
		else
			letters.clear();
		// Maps each character to its slot; a repeated character reuses the slot and only raises
		// its count, so only new slots advance rowCount. Example: "APPLE" makes four slots, with
		// the P slot holding two tiles.
		HashMap<String,LetterContainer> existingContainers = new HashMap<String,LetterContainer>();
		for(char c: letterString.toCharArray()){
			Letter letter = createButton(c);
			letters.add(letter);
			LetterContainer parent;
			
			if(existingContainers.containsKey(c+""))
				parent = existingContainers.get(c+"");
			else {
				parent = new LetterContainer(this);
				parent.setLayoutParams(new RelativeLayout.LayoutParams(letter.getLayoutParams().width, letter.getLayoutParams().height));
				existingContainers.put(c+"", parent);
				// A new row starts when the current one has eight slots or none exists yet; row
				// ids count up from 1001 and each row sits below the row with the previous id.
				if(rowCount == 8 || currentRow == null) {
					rowCount = 0;
					currentRow = new LinearLayout(this);
					currentRow.setId(lastRowId+1);
					currentRow.setOrientation(LinearLayout.HORIZONTAL);
					lettersContainer.addView(currentRow);
					rows++;
					lastRowId = lastRowId+1;
					RelativeLayout.LayoutParams currentRowLP = (RelativeLayout.LayoutParams)currentRow.getLayoutParams();
					if(rows > 0) {
						currentRowLP.addRule(RelativeLayout.BELOW, lastRowId - 1);
					}
					
					currentRowLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
					currentRow.setLayoutParams(currentRowLP);
				}
				currentRow.addView(parent);
				LinearLayout.LayoutParams letterLP = (LinearLayout.LayoutParams)parent.getLayoutParams();
				letterLP.rightMargin = 1;
				parent.setLayoutParams(letterLP);
				
				rowCount++;
			}
			
			// Each tile is wrapped in its own RelativeLayout inside the slot; the reveal code
			// relies on this nesting when it reaches the slot through getParent().getParent().
			RelativeLayout letterContainer = new RelativeLayout(this);
			parent.addView(letterContainer);
			letterContainer.addView(letter);
			parent.incCount();
		}
		
	}
	
	private Letter createButton(char letter) {
		Letter letterButton = new Letter(this, letter);
		letterButton.setOnTouchListener(this);
		return letterButton;
	}
	
	/**
	 * Downloads on a new thread and then sets the bitmap and runs the slide-in on the UI thread,
	 * even when the download returned null.
	 */
	private void loadImage() {
		final ImageView imageView = (ImageView)findViewById(R.id.game_imageView);
		new Thread(new Runnable() {
	         public void run() {
	        	image = getBitmapFromUrl(imageUrl);
	        	runOnUiThread(new Runnable() {
			         public void run() {
			        	 imageView.setImageBitmap(image);
			        	 showView();
			         }
			    });
	         }
	    }).start();
	}
	
	/** 
	 * Loads an image from the web, returns null on failure
	 */
	private Bitmap getBitmapFromUrl(String imageUrl) {
		// The first decode with inJustDecodeBounds reads only the dimensions and builds no bitmap,
		// so the stream is opened again for the real decode; both connections wait up to 60
		// seconds to connect and to read.
		Bitmap bitmap = null;
		try
		{
			URLConnection conn = new URL(imageUrl).openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			BitmapFactory.Options o = new BitmapFactory.Options(); 
			o.inJustDecodeBounds = true;
			o.inInputShareable = true;
			InputStream in = (InputStream) conn.getContent();
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			
			// A sample size of 1 decodes at full resolution.
			final int SIZE = 1;  // we need the original size
			int scale = SIZE;
			BitmapFactory.Options o2 = new BitmapFactory.Options(); 
			o2.inSampleSize = scale;
			o2.inInputShareable = true;
			o2.inPurgeable = true;
			conn = new URL(imageUrl).openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			in = (InputStream) conn.getContent();
			bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
		}
		catch(OutOfMemoryError e)
		{}
		catch(Exception e)
		{}
		
		return bitmap;
	}
	
	/**
	 * Sets isComplete so saveLevelState stops writing, then posts the moves, time and clues used
	 * (clues count 0 on daily levels) to the matching results endpoint. On success the stored
	 * level is reset and the response decides the next screen: a non-null reward opens the reward
	 * screen first, otherwise the completion screen opens directly; an error or exception closes
	 * this screen.
	 */
	private void showLevelComplete() {
		isComplete = true;
		
		final WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
		moves = isDailyLevel ? wiap2.getDailyLevelMoves(levelId) : wiap2.getLevelMoves(levelId);
		clues = isDailyLevel ? 0 : wiap2.getLevelClues(levelId);
		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("lid", Base64.encode((levelId+"").getBytes()));
		params.put("t", (isDailyLevel ? wiap2.getDailyLevelTime(levelId) : wiap2.getLevelTime(levelId))+"");
		params.put("c", clues+"");
		params.put("m", moves + "");
		String url = "save-level-results.php";
		if(isDailyLevel)
			url = "save-daily-level-results.php";
		WordsInAPic2.doPostRequestToEndpoint(url, params, new WordsInAPic2.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					JSONObject jsonResults = new JSONObject(results);
					if(!jsonResults.has("error")) {
						wiap2.resetLevel(levelId, true);
						// Both values are kept in fields because they are only used later, when
						// the completion screen returns to onActivityResult.
						allCompleted = jsonResults.optInt("all_completed") == 1;
						nextLevelId = jsonResults.optLong("next_level_id");
						if(jsonResults.has("reward") && !jsonResults.isNull("reward")) {
							Intent newRewardIntent = new Intent(GameActivity.this,ReceivedRewardActivity.class);
							newRewardIntent.putExtra("reward", jsonResults.getJSONObject("reward").toString());
							startActivityForResult(newRewardIntent, 10001);
							overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
						}
						else {
							runOnUiThread(new Runnable() {
						         public void run() {
						        	 Intent intent = new Intent(GameActivity.this,LevelCompletedActivity.class);
										if(isDailyLevel)
											intent.putExtra("daily_level", 1);
										intent.putExtra("image_url", imageUrl);
										intent.putExtra("word1", word1);
										intent.putExtra("word2", word2);
										intent.putExtra("word3", word3);
										intent.putExtra("level_id", levelId);
										intent.putExtra("moves", moves);
										intent.putExtra("clues", clues);
										// Daily levels use request code 10003 so onActivityResult
										// just finishes; regular levels use 10002, which returns
										// the next level to the caller.
										startActivityForResult(intent, isDailyLevel ? 10003 : 10002);
										overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
						         }
						    });
						}
					}
					else {
						runOnUiThread(new Runnable() {
					         public void run() {
					        	 finish();
					         }
					    });
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
				         public void run() {
				        	 finish();
				         }
				    });
				}
			}
		});
	}

	@Override
	public void checkCorrect() {
		// Until all three target lists are filled nothing is judged, so calls before loadWords
		// finishes do nothing.
		if(word1Letters.size()!=0 && word2Letters.size()!=0 && word3Letters.size()!=0)  // All words must have letters
		{
			boolean word1AllSet = false;
			boolean word2AllSet = false;
			boolean word3AllSet = false;
			
			// checkWord gives 0 when some target is empty, 1 when all are filled but some are
			// wrong, and 2 when every target is correct.
			int checkWord = checkWord(1);
			word1AllSet = checkWord == 1 || checkWord == 2;
			word1Complete = checkWord == 2;
			checkWord = checkWord(2);
			word2AllSet = checkWord == 1 || checkWord == 2;
			word2Complete = checkWord == 2;
			checkWord = checkWord(3);
			word3AllSet = checkWord == 1 || checkWord == 2;
			word3Complete = checkWord == 2;
			
			// A filled but wrong word is still accepted when its tiles spell another unsolved word
			// of the same length; flipLetters then swaps the expected letters of the two rows.
			// Example: words CAT and DOG with D, O, G placed in row 1: row 2 is unsolved, both
			// have three letters and the tiles match row 2's letters, so row 1 now expects DOG,
			// row 2 expects CAT, and word 1 counts as solved.
			if(word1AllSet && !word1Complete) {
				if(!word2Complete && word1Letters.size() == word2Letters.size() && areLettersCorrect(word1Letters, word2Letters)) {
					flipLetters(word1Letters, word2Letters);
					word1Complete = true;
				}
				// Tried only when the swap with word 2 did not already solve word 1.
				if(!word3Complete && !word1Complete && word1Letters.size() == word3Letters.size() && areLettersCorrect(word1Letters, word3Letters)) {
					flipLetters(word1Letters, word3Letters);
					word1Complete = true;
				}
				// The incorrect sound plays only for a fully filled word that matched no row.
				if(!word1Complete && ((WordsInAPic2)getApplicationContext()).getSoundsOn())
					((WordsInAPic2)getApplicationContext()).playIncorrectSound();
			}
			// Unlocked targets are locked and the correct sound played only once per solved word;
			// on later calls every target is already locked, so no sound repeats.
			if(word1Complete) {
				boolean anyUnlocked = false;
				for(LetterTarget target : word1Letters) {
					if(!target.isLocked())
						anyUnlocked = true;
				}
				if(anyUnlocked) {
					correctAnimation(1);
					for(LetterTarget target : word1Letters) {
						if(!target.isLocked())
							target.lockLetter();
					}
				}
			}
			if(word2AllSet && !word2Complete) {
				if(!word1Complete && word2Letters.size() == word1Letters.size() && areLettersCorrect(word2Letters, word1Letters)) {
					flipLetters(word2Letters, word1Letters);
					word2Complete = true;
				}
				if(!word3Complete && !word2Complete && word2Letters.size() == word3Letters.size() && areLettersCorrect(word2Letters, word3Letters)) {
					flipLetters(word2Letters, word3Letters);
					word2Complete = true;
				}
				if(!word2Complete && ((WordsInAPic2)getApplicationContext()).getSoundsOn())
					((WordsInAPic2)getApplicationContext()).playIncorrectSound();
			}
			if(word2Complete) {
				boolean anyUnlocked = false;
				for(LetterTarget target : word2Letters) {
					if(!target.isLocked())
						anyUnlocked = true;
				}
				if(anyUnlocked) {
					correctAnimation(2);
					for(LetterTarget target : word2Letters) {
						if(!target.isLocked())
							target.lockLetter();
					}
				}
			}
			if(word3AllSet && !word3Complete) {
				if(!word1Complete && word3Letters.size() == word1Letters.size() && areLettersCorrect(word3Letters, word1Letters)) {
					flipLetters(word3Letters, word1Letters);
					word3Complete = true;
				}
				if(!word2Complete && !word3Complete && word3Letters.size() == word2Letters.size() && areLettersCorrect(word3Letters, word2Letters)) {
					flipLetters(word3Letters, word2Letters);
					word3Complete = true;
				}
				if(!word3Complete && ((WordsInAPic2)getApplicationContext()).getSoundsOn())
					((WordsInAPic2)getApplicationContext()).playIncorrectSound();
			}
			if(word3Complete) {
				boolean anyUnlocked = false;
				for(LetterTarget target : word3Letters) {
					if(!target.isLocked())
						anyUnlocked = true;
				}
				if(anyUnlocked) {
					correctAnimation(3);
					for(LetterTarget target : word3Letters) {
						if(!target.isLocked())
							target.lockLetter();
					}
				}
			}
			
			// When all three words are solved, a background thread waits one second before
			// showLevelComplete runs on the UI thread; the later two-second sleep only delays the
			// end of that thread.
			if(word1Complete && word2Complete && word3Complete) {
				new Thread(new Runnable() {
			         public void run() {
			        	 try {
			        		 Thread.sleep(1000);
			     		} catch (InterruptedException e) {
			     			
			     		}
			        	 runOnUiThread(new Runnable() {
					         public void run() {
					        	 showLevelComplete();
					         }
					    });
			        	 try {
			        		 Thread.sleep(2000);
			     		} catch (InterruptedException e) {
			     			
			     		}
			        	  
			         }
			    }).start();
				
			}
			
		}
	}
	
	/**
	 * Plays the correct sound when sounds are on; nothing is animated.
	 */
	private void correctAnimation(int word) {
		if(((WordsInAPic2)getApplicationContext()).getSoundsOn())
			((WordsInAPic2)getApplicationContext()).playCorrectSound();
	}
	
	/**
	 * Compares the tile placed at each index of word with the letter otherWord expects at the same
	 * index. Callers reach it only when checkWord reported every target of word set and both lists
	 * have the same size, so indexes stay in range.
	 */
	private boolean areLettersCorrect(ArrayList<LetterTarget> word, ArrayList<LetterTarget> otherWord) {
		boolean correct = true;
		for(int i = 0; i < word.size(); i++) {
			LetterTarget word1Letter = word.get(i);
			LetterTarget word2Letter = otherWord.get(i);
			if(!word1Letter.currentLetter.getText().equals(word2Letter.letter + ""))
				correct = false;
		}
		return correct;
	}
	
	/**
	 * Swaps only the expected letters index by index; the placed tiles stay where they are.
	 */
	private void flipLetters(ArrayList<LetterTarget> word, ArrayList<LetterTarget> otherWord) {
		for(int i = 0; i < word.size(); i++) {
			LetterTarget word1Letter = word.get(i);
			LetterTarget word2Letter = otherWord.get(i);
			char tmpLetter = word2Letter.letter;
			word2Letter.letter = word1Letter.letter;
			word1Letter.letter = tmpLetter;
		}
	}
	
	/**
	 * Callers pass 1, 2 or 3. An empty list counts as complete, which checkCorrect avoids by
	 * checking sizes first.
	 */
	public int checkWord(int word) {
		ArrayList<LetterTarget> wordLetters = null;
		switch(word) { 
	    	case 1:  wordLetters = word1Letters; break;
	    	case 2: wordLetters = word2Letters; break;
	   	 	case 3: wordLetters = word3Letters; break;
	    }
		
		boolean wordComplete = true;
		boolean wordAllSet = true;
		for (LetterTarget target : wordLetters) {
			if(!target.isCorrect())
				wordComplete = false;
			if(!target.isSet())
				wordAllSet = false;
		}
		// Example: targets all filled with one wrong tile gives wordComplete false and wordAllSet
		// true, so 1.
		return wordComplete ? 2 : wordAllSet && !wordComplete ? 1 : 0; // 0: not all set, 1: all set but incorrect, 2: complete
	}
	
	/**
	 * Reveals in the first unsolved word in the order 1, 2, 3, without the server call, as the
	 * reward for a watched video.
	 */
	public void revealLetterInRandomWord() {
		if(!word1Complete)
			revealLetterInWord(1, true);
		else if(!word2Complete)
			revealLetterInWord(2, true);
		else if(!word3Complete)
			revealLetterInWord(3, true);
	}
	
	/**
	 * The paid form, used by the word chooser; the server deducts a clue before the letter is
	 * shown.
	 */
	public void revealLetterInWord(int word) {
		revealLetterInWord(word, false);
	}
	
	/**
	 * Does nothing when every target of the word is locked. Otherwise it picks a random unlocked
	 * target: if it already holds the right tile it is only revealed, otherwise a matching tile
	 * not locked on any target is moved onto it. Unless free, the change waits for the reveal
	 * endpoint, where code 4 means no clues left and offers the store, and any other error or
	 * exception shows a generic dialog and shows 0 clues.
	 */
	public void revealLetterInWord(final int word, final boolean free) {
		ArrayList<LetterTarget> wordLetters = null;
		switch(word) { 
	    	case 1:  wordLetters = word1Letters; break;
	    	case 2: wordLetters = word2Letters; break;
	   	 	case 3: wordLetters = word3Letters; break;
	    }

		Random rand = new Random();
		boolean letterFound = false;
		
		boolean allLocked = true;
		for(int i = 0; i < wordLetters.size(); i++) {
			if(!wordLetters.get(i).isLocked())
				allLocked = false;
		}
		if(!allLocked) {
		
			LetterTarget letterTarget = null;
			// Ends because at least one unlocked target exists; random indexes are drawn until one
			// of them is hit.
			while(!letterFound) {
				int index = rand.nextInt(wordLetters.size());
				letterTarget = wordLetters.get(index);
				if(!letterTarget.isLocked())
					break;
			}
			if(letterTarget.isCorrect()) {
				final LetterTarget letterTargetToReveal = letterTarget;
				if(!free) {
					Dictionary<String, String> params = new Hashtable<String, String>();
					params.put("lid", levelId+"");
					
					WordsInAPic2.doPostRequestToEndpoint("use-reveal-clue.php", params, new WordsInAPic2.PostRequestCallback() {
						@Override
						public void requestCompleted(String results) {
							try {
								// Cleared as soon as the server answers, whatever the answer, so
								// the chooser can start another reveal.
								isRevealing = false;
								JSONObject jsonResults = new JSONObject(results);
								if(!jsonResults.has("error")) {
									runOnUiThread(new Runnable() {
								         public void run() {
								        	 ((WordsInAPic2)getApplicationContext()).playRevealSound();
							    			 WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
							    			 // Clues used are counted per level only for regular
							    			 // levels; daily results always send 0.
							    			 if(!isDailyLevel)
							    				 wiap2.incLevelClues(levelId);
							    			 letterTargetToReveal.reveal();
							    			 refreshClues();
							    			 checkCorrect();
											 AppEventsLogger.newLogger(GameActivity.this).logEvent("fb_mobile_spent_credits", 1);
								         }
								    });
								}
								else {
									int code = jsonResults.optInt("code");
									switch(code) {
										case 4: runOnUiThread(new Runnable() {
								         public void run() {
							        		AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
											builder.setTitle(R.string.USE_CLUE_REVEAL_CLUE_NO_CLUES_TITLE)
											       .setMessage(R.string.USE_CLUE_REVEAL_CLUE_NO_CLUES_TEXT)
											       .setCancelable(false)
											       .setPositiveButton(getResources().getText(R.string.USE_CLUE_GET_MORE), new DialogInterface.OnClickListener() {
											           public void onClick(DialogInterface dialog, int id) {
											        	  goToStore();
											           }
											       })
											       .setNegativeButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
											           public void onClick(DialogInterface dialog, int id) {
											        	  
											           }
											       });
											AlertDialog alert = builder.create();
											alert.show();
											renderClues(0);
								         }
										});	
											break;
										default:
											runOnUiThread(new Runnable() {
										         public void run() {
									        		AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
													builder.setTitle(R.string.USE_CLUE_UNKNOWN_ERROR_TITLE)
													       .setMessage(R.string.USE_CLUE_UNKNOWN_ERROR_TEXT)
													       .setCancelable(false)
													       .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
													           public void onClick(DialogInterface dialog, int id) {
													        	  
													           }
													       });
													AlertDialog alert = builder.create();
													alert.show();
													renderClues(0);
										         }
											});	
												break;
									}
								}
							} 
							catch (Exception e) {
								runOnUiThread(new Runnable() {
						         public void run() {
					        		AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
									builder.setTitle(R.string.USE_CLUE_UNKNOWN_ERROR_TITLE)
									       .setMessage(R.string.USE_CLUE_UNKNOWN_ERROR_TEXT)
									       .setCancelable(false)
									       .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int id) {
									        	  
									           }
									       });
									AlertDialog alert = builder.create();
									alert.show();
									renderClues(0);
						         }
								});	
							  
							}
						}
					});
				}
				else {
					isRevealing = false;
					runOnUiThread(new Runnable() {
				         public void run() {
				        	 ((WordsInAPic2)getApplicationContext()).playRevealSound();
			    			 WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
			    			 if(!isDailyLevel)
			    				 wiap2.incLevelClues(levelId);
			    			 letterTargetToReveal.reveal();
			    			 refreshClues();
			    			 checkCorrect();
							 AppEventsLogger.newLogger(GameActivity.this).logEvent("fb_mobile_spent_credits", 1);
				         }
				    });
				}
			}
			else {
				// Walks the bank for a tile with the expected character that is not the placed
				// tile of a locked target, stopping at the first one found. Without a stop, letter
				// is left on the last tile examined, which is why the character is tested again
				// after the loop.
				Letter letter = null;
				for(int j = 0; j < letters.size(); j++) {
					letter = letters.get(j);
					if(letter.getText().toString().equals(letterTarget.letter+"")) {
						boolean letterLocked = false;
						for (LetterTarget currentTarget : word1Letters) {
							if(currentTarget.currentLetter == letter && currentTarget.isLocked())
								letterLocked = true;
						}
						for (LetterTarget currentTarget : word2Letters) {
							if(currentTarget.currentLetter == letter && currentTarget.isLocked())
								letterLocked = true;
						}
						for (LetterTarget currentTarget : word3Letters) {
							if(currentTarget.currentLetter == letter && currentTarget.isLocked())
								letterLocked = true;
						}
						
						if(!letterLocked) 
							break;
					}
				}
				
				if(letter != null && letter.getText().toString().equals(letterTarget.letter+"")) {
					final LetterTarget letterTargetToReveal = letterTarget;
					final Button letterToReveal = letter;
					if(!free) {
						Dictionary<String, String> params = new Hashtable<String, String>();
						params.put("lid", levelId+"");
						
						WordsInAPic2.doPostRequestToEndpoint("use-reveal-clue.php", params, new WordsInAPic2.PostRequestCallback() {
							@Override
							public void requestCompleted(String results) {
								try {
									isRevealing = false;
									JSONObject jsonResults = new JSONObject(results);
									if(!jsonResults.has("error")) {
										runOnUiThread(new Runnable() {
									         public void run() {
									        	 // Takes the chosen tile off whichever target
									        	 // currently holds it, first match in each word, so
									        	 // it cannot sit on two targets.
									        	 for (LetterTarget currentTarget : word1Letters) {
												 	if(currentTarget.currentLetter == letterToReveal) {
														currentTarget.setButton(null);
														break;
														
													}
												 }
												 for (LetterTarget currentTarget : word2Letters) {
												 	if(currentTarget.currentLetter == letterToReveal) {
												 		currentTarget.setButton(null);
												 		break;
												 	}
												 }
												 for (LetterTarget currentTarget : word3Letters) {
												 	if(currentTarget.currentLetter == letterToReveal) {
												 		currentTarget.setButton(null);
														break;
												 	}
												 }
												 // The target's current wrong tile goes back to the
												 // bank: it becomes visible and its slot count is
												 // raised.
												 if(letterTargetToReveal.currentLetter != null) {
													 letterTargetToReveal.currentLetter.setVisibility(View.VISIBLE);
													 ((LetterContainer)letterTargetToReveal.currentLetter.getParent().getParent()).incCount();
												 	 letterTargetToReveal.currentLetter = null;
												 }
											 	 letterTargetToReveal.currentLetter = letterToReveal;
											 	 // The revealed tile leaves the bank, so it is hidden
											 	 // and its slot count lowered; the slot is reached
											 	 // through the two wrapper levels built in
											 	 // loadLetters.
											 	 letterToReveal.setVisibility(View.GONE);
											 	 ((LetterContainer)letterToReveal.getParent().getParent()).decCount();
										    	 WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
										    	 if(!isDailyLevel)
										    		 wiap2.incLevelClues(levelId);
										    	 ((WordsInAPic2)getApplicationContext()).playRevealSound();
										    	 letterTargetToReveal.reveal();
										    	 refreshClues();
										    	 checkCorrect();
												 AppEventsLogger.newLogger(GameActivity.this).logEvent("fb_mobile_spent_credits", 1);
									         }
									    });
									}
									else {
										int code = jsonResults.optInt("code");
										switch(code) {
											case 4: runOnUiThread(new Runnable() {
									         public void run() {
								        		AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
												builder.setTitle(R.string.USE_CLUE_REVEAL_CLUE_NO_CLUES_TITLE)
												       .setMessage(R.string.USE_CLUE_REVEAL_CLUE_NO_CLUES_TEXT)
												       .setCancelable(false)
												       .setPositiveButton(getResources().getText(R.string.USE_CLUE_GET_MORE), new DialogInterface.OnClickListener() {
												           public void onClick(DialogInterface dialog, int id) {
												        	  goToStore();
												           }
												       })
												       .setNegativeButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
												           public void onClick(DialogInterface dialog, int id) {
												        	  
												           }
												       });
												AlertDialog alert = builder.create();
												alert.show();
												renderClues(0);
									         }
											});	
												break;
											default:
												runOnUiThread(new Runnable() {
											         public void run() {
										        		AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
														builder.setTitle(R.string.USE_CLUE_UNKNOWN_ERROR_TITLE)
														       .setMessage(R.string.USE_CLUE_UNKNOWN_ERROR_TEXT)
														       .setCancelable(false)
														       .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
														           public void onClick(DialogInterface dialog, int id) {
														        	  
														           }
														       });
														AlertDialog alert = builder.create();
														alert.show();
														renderClues(0);
											         }
												});	
													break;
										}
									}
								} 
								catch (Exception e) {
									runOnUiThread(new Runnable() {
							         public void run() {
						        		AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
										builder.setTitle(R.string.USE_CLUE_UNKNOWN_ERROR_TITLE)
										       .setMessage(R.string.USE_CLUE_UNKNOWN_ERROR_TEXT)
										       .setCancelable(false)
										       .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
										           public void onClick(DialogInterface dialog, int id) {
										        	  
										           }
										       });
										AlertDialog alert = builder.create();
										alert.show();
										renderClues(0);
							         }
									});	
								  
								}
							}
						});
					}
					else {
						isRevealing = false;
						runOnUiThread(new Runnable() {
					         public void run() {
							 	 
							 	for (LetterTarget currentTarget : word1Letters) {
								 	if(currentTarget.currentLetter == letterToReveal) {
										currentTarget.setButton(null);
										break;
										
									}
								 }
								 for (LetterTarget currentTarget : word2Letters) {
								 	if(currentTarget.currentLetter == letterToReveal) {
								 		currentTarget.setButton(null);
								 		break;
								 	}
								 }
								 for (LetterTarget currentTarget : word3Letters) {
								 	if(currentTarget.currentLetter == letterToReveal) {
								 		currentTarget.setButton(null);
										break;
								 	}
								 }
								 if(letterTargetToReveal.currentLetter != null) {
									 letterTargetToReveal.currentLetter.setVisibility(View.VISIBLE);
									 ((LetterContainer)letterTargetToReveal.currentLetter.getParent().getParent()).incCount();
								 	 letterTargetToReveal.currentLetter = null;
								 }
							 	 letterTargetToReveal.currentLetter = letterToReveal;
							 	 letterToReveal.setVisibility(View.GONE);
							 	 ((LetterContainer)letterToReveal.getParent().getParent()).decCount();
						    	 WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
						    	 if(!isDailyLevel)
						    		 wiap2.incLevelClues(levelId);
						    	 ((WordsInAPic2)getApplicationContext()).playRevealSound();
						    	 letterTargetToReveal.reveal();
						    	 refreshClues();
						    	 checkCorrect();
					         }
					    });
					}
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 10001) {
			Intent intent = new Intent(GameActivity.this,LevelCompletedActivity.class);
			intent.putExtra("image_url", imageUrl);
			intent.putExtra("word1", word1);
			intent.putExtra("word2", word2);
			intent.putExtra("word3", word3);
			intent.putExtra("level_id", levelId);
			intent.putExtra("moves", moves);
			intent.putExtra("clues", clues);
			startActivityForResult(intent, 10002);
			overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
		}
		else if(requestCode == 10002) {
			if(allCompleted) {
				FlurryAgent.logEvent("Completed package");
				Intent i = new Intent();
				i.putExtra("all_completed", true);
				setResult(RESULT_OK, i);
				finish();
			}
			else {
				Intent i = new Intent();
				i.putExtra("next_level_id", nextLevelId);
				setResult(RESULT_OK, i);
				finish();
			}
		}
		else if(requestCode == 10003) {
			FlurryAgent.logEvent("Completed daily level");
			finish();
		}
		else if(requestCode != 20001) {
			((WordsInAPic2)getApplicationContext()).getCallbackManager().onActivityResult(requestCode, resultCode, data);
		}
		
		
	}
	
	public void showWordChooserView() { // shows the word chooser for revealing a letter
		// Rows of solved words are hidden before the chooser is shown, so only unsolved words can
		// be picked.
		final View wordChooserView = getLayoutInflater().inflate(R.layout.words_chooser_view, null);
		if(word1Complete)
			wordChooserView.findViewById(R.id.wordChooser_word1Container).setVisibility(View.GONE);
		if(word2Complete)
			wordChooserView.findViewById(R.id.wordChooser_word2Container).setVisibility(View.GONE);
		if(word3Complete)
			wordChooserView.findViewById(R.id.wordChooser_word3Container).setVisibility(View.GONE);
		
		final RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.rootLayout);
		rootLayout.addView(wordChooserView);
		final Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_down);
		// Every exit plays the slide-out animation, whose end removes the chooser from the root
		// layout.
		animationOut.setAnimationListener(new Animation.AnimationListener() {

	        @Override
	        public void onAnimationStart(Animation animation) {

	        }

	        @Override
	        public void onAnimationEnd(Animation animationOut) {
	        	rootLayout.removeView(wordChooserView);
	 
	        }

	        @Override
	        public void onAnimationRepeat(Animation animation) {

	        }
	    });
		
		// The cast works because addView without params gave the chooser RelativeLayout default
		// params; it is then pinned to the bottom.
		RelativeLayout.LayoutParams wordChooserViewLP = (RelativeLayout.LayoutParams)wordChooserView.getLayoutParams();
		wordChooserViewLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		wordChooserView.setLayoutParams(wordChooserViewLP);
		Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		
		
		wordChooserView.findViewById(R.id.wordChooser_word1Button).setOnTouchListener(new ButtonPressTouchListener());
		((Button)wordChooserView.findViewById(R.id.wordChooser_word1Button)).setTypeface(titanOne);
		wordChooserView.findViewById(R.id.wordChooser_word1Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chooser slides out at once; a background thread then starts a reveal only if
				// none is pending, waits 300 ms and runs the paid reveal on the UI thread.
				wordChooserView.startAnimation(animationOut);
				new Thread(new Runnable() {
			         public void run() {
			        	 if(!isRevealing) {
			        		 isRevealing = true;
			        		 try {
								Thread.sleep(300);
						 	 } catch (InterruptedException e) {
						
						 	 }
			        		 runOnUiThread(new Runnable() {
						         public void run() {
						        	 revealLetterInWord(1);
						         }
						     });
			        	 }
			         }
			    }).start();
			}
		});
		
		wordChooserView.findViewById(R.id.wordChooser_word2Button).setOnTouchListener(new ButtonPressTouchListener());
		((Button)wordChooserView.findViewById(R.id.wordChooser_word2Button)).setTypeface(titanOne);
		wordChooserView.findViewById(R.id.wordChooser_word2Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wordChooserView.startAnimation(animationOut);
				new Thread(new Runnable() {
			         public void run() {
			        	 if(!isRevealing) {
			        		 isRevealing = true;
			        		 try {
								Thread.sleep(300);
						 	 } catch (InterruptedException e) {
						
						 	 }
			        		 runOnUiThread(new Runnable() {
						         public void run() {
						        	 revealLetterInWord(2);
						         }
						     });
			        	 }
			         }
			    }).start();
			}
		});
		
		wordChooserView.findViewById(R.id.wordChooser_word3Button).setOnTouchListener(new ButtonPressTouchListener());
		((Button)wordChooserView.findViewById(R.id.wordChooser_word3Button)).setTypeface(titanOne);
		wordChooserView.findViewById(R.id.wordChooser_word3Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wordChooserView.startAnimation(animationOut);
				new Thread(new Runnable() {
			         public void run() {
			        	 if(!isRevealing) {
			        		 isRevealing = true;
			        		 try {
			 					Thread.sleep(300);
			 			 	 } catch (InterruptedException e) {
			 			
			 			 	 }
			        		 runOnUiThread(new Runnable() {
					         public void run() {
					        	 revealLetterInWord(3);
					         }
							});
			        	 }
			         }
			    }).start();
			}
		});
		
		wordChooserView.findViewById(R.id.wordChooser_closeButton).setOnTouchListener(new ImageViewPressTouchListener());
		wordChooserView.findViewById(R.id.wordChooser_closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wordChooserView.startAnimation(animationOut);
			}
		});
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_from_bottom);
		wordChooserView.startAnimation(animation);
		
		
	}
	
	/**
	 * Every 10 seconds, until the screen finishes, the clue and help buttons take turns pulsing,
	 * run on the UI thread.
	 */
	private void startAnimations() {
		// Sleeps ten seconds between pulses, so the first comes ten seconds after onCreate, and
		// stops once isFinishing turns true; each pulse is posted to the UI thread because it
		// starts a view animation.
		new Thread(new Runnable() {
	         public void run() {
	        	 while(!isFinishing()) {
	        		 try {
	 					Thread.sleep(10000);
	 		     	 } catch (InterruptedException e) {
	 		
	 		     	 }
	        		 runOnUiThread(new Runnable() {
				         public void run() {
				        	 animateClues();
				         }
						});
	        	 }
	         }
	    }).start();
	}
	
	private void animateClues() {
		// Even counts pulse the clue button and odd counts the help button, so they take turns.
		final int buttonId = animationTimes % 2 == 0 ? R.id.game_clueButton : R.id.game_helpButton;
		
		// Scales up to 105% about the view centre for 200 ms and repeats five times in reverse
		// mode, six runs or 1.2 seconds, ending back at normal size.
		ScaleAnimation pulseAnimation = new ScaleAnimation( 
        		1f, 1.05f, 1f, 1.05f,Animation.RELATIVE_TO_SELF, 
        		0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnimation.setDuration(200);
    	pulseAnimation.setFillAfter(false);
    	pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setRepeatCount(5);
        pulseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        findViewById(buttonId).startAnimation(pulseAnimation);
        animationTimes++;
	}
	
	private void checkPassedFriends() {
		WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
		// Runs once per level, as recorded in the application, and only when a Facebook access
		// token exists; the friend ids are fetched once per instance and reused afterwards.
		if(!wiap2.DidCheckPassedFriends(levelId) && AccessToken.getCurrentAccessToken() != null) {
			wiap2.SetCheckPassedFriends(levelId);
			if(facebookFriends == null) {
				facebookFriends = new ArrayList<String>();
				Bundle params = new Bundle();
				GraphRequest friendsRequest = new GraphRequest(
				        AccessToken.getCurrentAccessToken(),
				        "/me/friends",
				        params, 
				        null, 
				        new GraphRequest.Callback() {
				    public void onCompleted(GraphResponse response) {
				        try {
				        	if (response != null && response.getError() == null) {
				        		JSONArray friends = response.getJSONObject().getJSONArray("data");
				        		for(int i=0; i < friends.length(); i++) {
				        			facebookFriends.add(friends.getJSONObject(i).getString("id"));
				        		}
				        	}
				        } catch (Exception e) {
				        } finally {
					        runOnUiThread(new Runnable() {
							 public void run() {
								 loadPassedFriends();
							 }
						 });
				        }
				    }
				});
				 
				friendsRequest.executeAsync();
			}
			else
				loadPassedFriends();
		}
	}
	
	private void loadPassedFriends() {
		String url = "get-passed-friends.php";
		Dictionary<String, String> params = new Hashtable<String, String>();
		// Friend ids go out as a JSON array string, for example ["12","34"].
		params.put("f", new JSONArray(facebookFriends).toString());
		WordsInAPic2.doPostRequestToEndpoint(url, params, new WordsInAPic2.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					final JSONObject jsonResults = new JSONObject(results);
					// A response with a data object opens the passed-friend screen with request
					// code 20001, whose result onActivityResult ignores; no data or any parse
					// failure does nothing.
					if(!jsonResults.has("error") && jsonResults.has("data")) {
						final JSONObject passedFriend = jsonResults.getJSONObject("data");
						final Intent i = new Intent(GameActivity.this, PassedFriendActivity.class);
						i.putExtra("facebook_id", passedFriend.getString("facebook_id"));
						i.putExtra("username", passedFriend.getString("username"));
						i.putExtra("firstname", passedFriend.getString("firstname"));
						i.putExtra("completes", passedFriend.getInt("completes"));
						runOnUiThread(new Runnable() {
					     public void run() {
					    	 startActivityForResult(i, 20001);
					     }
					 	});
					}
				} catch (Exception e) {
					
				}
			}
		});
	}
	
}
