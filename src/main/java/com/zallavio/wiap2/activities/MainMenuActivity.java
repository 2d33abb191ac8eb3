/*
 * Main menu screen of a picture-word game. onCreate sets fonts and wires each tile to another
 * screen, and every onResume calls loadData, which posts to the main-menu endpoint. Its callback
 * fills the profile, progress bar and global toplist, then goes on to load Facebook friends, check
 * rewards, fetch popups and check for a daily level. Shared fields carry state across these
 * asynchronous callbacks: prevResults, userCompleted, facebookConnected, facebookFriends, myUserId
 * and dailyLevelId. The daily-level and reward screens report back through onActivityResult under
 * request code 10001, which can then launch the game under 10005; any other request code is passed
 * on to the Facebook callback manager.
 */
package com.zallavio.wiap2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.qiiwidb.Meda;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.qiiwidb.SaleCampaign;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.RelativeLayoutPressTouchListener;
import com.zallavio.wiap2.controls.SquareImage;
import com.zallavio.wiap2.models.ToplistUser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends BaseActivity  {

	/**
	 * Completed-level count from the last parsed main-menu response; it is passed to the
	 * sale-campaign and popup lookups, and getDailyLevel only runs while it is above 1.
	 */
	private long userCompleted;
	/**
	 * Set by getDailyLevel and read later in onActivityResult, so the game is launched with the id
	 * from the most recent daily-level response.
	 */
	private long dailyLevelId;
	/**
	 * Raw body of the last main-menu response; an identical body skips re-rendering. It starts as
	 * null, so the first response never matches.
	 */
	private String prevResults;
	private View actionBarView;
	/**
	 * Own server user id, compared with toplist entries to highlight the player's own row.
	 */
	private long myUserId;
	/**
	 * True when the server flag is 1 or an SDK access token exists; the friends tile uses it to
	 * choose between opening the friend toplist and starting a login.
	 */
	private boolean facebookConnected;
	/**
	 * Shared avatar loader from the application object, used for the profile picture and every
	 * toplist slot.
	 */
	private ImageFetcher mProfileImageFetcher;
	/**
	 * Facebook ids of the player's friends. Null means the friends request has not been started;
	 * once the list is created, later calls skip the Graph request and go straight to
	 * loadFriendsToplist.
	 */
	private ArrayList<String> facebookFriends;
	/**
	 * Makes the re-login after a failed friends request happen at most once per activity instance.
	 */
	boolean triedReconnect = false;

	/**
	 * Builds the static parts of the screen: layout, action bar, push registration, fonts, the
	 * profile avatar and click targets. Server data is loaded later in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainmenu_view);
		
		// The same fetcher is reused later for every toplist avatar, so it is taken once here.
		mProfileImageFetcher = ((WordsInAPic2)getApplicationContext()).getImageFetcher(200);
		
		// The returned action bar view is kept so loadData can toggle the store notice badge.
		actionBarView = ((WordsInAPic2)getApplicationContext()).setupActionBar(this, R.layout.action_bar_main_menu);
		
		// The GCM checks throw when the device or manifest does not support push, so every
		// exception is swallowed and the menu still opens without push registration.
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			
			GCMRegistrar.register(this, "GCM_SENDER_ID");
		}catch (Exception e) {
		
		}

	
		// The custom view comes from setupActionBar above, so these lookups depend on that call
		// running first.
		getSupportActionBar().getCustomView().findViewById(R.id.actionBar_settingsButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});

		getSupportActionBar().getCustomView().findViewById(R.id.actionBar_storeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, StoreActivity.class);
				startActivity(intent);

			}
		});
		findViewById(R.id.mainMenu_imageContainer).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, CategoriesActivity.class);
				startActivity(intent);				
			}
		});
		// The touch listener gives pressed feedback, while the click listener above does the
		// navigation.
		findViewById(R.id.mainMenu_imageContainer).setOnTouchListener(new RelativeLayoutPressTouchListener());

		// The font is loaded from assets once and applied to every text view on the screen.
		Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		((TextView)findViewById(R.id.mainMenu_toNextLevel)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_image_ribbon_title)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_barText)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_leftGlass_title)).setTypeface(titanOne);
		
		((TextView)findViewById(R.id.mainMenu_rightGlass_title)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_profile_clues)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_profile_cluesTitle)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_profile_level)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_profile_levelTitle)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_profile_username)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_profile_completedLevels)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_globalTitle)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_global)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_friendsTitle)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_friends)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_friends_connectText)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_global_user1_username)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_global_user2_username)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_global_user3_username)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_global_user4_username)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_friends_user1_username)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_friends_user2_username)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_friends_user3_username)).setTypeface(titanOne);
		((TextView)findViewById(R.id.mainMenu_toplist_friends_user4_username)).setTypeface(titanOne);


		SquareImage profileImageView = (SquareImage)findViewById(R.id.mainMenu_profile_image);
		
		// The avatar is requested by installation id only when both the installation and its id
		// exist; otherwise the image view keeps its layout default.
		if(ZallavioInstallation.getCurrentInstallation() != null && ZallavioInstallation.getCurrentInstallation().getInstallationId() != null) {
			mProfileImageFetcher.loadImage(WordsInAPic2.API_HOST + "avatar.php?i=" + 
					ZallavioInstallation.getCurrentInstallation().getInstallationId(),  profileImageView);	
		}
		

		findViewById(R.id.mainMenu_profile).setOnTouchListener(new RelativeLayoutPressTouchListener());
		findViewById(R.id.mainMenu_profile).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainMenuActivity.this, AccountSettingsActivity.class);
				startActivity(i);
			}
		});
		
		
		findViewById(R.id.mainMenu_clues).setOnTouchListener(new RelativeLayoutPressTouchListener());
		findViewById(R.id.mainMenu_clues).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainMenuActivity.this, StoreActivity.class);
				startActivity(i);
			}
		});
		
		
		findViewById(R.id.mainMenu_rewards).setOnTouchListener(new RelativeLayoutPressTouchListener());
		findViewById(R.id.mainMenu_rewards).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainMenuActivity.this, RewardsActivity.class);
				startActivity(i);
			}
		});
		
		findViewById(R.id.mainMenu_globalToplistContainer).setOnTouchListener(new RelativeLayoutPressTouchListener());
		findViewById(R.id.mainMenu_globalToplistContainer).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainMenuActivity.this, ToplistActivity.class);
				startActivity(i);
			}
		});
		
		findViewById(R.id.mainMenu_friendsToplistContainer).setOnTouchListener(new RelativeLayoutPressTouchListener());
		// When connected, this opens the toplist with show_friends set. Otherwise
		// loadFacebookFriends runs, which starts a Facebook login if there is no valid token.
		findViewById(R.id.mainMenu_friendsToplistContainer).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(facebookConnected)
				{
					Intent i = new Intent(MainMenuActivity.this, ToplistActivity.class);
					i.putExtra("show_friends", true);
					startActivity(i);
				}
				else
					loadFacebookFriends();
			}
		});
		
		((WordsInAPic2)getApplicationContext()).InitAds(this);	
	}

	/**
	 * A null campaign means there is nothing to show, and recentlySeenSaleCampaign suppresses a
	 * repeat of the same CampaignPath. The campaign reaches the next screen through the static
	 * SaleCampaignActivity.Campaign field rather than intent extras, so it must be assigned before
	 * startActivity.
	 */
	private void showSalesCampaign(SaleCampaign sc) {
		
		if(sc != null)
		{
			WordsInAPic2 wiap2 = ((WordsInAPic2)getApplicationContext());
			if(!wiap2.recentlySeenSaleCampaign(sc.CampaignPath))
			{
				SaleCampaignActivity.Campaign = sc;
				Intent i = new Intent(this, SaleCampaignActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
			}
		}
	}

	/**
	 * deactivateApp pairs with activateApp in onResume so app-event sessions track visibility.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Data is reloaded on every resume, so returning from settings, the store or a game refreshes
	 * the counts and toplists.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
		System.gc();
		
		((WordsInAPic2)getApplicationContext()).sendScreen("Main menu");
		loadData();
		
		// The tutorial is shown once: the seen flag is set before launching it, and logActivity
		// runs only on resumes where the tutorial is not launched.
		if(!((WordsInAPic2)getApplicationContext()).isTutorialSeen())
		{
			((WordsInAPic2)getApplicationContext()).setTutorialSeen();
			Intent i = new Intent(MainMenuActivity.this, TutorialActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
		}
		else
			((WordsInAPic2)getApplicationContext()).logActivity(this);		

	}

	/**
	 * Fetches the main-menu JSON and renders it. View changes are posted with runOnUiThread, and
	 * any exception is swallowed, which leaves the screen as it was.
	 */
	private void loadData() {

		String url = "get-main-menu-info.php";

		WordsInAPic2.doPostRequestToEndpoint(url, null, new WordsInAPic2.PostRequestCallback() {

			@Override
			public void requestCompleted(String results) {

				try {
					// For an unchanged body nothing is re-rendered, but the daily-level check
					// still runs, using the userCompleted value from the earlier parse.
					if(results.equals(prevResults)) { // no changes
						
						prevResults = results;
						if(userCompleted > 1)
							getDailyLevel();
						return;
					}

					// Hides the hero image, ribbon and progress bar; showView restores their alpha
					// once loadImage has finished downloading the new picture.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							findViewById(R.id.mainMenu_imageContainer).setAlpha(0);
							findViewById(R.id.mainMenu_image_ribbon).setAlpha(0);
							findViewById(R.id.mainMenu_image_ribbon_title).setAlpha(0);
							findViewById(R.id.mainMenu_barContainer).setAlpha(0);
							findViewById(R.id.mainMenu_toNextLevel).setAlpha(0);
						}
					});

					prevResults = results;

					JSONObject jsonResults = new JSONObject(results);
					if(jsonResults.has("error")) {

					} else {

						final JSONObject jsonData = jsonResults.getJSONObject("data");
						final JSONObject jsonNextLevelData = jsonData.getJSONObject("next_level");
						final String packageName = jsonNextLevelData.getString("name");
						// Starts a background download whose completion calls showView, so the
						// hidden hero parts reappear only after this image arrives.
						loadImage(jsonNextLevelData.getString("image_url"));
						final long clues = jsonData.optLong("clues");
						userCompleted = jsonData.optLong("user_completed");
						
						// The campaign lookup is given the completed-level count, and a non-null
						// result opens the campaign screen through showSalesCampaign.
						Meda.GetSaleCampaign(MainMenuActivity.this, userCompleted, new Meda.SaleCampaignListener() {
							
							@Override
							public void saleCampaignReceived(SaleCampaign sc) {
								
								showSalesCampaign(sc);								
							}
						});
						
						final String username = jsonData.optString("username");
						final String rewardTitle = jsonData.optString("reward_title");
						final String rewardUrl = jsonData.optString("reward_image");
						// The cast before dividing keeps the fraction: user_completed 3 of levels
						// 12 gives 3f / 12 = 0.25, times 100 = 25.0.
						final float totalPercent = (float)jsonNextLevelData.getInt("user_completed") / jsonNextLevelData.getInt("levels") * 100;
						// This only checks that a token exists, not whether it has expired;
						// loadFacebookFriends checks expiry before using it.
						facebookConnected = jsonData.optInt("my_user_facebook_connected") == 1 || AccessToken.getCurrentAccessToken() != null;
						Log.e("WIAP", "Facebook connected: " + facebookConnected);

						
						final JSONArray toplistArr = jsonData.getJSONArray("toplist");
						
						// Shows "?" as the rank when the server omits the position.
						final String toplistPosition = jsonData.optString("my_toplist_position", "?");
						
						myUserId = jsonData.optLong("my_user_id");
						
						final WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
						// These are static fields on the application class; a missing key falls
						// back to id 0 and to disabled.
						WordsInAPic2.SuperPurchaseId  = jsonData.optLong("super_purchase_id", 0);
						WordsInAPic2.SuperPurchaseEnabled  = jsonData.optInt("super_purchase_active", 0) == 1;
								
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								if(actionBarView != null)
									actionBarView.findViewById(R.id.actionBar_noticeCount).setVisibility(wiap2.storeNoticeActive() ? View.VISIBLE :  View.GONE);
							}
						});
						

						// Entitlements reported by the server are recorded locally. A missing key
						// reads as 0 through optInt and leaves them untouched.
						if(jsonData.optInt("has_statistics") == 1)
						{
							wiap2.setPurchased("wiap2_statistics");

						}
						
						if(jsonData.optInt("has_adfree") == 1)
						{
							wiap2.setPurchased("wiap2_adfree");

						}
						
						// Both branches are needed so that a later response can turn help blocking
						// off again; a missing key counts as 0, which clears it.
						if(jsonData.optInt("block_help") == 1)
							wiap2.setBlockHelp(true);
						else
							wiap2.setBlockHelp(false);
						
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								((TextView)findViewById(R.id.mainMenu_image_ribbon_title)).setText(packageName);
								((TextView)findViewById(R.id.mainMenu_barText)).setText(Math.round(totalPercent) + "%");

								// The bar is sized as a fraction of its container's current width:
								// 25 percent with a 400 px container gives a 100 px bar. Before
								// layout the width is 0, which yields a zero-width bar. Clue
								// counts above 500 are displayed as "500+".
								float progress = totalPercent / 100;
								RelativeLayout barProgressContainer = (RelativeLayout)findViewById(R.id.mainMenu_barContainer);
								RelativeLayout barProgress = (RelativeLayout)findViewById(R.id.mainMenu_barProgress);
								int totalWidth = barProgressContainer.getWidth();
								RelativeLayout.LayoutParams barProgressLP = (RelativeLayout.LayoutParams)barProgress.getLayoutParams();
								barProgressLP.width = (int)(totalWidth * progress);
								barProgress.setLayoutParams(barProgressLP);

								((TextView)findViewById(R.id.mainMenu_profile_clues)).setText((clues > 500? "500+" : clues + ""));

								((TextView)findViewById(R.id.mainMenu_profile_completedLevels)).setText(getString(R.string.MAINMENU_PROFILE_COMPLETED_LEVELS, userCompleted));
								((TextView)findViewById(R.id.mainMenu_profile_username)).setText(username);
								((TextView)findViewById(R.id.mainMenu_profile_level)).setText(rewardTitle);

								((TextView)findViewById(R.id.mainMenu_toplist_global)).setText(toplistPosition);

								// Entry i fills the views named for slot i+1, so entry 0 goes to
								// mainMenu_toplist_global_user1. A JSON error in one entry skips
								// only that slot, and its container keeps its previous visibility.
								for(int i = 0; i < toplistArr.length(); i++) {
									
									final int containerId = getResources().getIdentifier("mainMenu_toplist_global_user" + (i+1), "id", getPackageName());
									final int squareImageId = getResources().getIdentifier("mainMenu_toplist_global_user" + (i+1) + "_image", "id", getPackageName());
									final int usernameId = getResources().getIdentifier("mainMenu_toplist_global_user" + (i+1) + "_username", "id", getPackageName());
									RelativeLayout userContainer = (RelativeLayout)findViewById(containerId);
									final SquareImage profileImage = (SquareImage)findViewById(squareImageId);
									final TextView username = (TextView)findViewById(usernameId);

									try {
										JSONObject toplistUser = toplistArr.getJSONObject(i);
										username.setText(toplistUser.getString("position") + ". " + toplistUser.getString("username"));
										// The own row gets a special background and a 1.2 scale.
										// Other rows are reset to scale 1 because the same views
										// are reused on every refresh.
										profileImage.setMyUserBackground(myUserId == toplistUser.optLong("user_id"));
									
										if(myUserId == toplistUser.optLong("user_id"))
										{
											profileImage.setScaleX(1.2f);
											profileImage.setScaleY(1.2f);
										}
										else
										{
											profileImage.setScaleX(1);
											profileImage.setScaleY(1);										
										}
										mProfileImageFetcher.loadImage(WordsInAPic2.API_HOST + "avatar.php?u=" + toplistUser.optLong("user_id"),  profileImage);				
										userContainer.setVisibility(View.VISIBLE);
									}
									catch (JSONException e) {

									}
								}
								
								// Only a connected player gets the friend toplist and the reward
								// check; otherwise the connect prompt replaces the friend slots.
								if(facebookConnected)
								{
									Log.e("WIAP", "Facebook connected");

									((RelativeLayout)findViewById(R.id.mainMenu_toplist_friends_connectContainer)).setVisibility(View.GONE);
									((LinearLayout)findViewById(R.id.mainMenu_toplist_friends_usersContainer)).setVisibility(View.VISIBLE);
									loadFacebookFriends();
									checkWiapRewards();

								}
								else
								{
									((RelativeLayout)findViewById(R.id.mainMenu_toplist_friends_connectContainer)).setVisibility(View.VISIBLE);
									((LinearLayout)findViewById(R.id.mainMenu_toplist_friends_usersContainer)).setVisibility(View.GONE);
								}
								// Popups and the daily-level check run after rendering. The invite
								// screen inside getPopups needs more than 2 completed levels, and
								// the daily level needs more than 1.
								getPopups(userCompleted);
								if(userCompleted > 1)
									getDailyLevel();

							}
						});

						// The reward badge downloads on its own thread, independently of the hero
						// image.
						loadRewardImage(rewardUrl);
					}} catch(Exception e) {

					}
			}});
	}



	/**
	 * With a non-expired token, the first call requests /me/friends, collects the friend ids and
	 * then always loads the friend toplist from the finally block, even after an error. fetchMe
	 * also runs, so the Facebook profile is saved to the server. Without a valid token a login is
	 * started on the UI thread, and a successful login re-enters this method.
	 */
	private void loadFacebookFriends() {
		
		if(AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired())
		{
			Log.e("WIAP", "Facebook connected!!!");
			facebookConnected  = true;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					((RelativeLayout)findViewById(R.id.mainMenu_toplist_friends_connectContainer)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.mainMenu_toplist_friends_usersContainer)).setVisibility(View.VISIBLE);
				}
			});

			// The list is created before the request is sent, so a repeated call takes the else
			// branch and asks for the toplist without starting another Graph request.
			if(facebookFriends == null)
			{
				facebookFriends = new ArrayList<String>();
		
				Bundle params = new Bundle();
						
	            GraphRequest friendsRequest = new GraphRequest(AccessToken.getCurrentAccessToken(),"/me/friends", params, null,
	                                new GraphRequest.Callback() {

						@Override
						public void onCompleted(GraphResponse response) {
	                        try {
	                            // A response with an error adds no ids, and the finally block
	                            // still requests the toplist, possibly with an empty friend list.
	                            if(response != null && response.getError() == null) {
	                                JSONArray friends = response.getJSONObject().getJSONArray("data");
	                                for(int i = 0; i < friends.length(); i++) {
	                                   facebookFriends.add(friends.getJSONObject(i).getString("id"));	                                       
	                                }
	                            }
	                        }
	                        catch (Exception exception){
	                        	// A parse failure triggers one re-login. On success, the recursive
	                        	// call finds facebookFriends already created, so it only reloads
	                        	// the toplist and does not fetch friends again.
	                        	if(!triedReconnect)
	                        	{
	                        		triedReconnect = true;
		                        	runOnUiThread(new Runnable() {
		
										@Override
										public void run() {
											WordsInAPic2 wiap2 = ((WordsInAPic2)getApplicationContext());
											wiap2.loginFacebook(MainMenuActivity.this, new WordsInAPic2.FacebookConnectCallback() {

												@Override
												public void loginCompleted(boolean success) {
													
													if(success)
													{
														facebookConnected = true;
														runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																((RelativeLayout)findViewById(R.id.mainMenu_toplist_friends_connectContainer)).setVisibility(View.GONE);
																((LinearLayout)findViewById(R.id.mainMenu_toplist_friends_usersContainer)).setVisibility(View.VISIBLE);
																loadFacebookFriends();
															}
														});
														fetchMe();
		
													}
												}
											});
										}
									});
	                        	}
	                        }
	                        finally {
	                        	// Runs whether the request succeeded, failed or threw, so the
	                        	// friend slots are always refreshed on the UI thread.
	                        	runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
				                        loadFriendsToplist();								
									}
								});
	                        }		
	                    }
	                });
	
	            friendsRequest.executeAsync();
	
				// Sent in parallel with the friends request; the two are not ordered.
				fetchMe();
	        }
			else
				loadFriendsToplist();
		}
		else
		{
			// A login failure leaves the connect prompt showing; on success, the method runs again
			// with the new token on the UI thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					WordsInAPic2 wiap2 = ((WordsInAPic2)getApplicationContext());
					wiap2.loginFacebook(MainMenuActivity.this, new WordsInAPic2.FacebookConnectCallback() {
	
						@Override
						public void loginCompleted(boolean success) {
							if(success)
							{
								facebookConnected = true;
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										((RelativeLayout)findViewById(R.id.mainMenu_toplist_friends_connectContainer)).setVisibility(View.GONE);
										((LinearLayout)findViewById(R.id.mainMenu_toplist_friends_usersContainer)).setVisibility(View.VISIBLE);
										loadFacebookFriends();
									}
								});
								fetchMe();
	
							}
						}
					});
				}
			});
		}
    }

    /**
     * Reads the Facebook profile fields and forwards them to saveFacebookUser. A missing id, first
     * name or last name throws JSONException, and then nothing is saved.
     */
    private void fetchMe(){  
    	Bundle params = new Bundle();
        params.putString("fields", "id,first_name,last_name,email");

        GraphRequest meRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", params, null,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                if(response != null && response.getError() == null){
                                    JSONObject me = response.getJSONObject();

                                    try {
                                        String facebookId = me.getString("id");
                                        String firstname = me.getString("first_name");
                                        String lastname = me.getString("last_name");
                                        String gender = "UNKNOWN";
                                        // Email is optional here; gender is fixed to UNKNOWN and
                                        // location to null because neither is read from the
                                        // profile.
                                        String email = me.has("email") ? me.getString("email") : null;
                                        String location = null;

                                        saveFacebookUser(facebookId, firstname, lastname, gender, email, location);


                                    } catch (JSONException e) {

                                    }

                                }
                            }
                        });
        meRequest.executeAsync();
    }

    /**
     * Registers the Facebook identity with the game server, then records the connection locally on
     * success or shows a failure dialog otherwise.
     */
    private void saveFacebookUser(String facebookId, String firstname, String lastname, String gender, String email, String location) {
		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("fb_id", facebookId);
		// Hashtable rejects null values, so each optional field is replaced with an empty string
		// or UNKNOWN before it is put. location is accepted but never sent.
		params.put("fn", firstname == null ? "" : firstname);
		params.put("ln", lastname == null ? "" : lastname);
		params.put("e", email == null ? "" : email);
		params.put("g", gender == null ? "UNKNOWN" : gender);


		WordsInAPic2.doPostRequestToEndpoint("save-facebook-user.php", params, new WordsInAPic2.PostRequestCallback() {

            @Override
            public void requestCompleted(String results) {
                try {
                    JSONObject jsonResults = new JSONObject(results);
                    // A reply counts as success only if it has "success" and no "error"; anything
                    // else, including unparsable text, shows the same failure dialog.
                    if (jsonResults.has("error") || !jsonResults.has("success")) {


                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainMenuActivity.this);
                        dlgAlert.setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE);
                        dlgAlert.setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT);
                        dlgAlert.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }

                        });

                        dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);

                        dlgAlert.show();

                    } else {
                        ((WordsInAPic2)getApplicationContext()).setFacebookConnected(true);

                    }
                } catch(JSONException e) {

                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainMenuActivity.this);
                    dlgAlert.setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE);
                    dlgAlert.setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT);
                    dlgAlert.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }

                    });

                    dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);

                    dlgAlert.show();

                }
            }});
    }
    
	/**
	 * Posts the collected friend ids as a JSON array string under "f" and renders the reply on the
	 * UI thread. Both callers run it only after facebookFriends has been created, so the array is
	 * never built from null.
	 */
	private void loadFriendsToplist() {

		String url = "get-friend-toplist.php";

		Dictionary<String, String> params = new Hashtable<String, String>();
		
		params.put("c", "100");
		params.put("o", "0");
		
		JSONArray json = new JSONArray(facebookFriends);
		params.put("f", json.toString());
		
		WordsInAPic2.doPostRequestToEndpoint(url, params, new WordsInAPic2.PostRequestCallback() {

			@Override
			public void requestCompleted(final String results) {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						handleFriendsToplistResults(results);
					}
				});
			}});
	}

	/**
	 * Any failure path (a null body, an error key or a parsing exception) hides the friend slots
	 * and shows the connect prompt again.
	 */
	private void handleFriendsToplistResults(String results) {
		if(results != null)
		{
			try{
				JSONObject jsonResults = new JSONObject(results);
				if(!jsonResults.has("error"))
				{
					JSONArray usersArr = jsonResults.getJSONArray("data");
					// Only four friend slots exist in the layout, so rendering stops at 4 entries
					// even when more are returned.
					final int length = usersArr.length() > 4 ? 4 : usersArr.length();
					
					// The own rank is the array index plus one, not the "position" field: own id
					// at index 6 shows "7". If the own id is not found, the previous text stays.
					for(int i = 0; i < usersArr.length(); i++) {
						JSONObject user = usersArr.getJSONObject(i);
						if(myUserId == user.getLong("id"))
						{
							((TextView)findViewById(R.id.mainMenu_toplist_friends)).setText((i+1) + "");
							break;
						}						
					}
					
					// Fills slot i+1 the same way as the global toplist, including highlighting
					// and scaling the player's own row.
					for(int i = 0; i < length; i++) {
						JSONObject user = usersArr.getJSONObject(i);
						
						ToplistUser toplistUser = new ToplistUser();
						toplistUser.Id = user.getLong("id");
						toplistUser.Position = user.getInt("position");
						toplistUser.Username = user.getString("username");


						int containerId = getResources().getIdentifier("mainMenu_toplist_friends_user" + (i+1), "id", getPackageName());
						int squareImageId = getResources().getIdentifier("mainMenu_toplist_friends_user" + (i+1) + "_image", "id", getPackageName());
						int usernameId = getResources().getIdentifier("mainMenu_toplist_friends_user" + (i+1) + "_username", "id", getPackageName());
						RelativeLayout userContainer = (RelativeLayout)findViewById(containerId);
						SquareImage profileImage = (SquareImage)findViewById(squareImageId);
						TextView username = (TextView)findViewById(usernameId);
						username.setText(toplistUser.Position + ". " + toplistUser.Username);
						profileImage.setMyUserBackground(myUserId == toplistUser.Id);
						
						if(myUserId == toplistUser.Id)
						{
							profileImage.setScaleX(1.2f);
							profileImage.setScaleY(1.2f);
						}
						else
						{
							profileImage.setScaleX(1);
							profileImage.setScaleY(1);										
						}

						mProfileImageFetcher.loadImage(WordsInAPic2.API_HOST + "avatar.php?u=" + toplistUser.Id,  profileImage);				
						userContainer.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					((RelativeLayout)findViewById(R.id.mainMenu_toplist_friends_connectContainer)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(R.id.mainMenu_toplist_friends_usersContainer)).setVisibility(View.GONE);

				}
				
			}
			catch(Exception e)
			{
				((RelativeLayout)findViewById(R.id.mainMenu_toplist_friends_connectContainer)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.mainMenu_toplist_friends_usersContainer)).setVisibility(View.GONE);

			}
		}
		else
		{
			((RelativeLayout)findViewById(R.id.mainMenu_toplist_friends_connectContainer)).setVisibility(View.VISIBLE);
			((LinearLayout)findViewById(R.id.mainMenu_toplist_friends_usersContainer)).setVisibility(View.GONE);
		}
	}
	

	
	/**
	 * Undoes the alpha 0 set in loadData and slides the hero image in from the top and the ribbon,
	 * title, bar and label in from the bottom. One slide-in-from-bottom Animation instance is
	 * shared by four views.
	 */
	private void showView() {
		
		Animation slideInTop = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_from_top);
		Animation slideInBottom = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_from_bottom);

		findViewById(R.id.mainMenu_imageContainer).setAlpha(1);
		findViewById(R.id.mainMenu_imageContainer).startAnimation(slideInTop);
		findViewById(R.id.mainMenu_image_ribbon).setAlpha(1);
		findViewById(R.id.mainMenu_image_ribbon).startAnimation(slideInBottom);		
		findViewById(R.id.mainMenu_image_ribbon_title).setAlpha(1);
		findViewById(R.id.mainMenu_image_ribbon_title).startAnimation(slideInBottom);
		findViewById(R.id.mainMenu_barContainer).setAlpha(1);
		findViewById(R.id.mainMenu_barContainer).startAnimation(slideInBottom);
		findViewById(R.id.mainMenu_toNextLevel).setAlpha(1);
		findViewById(R.id.mainMenu_toNextLevel).startAnimation(slideInBottom);
	}


	/**
	 * The view is looked up on the calling thread and the network work runs on a new thread. A
	 * failed download gives null, which clears the image, and showView still runs, so the hero
	 * parts reappear either way.
	 */
	private void loadImage(final String imageUrl) {

        final ImageView imageView = (ImageView)findViewById(R.id.mainMenu_image);

		new Thread(new Runnable() {
			public void run() {
				final Bitmap image = getBitmapFromUrl(imageUrl);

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
	 * Same pattern as loadImage but for the reward badge, with no reveal animation afterwards.
	 */
	private void loadRewardImage(final String imageUrl) {

        final ImageView imageView = (ImageView)findViewById(R.id.mainMenu_profile_level_image);

		new Thread(new Runnable() {
			public void run() {
				final Bitmap image = getBitmapFromUrl(imageUrl);

				runOnUiThread(new Runnable() {

					public void run() {
                        imageView.setImageBitmap(image);
					}
				});
			}

		}).start();
	}

	/**
	 * Returns the decoded bitmap, or null after any exception or OutOfMemoryError; both timeouts
	 * are 60 seconds.
	 */
	private Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = null;
		try {
			
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inInputShareable = true;
			
			// The first pass decodes only the bounds into options and returns no pixels.
			InputStream in = (InputStream) conn.getContent();
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			
			int scale = 1;

			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			options.inInputShareable = true;
			options.inPurgeable = true;
			
			
			// The first stream was consumed and closed, so a second connection fetches the bytes
			// again for the full decode at inSampleSize 1.
			conn = new URL(url).openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);

			in = (InputStream) conn.getContent();
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			
		}catch(OutOfMemoryError e)
		{
		}
		catch(Exception e) {
			
		}

		return bitmap;
	}

	/**
	 * Asks the server for a pending reward and, on success, opens the reward screen with the
	 * reward's data object as a JSON string.
	 */
	private void checkWiapRewards()
	{
		String url = "get-wiap-status.php";
		
		WordsInAPic2.doPostRequestToEndpoint(url, null, new WordsInAPic2.PostRequestCallback() {

			@Override
			public void requestCompleted(final String results) {
				try {					
					final JSONObject jsonReward = new JSONObject(results);
					

					if(jsonReward.has("error") || !jsonReward.has("success"))
					{
						if(jsonReward.optInt("code") == 7)
						{
						}
					}
					else
					{
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									Intent newRewardIntent = new Intent(MainMenuActivity.this, ReceivedRewardActivity.class);
									newRewardIntent.putExtra("reward", jsonReward.getJSONObject("data").toString());
									// Shares request code 10001 with the daily-level screen, so an
									// OK result from this screen takes the same branch in
									// onActivityResult.
									startActivityForResult(newRewardIntent, 10001);	
									overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);

								} catch (JSONException e) {

								}
							}
						});
					}
				
				}
				catch (Exception e) {
				}
			}
		});
	
	}
	
	/**
	 * First launches the invite screen when more than 2 levels are complete and the application
	 * flag allows it, then asks the server for a popup for this platform and level count.
	 */
	private void getPopups(long completedLevels) {
		
		if(completedLevels > 2 && ((WordsInAPic2)getApplicationContext()).ShouldShowInviteLink())
		{
		
			Intent i = new Intent(this, AppInviteDialogActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
		}

		String url = "get-popups.php";
		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("d", "ANDROID");
		params.put("cl", completedLevels + "");

		WordsInAPic2.doPostRequestToEndpoint(url, params, new WordsInAPic2.PostRequestCallback() {

			@Override
			public void requestCompleted(String results) {
				
				try {
					JSONObject jsonResults = new JSONObject(results);
					
					if(jsonResults.has("error") || !jsonResults.has("data")) {

					} else {

						final JSONObject popupObject = jsonResults.getJSONObject("data");
						WordsInAPic2 geoKing = (WordsInAPic2)getApplicationContext();
						String popupKey = popupObject.getString("popup_key");
						
						// The key is marked seen before the dialog is shown, so each popup key
						// appears at most once, even if it is dismissed.
						if(geoKing.isPopupSeen(popupKey))
							return;
						
						geoKing.setPopupSeen(popupKey);
						
						final String popupTitle = popupObject.getString("title");
						final String popupText = popupObject.getString("text");
						final String popupYes = popupObject.getString("yes_button_text");
						final String popupNo = popupObject.getString("no_button_text");
						final long popupId = popupObject.getLong("popup_id");

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// Yes reports the click through clickPopup, and No only closes the
								// dialog.
								new AlertDialog.Builder(MainMenuActivity.this)
								.setTitle(popupTitle)
								.setMessage(popupText)
								.setPositiveButton(popupYes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) { 
										
										clickPopup(popupId);
									}
								})
								.setNegativeButton(popupNo, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								})
								.show();
							}
						});
					}
				} catch (JSONException e) {
					
				}
			}
		});
	}
	
	/**
	 * Shows the daily-level screen only when the server says one exists and this level id has not
	 * been seen yet. Marking it seen first prevents repeat launches on later resumes.
	 */
	private void getDailyLevel() {
		WordsInAPic2.doPostRequestToEndpoint("exists-daily-level.php", null, new WordsInAPic2.PostRequestCallback() {

			@Override
			public void requestCompleted(String results) {

				try {
					
					
					JSONObject jsonResults = new JSONObject(results);
					if(jsonResults.has("error")) {

					} else {
						if(jsonResults.has("exists"))
						{
							if(jsonResults.optInt("exists") == 1)
							{
								// Stored in the field because onActivityResult needs the id later
								// to start the game.
								dailyLevelId = jsonResults.optLong("level_id");
								WordsInAPic2 wiap2 = (WordsInAPic2)getApplicationContext();
								
								if(!wiap2.hasSeenDailyLevel(dailyLevelId))
								{
									wiap2.setSeenDailyLevel(dailyLevelId);
									
									String dailyLevelDescription = jsonResults.optString("level_description", getString(R.string.DAILY_LEVEL_TEXT));
									// isNull is true both for an explicit JSON null and for a
									// missing key, so either case passes a null image URL.
									final String dailyLevelDescriptionImageUrl = jsonResults.isNull("level_description_image_url") ? null : jsonResults.getString("level_description_image_url");
									
									Intent i = new Intent(MainMenuActivity.this, DailyLevelActivity.class);
									i.putExtra("level_id", dailyLevelId);
									i.putExtra("level_description", dailyLevelDescription);
									i.putExtra("level_description_image_url", dailyLevelDescriptionImageUrl);


									startActivityForResult(i, 10001);	
									overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);

								}
							}
						}
					}
				} catch(JSONException e) {

				}

			}
		});
	}
	
	/**
	 * Routes screen results. OK from the daily-level or reward screen starts GameActivity as a
	 * daily level under code 10005, and a finished game loads an ad for players without ad-free.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes other than 10001 and 10005 go to the Facebook callback manager, which delivers
        // login results started from this screen.
        if(requestCode == 10001)
        {
        	if(resultCode == RESULT_OK)
        	{
                Intent i = new Intent(this, GameActivity.class);
                i.putExtra("daily_level", 1);
                i.putExtra("level_id", dailyLevelId);
                startActivityForResult(i, 10005);
        	}
        }
        else if(requestCode == 10005)
        {
        	// The video callback is replaced with one that ignores the outcome before the ad is
        	// loaded.
        	if(!((WordsInAPic2)getApplicationContext()).hasAdFree())
        	{
        		
                ((WordsInAPic2)getApplicationContext()).setVideoCallback(new WordsInAPic2.StatisticsVideoCallback() {
					
					@Override
					public void callback(boolean success) { }
				});        	
				
				((WordsInAPic2)getApplicationContext()).loadAd(this, false);	
        	}
        }
		else 
			((WordsInAPic2)getApplicationContext()).getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Reports the popup click and acts on the returned target. APP_INVITE opens the invite flow;
	 * any other target is parsed as a URI and opened with ACTION_VIEW.
	 */
	private void clickPopup(long popupId) {

		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("p", popupId + "");

		WordsInAPic2.doPostRequestToEndpoint("click-popup.php", params, new WordsInAPic2.PostRequestCallback() {

			@Override
			public void requestCompleted(String results) {
				
				try {
					JSONObject jsonResults = new JSONObject(results);
					if(jsonResults.has("error") || !jsonResults.has("target")) {

					} else {

						final String target = jsonResults.getString("target");
						
						if(target.equals("APP_INVITE"))
						{
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									WordsInAPic2.InviteFriends(MainMenuActivity.this);									
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Intent urlIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(target));
								    startActivity(urlIntent);									
								}
							});
						}
						
					}
				} catch (JSONException e) {
					
				}
			}
		});

	}
}
