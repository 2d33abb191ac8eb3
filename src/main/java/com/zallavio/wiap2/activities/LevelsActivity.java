/*
 * Shows the levels of one category as a list and lets the player act on each one. Completed levels
 * open their statistics, unlocked levels start a game, and locked levels can be unlocked through
 * in-app billing. The category id comes from the launching intent, and the level list is fetched
 * from the get-levels.php endpoint. onResume drives both loads: it starts billing setup until the
 * unlock product has been queried, and it requests the levels, which handleLevelsResults turns
 * into Level objects behind a header row in the shared levels list the adapter shows. Game results
 * return through onActivityResult, which can chain into the next level, and a confirmed purchase
 * is reported to the server before the list reloads.
 */
package com.zallavio.wiap2.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.zallavio.qiiwidb.Meda;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.adapters.LevelsAdapter;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.models.Level;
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
import org.json.JSONObject;

public class LevelsActivity extends BaseActivity {

	/**
	 * Request code for game launches; 10001 lies above the 1000–1999 range that purchaseItem uses
	 * for billing request codes.
	 */
	private static final int START_GAME = 10001;

	private IabHelper mHelper;
	/**
	 * Backs the adapter; index 0 is always a header row, so list positions map to indices directly
	 * and real levels start at index 1.
	 */
	private ArrayList<Level> levels;
	private LevelsAdapter levelsAdapter;
	private long categoryId;
	/**
	 * Set while a get-levels request is in flight so repeated onResume calls do not start a second
	 * one; cleared in the callback only after the result has been handled.
	 */
	private boolean loadingData;
	/**
	 * Last raw response; an identical response skips rebuilding the list.
	 */
	private String prevResults;
	
	/**
	 * Becomes true only when an inventory query succeeds; until then every onResume starts billing
	 * setup again.
	 */
	private boolean productsLoaded;
	/**
	 * Null until the query returns details for the unlock SKU; while it is null, taps on locked
	 * levels do nothing.
	 */
	private SkuDetails unlockProduct;
	/**
	 * Level chosen for purchase, sent to the server with the completed order so the unlock is
	 * applied to that level.
	 */
	private long unlockingLevelId;
	
	
	private String privateKey = "YOUR_PLAY_LICENSE_KEY";

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
	    @SuppressLint("NewApi")
		final public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	    	// On failure productsLoaded stays false, so the next onResume retries the whole setup.
	    	if (result.isFailure())
	    	{
	    		return;
	    	}
	    	else
	    	{
	    		productsLoaded=true;
	    		
	    		SkuDetails t1 = inventory.getSkuDetails("wiap2_unlock_level");
	    		if (t1 != null)
	    		{
	    			unlockProduct = t1;
	    		}
	    	}
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.levels_view);
		
		WordsInAPic2 mApplication = (WordsInAPic2)getApplicationContext();
		
		String title = getString(R.string.LEVELS_TITLE);
		
		// finish() only schedules closing, so with missing extras the rest of onCreate still runs
		// with categoryId at 0 and the default title.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			if (bundle.containsKey("category_id")){
				categoryId = bundle.getLong("category_id");
				title = bundle.getString("category_name");
			}else{
				finish();
			}
		}
		else
		{
			finish();
		}
		
		mApplication.setupActionBar(this, R.layout.action_bar_back_and_store, true,title);
		
		View cv = getSupportActionBar().getCustomView();
		View imgButton = cv.findViewById(R.id.actionBar_storeButton);
		imgButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToStore();
			}
		});
		
		// The header is added before setupListView so the adapter has its first row before any
		// data arrives.
		levels = new ArrayList<Level>();
		
		Level headerItem = new Level();
		headerItem.IsHeader=true;
		levels.add(headerItem);
		
		setupListView();
	}
	
	private void goToStore() {
		Intent levelIntent = new Intent(this, StoreActivity.class);
		startActivity(levelIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with activateApp in onResume so the analytics session covers only the time this
		// screen is in front.
		AppEventsLogger.deactivateApp(this);
	}

	public void onStart() {
		super.onStart();

	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		AppEventsLogger.activateApp(this);
		
		WordsInAPic2 mApplication = (WordsInAPic2)getApplicationContext();
		 // Set the name of the current screen so it's picked up when we send data to analytics
		mApplication.sendScreen("Levels");
		 
		if (!productsLoaded) {
			loadPurchases();
		}
		
		// Runs on every resume so levels finished in GameActivity show up; loadData ignores the
		// call while a request is pending.
		loadData();
	}
	
	private void loadPurchases() {
		// A new helper is created on each call, including retries after a failed purchase,
		// replacing the one that onActivityResult forwards results to.
		mHelper = new IabHelper(this, privateKey);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    public void onIabSetupFinished(IabResult result) 
		    {
		    	try
		    	{
		    		if (!result.isSuccess())
					{
		    			runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
				                Toast.makeText(LevelsActivity.this, 
				                		"Billing is not supported on your device. " + result.getMessage(), 
				                		Toast.LENGTH_LONG).show();
				            }
				        });
					}
					else
					{
						if (!productsLoaded) {
					        ArrayList<String> additionalSkuList = new ArrayList<String>();
					        additionalSkuList.add("wiap2_unlock_level");
						    
							mHelper.queryInventoryAsync(true, additionalSkuList,mQueryFinishedListener);
					    }
					}
				}
				catch (Exception e)
				{
					// Errors while starting the query are only logged; productsLoaded stays false,
					// so a later resume retries.
					Log.e("WIAP2","Could not load IAP");
				}
		    }
		});		
	}
	

	private void loadData() {
		
		if (!loadingData) {
			loadingData = true;
		
			Dictionary<String, String> postData = new Hashtable<String, String>();
			// The endpoint takes the category id under the key "c".
			postData.put("c", ""+categoryId);
			
			WordsInAPic2.doPostRequestToEndpoint("get-levels.php", postData, new WordsInAPic2.PostRequestCallback(){

				@Override
				public void requestCompleted(String results) {
					handleLevelsResults(results);
					loadingData=false;
				}
				
			});
		}
	}

	private void handleLevelsResults(String results)
	{
		try
		{
			// Because the comparison comes before the assignment, a null response throws here and
			// lands in the catch, which closes the activity.
			if (results.equals(prevResults))
			{
				prevResults=results;
			}
			else
			{
				prevResults=results;
				if (levels == null) {
					levels = new ArrayList<Level>();
				} else {
					levels.clear();
				}
				
				Level headerItem = new Level();
				headerItem.IsHeader=true;
				levels.add(headerItem);
				
				JSONObject json = new JSONObject(results);
				// A response with an "error" key, or any parse failure below, closes the activity
				// instead of showing a partial list.
				if (!json.has("error")){
					JSONArray levelJson = json.getJSONArray("data");
					
					boolean foundLockedLevel = false;
					// unlocked starts true, so the first level is always open. For completed,
					// completed, open, open, the first three are unlocked by this flag, and the
					// fourth only if the server sends unlocked=1.
					boolean unlocked = true;
					
					for (int i=0; i<levelJson.length(); i++) {
						
						JSONObject curObj = levelJson.getJSONObject(i);
						
						Level l = new Level();
						l.Id=curObj.optLong("id");
						// Number is the 1-based position in the response, not the id.
						l.Number=i+1;
						l.Letters=curObj.optInt("letters");
						l.ImageUrl=curObj.optString("image_url",null);
						l.UserCompleted=curObj.optInt("user_completed")==1;
						l.Unlocked=unlocked || curObj.optInt("unlocked")==1;	
						
						l.CanPurchase=curObj.optInt("can_purchase")==1;
						
						// isNull is true both for an absent key and for a JSON null, so
						// RewardImageUrl is left untouched in either case.
						if (!curObj.isNull("reward_image_url")) {
							l.RewardImageUrl=curObj.getString("reward_image_url");
						}
						
						// Only the level after an unbroken run of completed levels stays unlocked
						if (l.UserCompleted && !foundLockedLevel) {
							unlocked=true;
						} else {
							foundLockedLevel = true;
							unlocked = false;
						}
						
						levels.add(l);
					}
					
					refreshListView();					
				}else{
					runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	finish();
			            }
			        });
					
				}
			}
			
		}
		catch (Exception e)
		{

			runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                finish();
	            }
	        });
		}
	}

	private void setupListView() {
		ListView listView = (ListView) findViewById(R.id.levels_listView);
		// The adapter and click listener are created once; later calls only refresh the list.
		if (levelsAdapter == null) {
			levelsAdapter = new LevelsAdapter(this, R.layout.level_item_view,
					levels);

			listView.setAdapter(levelsAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position indexes levels directly because the header is element 0 of the same
					// list.
					Level selectedLevel = levels.get(position);
		
					if (selectedLevel != null)
					{
						WordsInAPic2 mApplication = (WordsInAPic2)getApplicationContext();
						mApplication.playButtonClick();
						// Completion is checked first, so a completed level always opens
						// statistics even though it is also unlocked.
						if (selectedLevel.UserCompleted) {
							Intent levelIntent = new Intent(LevelsActivity.this, LevelStatisticsActivity.class);
							levelIntent.putExtra("level_id", selectedLevel.Id);
							startActivity(levelIntent);			
						} else if (selectedLevel.Unlocked) {
							Intent levelIntent = new Intent(LevelsActivity.this,GameActivity.class);
							levelIntent.putExtra("level_id", selectedLevel.Id);
							// Started for a result so that onActivityResult can chain to the next
							// level.
							startActivityForResult(levelIntent, START_GAME);
						} else {
							if (selectedLevel != null && unlockProduct != null) {
						    	 // A purchase starts only when the product details are loaded, the
						    	 // level has a positive id and the server marked it can_purchase.
						    	 if (selectedLevel.Id>0 && !selectedLevel.Unlocked && selectedLevel.CanPurchase) {
									unlockingLevelId = selectedLevel.Id;
							    	purchaseItem("wiap2_unlock_level", unlockProduct);
							    	
						    	}
						    	
					    	}
						}
					}
				}
			});
		}
		refreshListView();
	}



	private void refreshListView() {
		// Only the final element gets IsLast and every other one is cleared, since after a rebuild
		// a former last item may no longer be last.
		for (int i=0; i<levels.size(); i++){
			if (i==levels.size()-1){
				levels.get(i).IsLast=true;
			}else{
				levels.get(i).IsLast=false;
			}
		}
	
		// runOnUiThread runs at once on the UI thread and posts otherwise, so this works both from
		// onCreate and from the request callback.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	levelsAdapter.notifyDataSetChanged();
            }
        });
	}
	
	private void logPurchase (BigDecimal bd, Currency currency) {
		AppEventsLogger logger = AppEventsLogger.newLogger(this);
		logger.logPurchase(bd, currency);

	}
	
	private void purchaseItem(final String purchasingItem,final SkuDetails details) {
	    try 
	    {
	    	Random rand = new Random();
	    	// b gives request code b+1000 in the range 1000–1999 and the payload sku_b; for
	    	// example, b=42 gives 1042 and "wiap2_unlock_level_42".
	    	final int b = (rand.nextInt(1000));
	    	
		    mHelper.launchPurchaseFlow(this, details.getSku(), b+1000,
		    			new IabHelper.OnIabPurchaseFinishedListener() {
				    		@SuppressLint("NewApi")
							@Override
				    		public void onIabPurchaseFinished(IabResult result,
				    				Purchase purchase) 
				    		{
				    			if (result.isFailure()) {
				    				// After a failed purchase, billing is set up again; it
				    				// re-queries inventory only if the products were never loaded.
				    				loadPurchases();
                            	}
				    			else
				    			{
				    				logPurchase(BigDecimal.valueOf(details.localPriceAmount), Currency.getInstance(details.localPriceCurrency));
					    			// Consuming the purchase lets the same unlock SKU be bought
					    			// again for another level.
					    			mHelper.consumeAsync(purchase, null);
					    			// The order data and signature go to the server with
					    			// unlockingLevelId as read when the purchase finishes, not
					    			// when it started.
					    			Dictionary<String, String> postData = new Hashtable<String, String>();
									postData.put("o", purchase.getOrderId());
									postData.put("oj", purchase.getOriginalJson());
									postData.put("t", ""+purchase.getPurchaseTime()); //purchaseTime 
									postData.put("p",purchasingItem); //itemName 
									postData.put("sig",purchase.getSignature()); //signature
									postData.put("level_id", ""+unlockingLevelId);
									postData.put("loc","Levels");
									
									WordsInAPic2.doPostRequestToEndpoint("log-purchase-android.php", postData, new WordsInAPic2.PostRequestCallback(){

										@Override
										public void requestCompleted(String results) {
											try
											{
												JSONObject json = new JSONObject(results);
												// On a server error only a dialog is shown; the
												// level list is not reloaded.
												if (json.has("error"))
												{
													runOnUiThread(new Runnable() {
														@Override 
														public void run() {
															AlertDialog.Builder builder = new AlertDialog.Builder(LevelsActivity.this);
															builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
																	.setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
																	.setCancelable(false)
																	.setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int id) {
																		}
																	});
		
															AlertDialog alert = builder.create();
															alert.show();
														}
													});
												} 
												else
												{
													runOnUiThread(new Runnable() {
														@Override 
														public void run() {
															Map<String,String> eventParams = new HashMap<String,String>();
															eventParams.put("Product",purchasingItem);
															FlurryAgent.logEvent("Purchased", eventParams);
				
															Meda.LogPurchase(getApplicationContext(), purchasingItem, details.localPriceAmount, details.localPriceCurrency, purchase.getOrderId(), Meda.GetPurchaseJson(purchase));
				
															AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
																	"YOUR_CONVERSION_ID", 
																	"YOUR_CONVERSION_LABEL", 
																	""+details.localPriceAmount, 
																	details.localPriceCurrency, 
																	true);
															
															AlertDialog.Builder builder = new AlertDialog.Builder(LevelsActivity.this);
															builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_TITLE)
																	.setMessage(R.string.STORE_PURCHASE_COMPLETE_TEXT)
																	.setCancelable(false)
																	.setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int id) {
																			// Reloading after the player confirms picks up the
																			// newly unlocked level from the server.
																			loadData();
																			
																		}
																	});
		
															AlertDialog alert = builder.create();
															alert.show();	
														}
													});
												}			    			
											}
											catch (Exception e)
											{
												// An unparseable server reply is handled the same
												// way as an error response.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														AlertDialog.Builder builder = new AlertDialog.Builder(LevelsActivity.this);
														builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
																.setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
																.setCancelable(false)
																.setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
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
		    			}, details.getSku()+"_"+b);
	    } 
	    catch (Exception e) 
	    {
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Billing results are offered to mHelper first; only results it does not handle reach the
		// game handling below.
		if (!handlePurchaseResponse(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode==START_GAME && resultCode==RESULT_OK && data != null)
			{
				if (data.hasExtra("all_completed"))
				{
					finish();
				}
				else if (data.hasExtra("next_level_id"))
				{
					long nextLevelId = data.getLongExtra("next_level_id", -1);
					
					Intent levelIntent = new Intent(this,GameActivity.class);
					levelIntent.putExtra("level_id", nextLevelId);
					// The same START_GAME code is reused so consecutive levels keep chaining
					// through this method.
					levelIntent.putExtra("load_ad", true); 
					startActivityForResult(levelIntent, START_GAME);
				}
			}
		}
	}
	
	/**
	 * Returns false before billing setup has created a helper, so game results are not swallowed
	 * before any purchase flow exists.
	 */
	public boolean handlePurchaseResponse(int requestCode, int resultCode,
			Intent data) 
	{
	    // Pass on the activity result to the library
		if (mHelper == null) return false;
		else return mHelper.handleActivityResult(requestCode, resultCode, data);
   }
}
