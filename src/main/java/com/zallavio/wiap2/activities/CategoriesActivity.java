/*
 * Shows the list of categories returned by the server, opens the levels screen for unlocked ones,
 * and sells an unlock for locked ones through in-app billing. onResume starts two independent
 * paths. loadPurchases sets up billing and queries the unlock SKU into unlockProduct. loadData
 * posts to the categories endpoint, and handleCategoriesResults refills the shared categories list
 * that the adapter was built over, then refreshListView notifies the adapter on the UI thread.
 * Completed categories with unclaimed rewards open a reward screen, and while that is pending,
 * unlock animations passed to setPendingAnimationPosition are queued and replayed from
 * onActivityResult. A purchase is consumed, reported to the server and analytics, and confirmed
 * with a dialog that reloads the data.
 */
package com.zallavio.wiap2.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import com.zallavio.qiiwidb.Meda;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.adapters.CategoriesAdapter;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.models.Category;
import com.zallavio.wiap2.util.IabHelper;
import com.zallavio.wiap2.util.IabResult;
import com.zallavio.wiap2.util.Inventory;
import com.zallavio.wiap2.util.Purchase;
import com.zallavio.wiap2.util.SkuDetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesActivity extends BaseActivity {



	private CategoriesAdapter categoriesAdapter;
	private ListView listView;

	/**
	 * Same list instance that setupListView hands to the adapter, so handleCategoriesResults
	 * clears and refills it in place rather than replacing it, and the adapter keeps seeing the
	 * current data.
	 */
	private ArrayList<Category> categories;
	/**
	 * Raw text of the last categories response; an identical response is ignored, so repeated
	 * onResume calls do not rebuild the list when nothing changed.
	 */
	private String prevResults;
	/**
	 * Set before the categories request and cleared in its callback, so loadData calls made while
	 * a request is outstanding are dropped rather than stacked.
	 */
	private boolean loadingData;
	/**
	 * Starts false, becomes true after a load that finds no unseen rewards or after the reward
	 * screen returns; while false, unlock animations are queued instead of played.
	 */
	private boolean allowAnimations = false;
	/**
	 * Queued list positions kept as strings; onActivityResult parses each back with
	 * Integer.parseInt before animating it.
	 */
	private ArrayList<String> pendingAnimationPositions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.categories_view);

		WordsInAPic2 wiap2 = ((WordsInAPic2) getApplicationContext());
		// set up the custom action bar
		wiap2.setupActionBar(this, R.layout.action_bar_back_and_store, true, getString(R.string.CATEGORIES_TITLE));
		// wire up the action bar buttons
		getSupportActionBar().getCustomView().findViewById(R.id.actionBar_storeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToStore();
			}
		});

		// The list must exist before setupListView, because the adapter is constructed around this
		// exact instance.
		this.categories = new ArrayList<Category>();
		pendingAnimationPositions = new ArrayList<>();

		setupListView();
	}
	private void goToStore(){
		Intent i = new Intent(this,   StoreActivity.class);
		startActivity(i);
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Paired with activateApp in onResume so the event logger sees the screen as active only
        // while it is in the foreground.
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
	
	@Override
	public void onResume() {
		super.onResume();
        AppEventsLogger.activateApp(this);
		((WordsInAPic2) getApplicationContext()).sendScreen("Categories");
		
		// productsLoaded becomes true only after a successful inventory query, so a failed billing
		// setup is retried on the next resume, each time with a new IabHelper.
		if (!productsLoaded)
			loadPurchases();
		
		// Runs on every resume; unchanged responses are filtered out by prevResults and
		// overlapping calls by loadingData.
		loadData();

		// An ad loads only when the view count for this screen is a multiple of 8 (8, 16, 24 and
		// so on) and the user has not bought ad-free.
		if(((WordsInAPic2) getApplicationContext()).getActivityViews("Categories") % 8 == 0 && !((WordsInAPic2) getApplicationContext()).hasAdFree())
			((WordsInAPic2) getApplicationContext()).loadAd(this, false);
			
	}

	private void loadData() {
		
		if (!loadingData) {
			
			//get data from server
			loadingData = true;
			// No parameters are sent; UI work triggered from the callback is posted through
			// runOnUiThread inside handleCategoriesResults and refreshListView.
			WordsInAPic2.doPostRequestToEndpoint("get-categories.php", null, new WordsInAPic2.PostRequestCallback() {

				@Override
				public void requestCompleted(String results) {
					handleCategoriesResults(results);
					// Cleared only after handling finishes, so a loadData call made during parsing
					// is ignored instead of starting a second request.
					loadingData = false;
				}
			});
		}
	}
	
	//Google Play
	
	private String privateKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
	private IabHelper mHelper;
	private boolean productsLoaded;
	private SkuDetails unlockProduct;
	private long unlockingCategoryId;
	
	private void loadPurchases() {
		
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, privateKey);
	      // Setup is asynchronous; the inventory query is issued only from this callback, because
	      // the helper cannot be queried before setup succeeds.
	      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	         public void onIabSetupFinished(IabResult result) 
	         {
	            // On failure productsLoaded stays false and unlockProduct stays null, which keeps
	            // the purchase branch of the item click listener unreachable.
	            if (!result.isSuccess()) {
	              // Oh noes, there was a problem.
	            	runOnUiThread(new Runnable() {
                        public void run() {
                              Toast.makeText(CategoriesActivity.this, "Billing is not supported on your device. "+result.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
	            	
	            } else if (!productsLoaded) {
	            	ArrayList<String> skuList = new ArrayList<String>();
	            	skuList.add("wiap2_unlock_category");
	            	
	            	runOnUiThread(new Runnable() {
                        public void run() {
                              // Passing true asks for SKU details as well, which is what fills
                              // unlockProduct with the price data used later when logging the
                              // purchase.
                              mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);;
                        }
                    });
	            	
	            }
	        }
	    });
	}
	
	  // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
       // Marks products loaded on any non-failed query; unlockProduct is set only when the store
       // actually returned details for the unlock SKU.
       public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
       {
          if (!result.isFailure()) {
                productsLoaded = true;
                
                SkuDetails productDetails = inventory.getSkuDetails("wiap2_unlock_category");
                if (productDetails != null){
                	
                	unlockProduct = productDetails;
                }
          }
       }
    };

	
	
	/**
	 * Turns a categories JSON response into Category objects. Any exception, including a null
	 * response failing the comparison below or a missing "name", closes the activity through the
	 * catch block.
	 */
	private void handleCategoriesResults(String results) {
		try {

			if (results.equals(prevResults)) return; //no need to continue

			prevResults = results;

			// Never null after onCreate in practice; clearing instead of reallocating keeps the
			// adapter bound to the same list.
			if(categories == null)
				 categories = new ArrayList<Category>();
			else
				categories.clear();
			
			
			
			final WordsInAPic2 wiap2 = ((WordsInAPic2) getApplicationContext());
			JSONObject jsonResults = new JSONObject(results);
            // A response carrying an "error" key closes the screen rather than showing an empty
            // list.
            if (!jsonResults.has("error")) {
                JSONArray jsonData = jsonResults.getJSONArray("data");
                // Carries the lock state from one category to the next: the first is always
                // unlocked, and each later one is unlocked if the previous one had every level
                // completed or the server sends unlocked = 1. Example: first 10/10 completed
                // unlocks the second; second 3/10 locks the third unless its own flag is 1.
                boolean unlocked = true;
                boolean anyUnseenRewards = false;
                
                for (int i = 0; i < jsonData.length(); i++) {
                    JSONObject jsonObject = jsonData.getJSONObject(i);
                    final Category c = new Category();
                    // Only "name" is read with getString and must be present; every other field
                    // falls back to 0, null or false through the opt calls.
                    c.Id = jsonObject.optLong("id");
                    c.Name = jsonObject.getString("name");
                    c.LocalName = jsonObject.optString("local_name", null);
                    c.ImageUrl = jsonObject.optString("image_url", null);
                    c.Levels = jsonObject.optInt("levels");
                    c.UserCompletedLevels = jsonObject.optInt("user_completed_levels");
                    c.Unlocked = unlocked || jsonObject.optInt("unlocked") == 1;
                    c.CanPurchase = jsonObject.optInt("can_purchase") == 1;
                    c.RewardId = jsonObject.optLong("reward_id");
                    
                    // Checked with isNull first so a JSON null leaves RewardImageUrl unset instead
                    // of passing through optString.
                    if (!jsonObject.isNull("reward_image_url"))
                    	c.RewardImageUrl = jsonObject.optString("reward_image_url");
                    
                    // Plain count comparison, so a category with 0 levels and 0 completed also
                    // counts as complete and unlocks the next one.
                    unlocked = c.Levels == c.UserCompletedLevels;
                    
                    // A reward is fetched only for complete categories with a positive reward id
                    // that the application has not recorded as received yet.
                    if (c.Levels == c.UserCompletedLevels && c.RewardId > 0 && !wiap2.hasReceivedReward(c.Id, c.RewardId)){
                    	
                    	Dictionary<String, String> params = new Hashtable<String, String>();
                        params.put("c", c.Id + "");
                        params.put("r", c.RewardId + "");
                        
                        // Any outstanding reward disables immediate unlock animations for this
                        // load, since the reward screen will cover the list.
                        anyUnseenRewards = true;
                        
                        // Sends the category id as "c" and the reward id as "r"; the response
                        // arrives after the loop has finished and the list has been refreshed.
                        WordsInAPic2.doPostRequestToEndpoint("get-reward.php", params, new WordsInAPic2.PostRequestCallback() {
							
							@Override
							public void requestCompleted(String results) {
								
								try {
                                    final JSONObject jsonReward = new JSONObject(results);
                                    // Both conditions are required: no "error" key and a "success"
                                    // key.
                                    if (!jsonReward.has("error") && jsonReward.has("success")) {
                                    	
                                    	runOnUiThread(new Runnable() {
                                            public void run() {
	                                    		//launch popup
	                                        	try{
		                                        	
		                                        	final Intent newRewardIntent = new Intent(CategoriesActivity.this, ReceivedRewardActivity.class);
		                                        	newRewardIntent.putExtra("reward", jsonReward.getJSONObject("data").toString());
		        									// Request code 10001 is the one onActivityResult
		        									// watches for to replay queued unlock animations
		        									// after the reward screen closes.
		        									startActivityForResult(newRewardIntent, 10001);
		                                        	overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
												} catch (JSONException jsonEx){}
											}
                                    	});
                                    	
                                    	//add reward here
                                    	wiap2.setReceivedReward(c.Id, c.RewardId);
                                    	
                                    } else {
                                    	// A failure with code 3 is also recorded as received, so
                                    	// that reward is not requested again on later loads.
                                    	if (jsonReward.optInt("code") == 3)
                                    		wiap2.setReceivedReward(c.Id, c.RewardId);
                                    }
                                }
	                        catch (Exception e) {} 
								
							}
						});
                    }

                    categories.add(c);
                }

                // Set after the whole loop, so one unseen reward anywhere in the list is enough to
                // queue every unlock animation.
                allowAnimations = !anyUnseenRewards;
				
				refreshListView();

            } else {
            	
            	runOnUiThread(new Runnable() {
					public void run() {
						CategoriesActivity.this.finish();
					}
				});
            }
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					CategoriesActivity.this.finish();
				}
			});
		}

	}
	
	/* 
     * Set up the ListView for the categories
     */
    private void setupListView() {
        
        // The ListView and adapter are wired once here; later data changes only go through
        // refreshListView.
        this.listView = (ListView) findViewById(R.id.categories_listView);
        
        if (categoriesAdapter == null) {
        	// Built over the categories field, which must already be allocated, so onCreate
        	// creates it before calling this method.
        	categoriesAdapter = new CategoriesAdapter(this, R.layout.category_item_view, this.categories);
            
        	listView.setAdapter(categoriesAdapter);
            
        	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					

					// Position comes straight from the list, so it indexes the same categories
					// list the adapter displays.
					final Category category = categories.get(position);
                  if (category != null && category.Unlocked) {

                       // click sound
                    ((WordsInAPic2) getApplicationContext()).playButtonClick();
                       
                        Intent i = new Intent(CategoriesActivity.this, LevelsActivity.class);
                        // The localized name is preferred for the levels screen title; Name is the
                        // fallback when the server sent no local_name.
                        i.putExtra("category_name", category.LocalName != null ? category.LocalName : category.Name);
                        i.putExtra("category_id", category.Id);
                        CategoriesActivity.this.startActivity(i);
                        
                  } else if (category != null && unlockProduct != null && category.Id > 0 && !category.Unlocked && category.CanPurchase){ //attempt to unlock category    	
                	  
                	  // Stored in a field because the asynchronous purchase listener reads it when
                	  // reporting to the server; a second tap before completion overwrites it.
                	  unlockingCategoryId = category.Id;
                	  
                	  // Reached only when the category is locked, purchasable, has a positive id
                	  // and the unlock SKU details were loaded.
                	  purchaseItem("wiap2_unlock_category", unlockProduct);
                	  
                  }
			}
            });
        	
        }

        refreshListView();
           
    }

	private void refreshListView() {

		// Exactly one element gets IsLast = true. Example with 3 categories: indices 0 and 1 get
		// false, index 2 gets true. An empty list changes nothing.
		for (int i = 0; i < categories.size(); i++) {
			if (i == categories.size() - 1)
				categories.get(i).IsLast = true;
			else
				categories.get(i).IsLast = false;
		}

		// Flags are updated first, then the adapter is notified on the UI thread, so redrawn rows
		// see the final IsLast values.
		runOnUiThread(new Runnable() {
			public void run() {
				categoriesAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void logPurchase(BigDecimal price, Currency currency){                           
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logPurchase(price, currency);
    }
	
	/**
	 * Starts the billing purchase flow for one SKU. On success it consumes the purchase, logs it
	 * and asks the server to validate it; any exception while launching is swallowed and nothing
	 * is shown.
	 */
	private void purchaseItem(final String purchasingItem, final SkuDetails details){
		
		try {
			
			// random suffix for the request code and the developer payload
            Random r = new Random();
            // Values 0 to 999 give a request code of 1000 to 1999 and a payload of SKU, underscore
            // and suffix. Example: 437 gives request code 1437 and payload
            // "wiap2_unlock_category_437".
            int requestSuffix = r.nextInt(1000);
            
            mHelper.launchPurchaseFlow(this, details.getSku(), requestSuffix + 1000,
                new IabHelper.OnIabPurchaseFinishedListener() {
                   @SuppressLint("NewApi") public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                   {
                      if (result.isFailure()) 
                      {
                    	 // A failed or cancelled purchase re-runs billing setup, which builds a
                    	 // new helper and queries the inventory again.
                    	 loadPurchases();
                      } else {
                    	  
                    	  logPurchase(BigDecimal.valueOf(details.localPriceAmount), Currency.getInstance(details.localPriceCurrency));
                    	  
                    	  // Consuming lets the same SKU be bought again to unlock another
                    	  // category; no listener is passed, so the consume result is not checked.
                    	  mHelper.consumeAsync(purchase, null);
                    	  
                    	  //validate with server
                    	  Dictionary<String, String> params = new Hashtable<String, String>();
                          // The server receives the order id, raw purchase JSON, purchase time,
                          // SKU, signature, the remembered category id and the screen the purchase
                          // came from.
                          params.put("o", purchase.getOrderId());
                          params.put("oj", purchase.getOriginalJson());
                          params.put("t", purchase.getPurchaseTime() + "");
                          params.put("p", purchasingItem);
                          params.put("sig", purchase.getSignature());
                          params.put("category_id", unlockingCategoryId+"");
                          params.put("loc", "Categories");
                          
                          WordsInAPic2.doPostRequestToEndpoint("log-purchase-android.php", params, new WordsInAPic2.PostRequestCallback() {
  							
  							@Override
  							public void requestCompleted(String results) {
  								
  								try {
                                      final JSONObject jsonObject = new JSONObject(results);
                                      // Any response without an "error" key counts as a validated
                                      // purchase and triggers analytics plus the success dialog.
                                      if (!jsonObject.has("error")) {
                                    	  
                                    	CategoriesActivity.this.runOnUiThread(new Runnable() {
  										public void run() {
  		                                    Map<String, String> flurryParams = new HashMap<String, String>();
  		                                    flurryParams.put("Product", purchasingItem);
  		                                    FlurryAgent.logEvent("Purchased", flurryParams);

                                              Meda.LogPurchase(getApplicationContext(), purchasingItem, details.localPriceAmount,
                                                      details.localPriceCurrency, purchase.getOrderId(), Meda.GetPurchaseJson(purchase));

  											  AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), 
  											         "YOUR_ADWORDS_CONVERSION_ID", "YOUR_ADWORDS_CONVERSION_LABEL", details.localPriceAmount + "", details.localPriceCurrency, true);
  											
  											// Show alert
  											AlertDialog.Builder builder = new AlertDialog.Builder(CategoriesActivity.this);
  											builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_TITLE).setMessage(R.string.STORE_PURCHASE_COMPLETE_TEXT).setCancelable(false).setPositiveButton(CategoriesActivity.this.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
  												public void onClick(DialogInterface dialog, int id) {
  													// Reloads categories after confirmation, so the
  													// newly unlocked category appears as unlocked.
  													loadData();
  												}
  											});
  											AlertDialog alert = builder.create();
  											alert.show();
  										}
  									});
                                	  
                                      } else {
                                    	//error show info
                              			
                                    	CategoriesActivity.this.runOnUiThread(new Runnable() {
          									public void run() {
                                    	
                                    	// Show alert
                                        AlertDialog.Builder builder = new AlertDialog.Builder(CategoriesActivity.this);
                                        // Error dialog only informs the user; OK does not retry
                                        // and does not reload.
                                        builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE).setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT).setCancelable(false).setPositiveButton(CategoriesActivity.this.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int id) {
                                              }
                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
          									}
                                    	});
                                      }
                                  } catch (Exception e) {
                                	//error show info
                            			
                              	CategoriesActivity.this.runOnUiThread(new Runnable() {
      									public void run() {
                            	
                            	// Show alert
                                AlertDialog.Builder builder = new AlertDialog.Builder(CategoriesActivity.this);
                                builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE).setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT).setCancelable(false).setPositiveButton(CategoriesActivity.this.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int id) {
                                      }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
      									}
                            	});
                              }
  								
  							}
  						});
                    	  
                    	  
                      }
                   }
                }, details.getSku() + "_" + requestSuffix);
			 
		} catch (Exception e){
		}
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		// Billing results are handled by the helper first; only results it does not claim fall
		// through to the base class and the reward check.
		if (!handlePurchaseResponse(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// Return from the reward screen: after a one-second delay on a background thread,
			// every queued unlock animation plays and later ones are allowed to run at once.
			if (requestCode == 10001) {
				
				new Thread(new Runnable() {
					public void run() {	
						
						//animations
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						
						CategoriesActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if (pendingAnimationPositions.size() > 0){

									for (int i = 0; i < pendingAnimationPositions.size(); i++) {
										unlockAnimation(getViewByPosition(Integer.parseInt(pendingAnimationPositions.get(i)), listView), Integer.parseInt(pendingAnimationPositions.get(i)));
                                    }
									
									// Cleared after replaying, so each queued position animates
									// only once.
									pendingAnimationPositions.clear();
								}
								
								allowAnimations = true;
							}
						});
						
					}
				}).start();
			}
		}
	}
	
	 /**
	  * Returns true only when the helper exists and reports that it consumed this activity result.
	  */
	 public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data){
		// Pass on the activity result to the helper for handling
		if (mHelper == null) {
			// not initialized.
	        return false;
	    }
		
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
		    	return false;
		}
		
		return true;
	 }
	 
	 /**
	  * Marks the category's animation as seen before animating. The sequence is: the key slides,
	  * then the key fades out, the lock parts animate, stars burst from the lock base, a sound
	  * plays, and after 500 ms the whole row fades from half to full opacity.
	  */
	 private void unlockAnimation(View view, int position) {
		final WordsInAPic2 wiap2 = ((WordsInAPic2) getApplicationContext());
		wiap2.setCategoryAnimationSeen(categories.get(position).Id);
			
		final ImageView key = (ImageView) view.findViewById(R.id.category_key);
		final ImageView lockTop = (ImageView) view.findViewById(R.id.category_lock_top);
		final ImageView lockBase = (ImageView) view.findViewById(R.id.category_lock_base);
		final RelativeLayout categoryContainer = (RelativeLayout) view.findViewById(R.id.category_container);
		
		
		
		// Moves the key from its own position by 39% of the parent width to the left and 21% of
		// the parent height downward.
		Animation keyAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -0.39f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.21f);
		keyAnimation.setDuration(1000);  
		// Fill-after keeps the key at its end point instead of snapping back before the fade-out
		// starts.
		keyAnimation.setFillAfter(true);
		keyAnimation.setInterpolator(new DecelerateInterpolator());
		
		
		keyAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			// Every following step is chained from the end of the key slide, so nothing else moves
			// until that first second has passed.
			public void onAnimationEnd(Animation animation) {
				
				AlphaAnimation keyAlphaAnimation = new AlphaAnimation(1f, 0f);
				keyAlphaAnimation.setDuration(1000);  
				keyAlphaAnimation.setFillAfter(true);
				keyAlphaAnimation.setInterpolator(new DecelerateInterpolator());
				key.startAnimation(keyAlphaAnimation);
				
				Animation lockTopAnimation = AnimationUtils.loadAnimation(CategoriesActivity.this, R.anim.lock_top_animation);
				lockTopAnimation.setFillAfter(true); 
				lockTop.startAnimation(lockTopAnimation);

				Animation lockBaseAnimation = AnimationUtils.loadAnimation(CategoriesActivity.this, R.anim.lock_base_animation);
				lockBaseAnimation.setFillAfter(true); 
				lockBase.startAnimation(lockBaseAnimation);
				
				//particles go here.
				int numParticles = 20;
				// 20 star particles, each living 2000 ms and scaling from 0.2 to 1.0 over that
				// time, emitted once from the lock base view.
				new ParticleSystem(CategoriesActivity.this, numParticles, R.drawable.star, 2000)
			    .setSpeedRange(0.1f, 0.2f)
			    .setRotationSpeedRange(0, 150)
			    .setAcceleration(0.0006f, 90)
			    .addModifier(new ScaleModifier(0.2f, 1.0f, 0, 2000))
			    .oneShot(lockBase, numParticles);
				
				wiap2.playUnlockCategorySound();
				
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						
						CategoriesActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								// Opacity is set to 1 first, then the animation runs from 0.5 to
								// 1; fill-after keeps the row fully opaque afterwards.
								categoryContainer.setAlpha(1f);
								
								AlphaAnimation categoryContainerAlphaAnimation = new AlphaAnimation(0.5f, 1f);
								categoryContainerAlphaAnimation.setDuration(1000);  
								categoryContainerAlphaAnimation.setFillAfter(true);
								categoryContainerAlphaAnimation.setInterpolator(new DecelerateInterpolator());
								categoryContainer.startAnimation(categoryContainerAlphaAnimation);
							}
						});
						
					}
				}).start();

			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		
		key.startAnimation(keyAnimation); 
	 }
	 
	 /**
	  * Returns the row view for a list position. Visible rows are taken from the ListView's
	  * children; other positions get a fresh view built by the adapter. Example: first visible 4
	  * with 5 children covers 4 to 8, so position 6 returns child 2 and position 10 is built by
	  * getView.
	  */
	 private View getViewByPosition(int pos, ListView listView) {
	     final int firstListItemPosition = listView.getFirstVisiblePosition();
	     final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
	     View result = null;

	     if (pos < firstListItemPosition || pos > lastListItemPosition )
	     {
	         result = listView.getAdapter().getView(pos, null, listView);     
	     }
	     else
	     {
	         final int childIndex = pos - firstListItemPosition;
	         result = listView.getChildAt(childIndex);
	     }

	     return result;
	 }
	
	 /**
	  * When animations are allowed, the unlock animation runs after a one-second delay; otherwise
	  * the position is queued until the reward screen returns through onActivityResult.
	  */
	 public void setPendingAnimationPosition(final int position) {
		 
		 if (allowAnimations) {
			 new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						
						CategoriesActivity.this.runOnUiThread(new Runnable() {
							public void run() {
						
						unlockAnimation(getViewByPosition(position, listView), position);
						
						}
					});
					
				}
			}).start();
			 
		 } else {
		 	pendingAnimationPositions.add(position + "");
		 }
		 
	}
	 
}
