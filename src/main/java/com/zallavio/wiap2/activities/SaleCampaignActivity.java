/*
 * Shows a timed sale offer for clues, built from the static Campaign, which must be set before the
 * activity starts. onCreate reads the campaign's JSON extra to fill in the image, clue count and
 * bonus percentage. It then starts a background countdown thread and billing setup. Setup queries
 * the store inventory, and the listener stores the campaign SKU's details and puts its price on
 * the buy button. A successful purchase is consumed or recorded, then logged to a server endpoint;
 * only after the server accepts it is it reported to analytics and a completion dialog shown. The
 * volatile closed flag stops the countdown thread.
 */
package com.zallavio.wiap2.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.zallavio.qiiwidb.Meda;
import com.zallavio.qiiwidb.SaleCampaign;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.util.IabHelper;
import com.zallavio.wiap2.util.IabResult;
import com.zallavio.wiap2.util.Inventory;
import com.zallavio.wiap2.util.Purchase;
import com.zallavio.wiap2.util.SkuDetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleCampaignActivity extends BaseActivity {
	/**
	 * Number of clues on offer, copied from offer_amount; sent with the purchase log under "cc".
	 */
	private int clues = 0;
	/**
	 * Written on the UI thread and read by the countdown thread's loop, so it is volatile to make
	 * the stop visible there.
	 */
	private volatile boolean closed = false;
	private Thread countdownThread = null;
	/**
	 * Shared across instances; onCreate, the countdown thread and the billing listeners read it
	 * without null checks, and only renderCampaign guards against null.
	 */
	public static SaleCampaign Campaign = null;
	/**
	 * Set once an inventory query succeeds, so a later setup (loadPurchases runs again after a
	 * failed purchase) re-renders instead of querying again.
	 */
	private boolean productsLoaded = false;
	
	private IabHelper mHelper = null;
	private ProgressDialog mDialog;
	private String privateKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"; 
	/**
	 * Maps SKU to store details. The inventory listener fills it; the buy button and
	 * renderCampaign read it.
	 */
	private Dictionary<String, SkuDetails> products = new Hashtable<String, SkuDetails>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_campaign_view);
    	
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		((TextView)findViewById(R.id.saleCampaign_title1)).setTypeface(tf);
		((TextView)findViewById(R.id.saleCampaign_title2)).setTypeface(tf);
		((TextView)findViewById(R.id.saleCampaign_buyButton)).setTypeface(tf);
		((TextView)findViewById(R.id.saleCampaign_countdown)).setTypeface(tf);
		((TextView)findViewById(R.id.saleCampaign_buyButtonRibbonExtraPercent)).setTypeface(tf);
		((TextView)findViewById(R.id.saleCampaign_buyButtonRibbonExtra)).setTypeface(tf);
		// A missing symbol, default_amount or offer_amount key throws JSONException and closes the
		// activity.
		try {
			JSONObject extraJson = new JSONObject(Campaign.AppExtra);
			ImageView saleImage = (ImageView)findViewById(R.id.saleCampaign_offerImage);
			// Resolves the symbol string to a drawable id by name in this package; an unknown name
			// yields 0.
			saleImage.setImageResource(getResources().getIdentifier(extraJson.getString("symbol"), "drawable", "com.zallavio.wiap2"));
			float defaultAmount = extraJson.getInt("default_amount");
			float offerAmount = extraJson.getInt("offer_amount");
			clues = extraJson.getInt("offer_amount");
			// Bonus over the normal pack, e.g. default 10 and offer 15 give 150 percent, rounded
			// to 150, minus 100, shown as "50%".
			float percent = (offerAmount / defaultAmount) * 100f;
			int percentInt = Math.round(percent) - 100;
			TextView cluesTitle = (TextView)findViewById(R.id.saleCampaign_title2);
			cluesTitle.setText(getString(R.string.STORE_NO_OF_CLUES, this.clues));
			((TextView)findViewById(R.id.saleCampaign_buyButtonRibbonExtraPercent)).setText(percentInt + "%");
		} catch (JSONException e) {
			// Returning here keeps the countdown and billing setup from starting for an activity
			// that is finishing.
			closeActivity();
			return;
		}
		
		// Needs Campaign.Ends; started only after the extra parsed successfully.
		countdownEndTime();
        
        findViewById(R.id.saleCampaign_noThanks).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeActivity();
			}
		}); 
        findViewById(R.id.saleCampaign_buyButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Details exist only after the inventory query has stored them, so taps before
				// then do nothing.
				SkuDetails details = products.get(Campaign.AndroidSku);
				if (details != null)
					SaleCampaignActivity.this.purchaseItem(Campaign.AndroidSku, details);
			}
		});      
        // Billing setup runs last, once the views and listeners are in place for its callbacks.
        loadPurchases();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown thread checks this flag once per second, so it may run one more pass after
		// destruction.
		closed = true;
	}

	private void closeActivity() {
		// Set before finish so the countdown loop ends even before onDestroy runs.
		closed = true;
		finish();
		overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
	}

	private void renderCampaign() {
		// If details for the campaign SKU are not loaded yet, the button keeps its layout text.
		if (products == null || SaleCampaignActivity.Campaign == null)
			return;
		SkuDetails sDetails = products.get(SaleCampaignActivity.Campaign.AndroidSku);
		if (sDetails != null) {
			((TextView)findViewById(R.id.saleCampaign_buyButton)).setText(sDetails.getPrice());
		}	
	}
	
	private void countdownEndTime() {
		// The null check means repeated calls start at most one thread per activity instance.
		if (countdownThread == null) {
			countdownThread = new Thread(new Runnable() {
					@Override
					public void run() {
						while (!closed) {
							// Remaining milliseconds; integer division truncates toward zero, so
							// -999 to -1 ms still yields 0 seconds and takes the first branch.
							long diff = SaleCampaignActivity.Campaign.Ends.getTime()-(new Date().getTime());
							long diffSeconds = diff / 1000;
							
						    if (diffSeconds >= 0) {
							    // Splits the seconds into parts, e.g. 90061 s gives 1 day, 1 hour,
							    // 1 minute, 1 second; the display folds days into hours and shows
							    // "25:01:01".
							    final int day = (int) TimeUnit.SECONDS.toDays(diffSeconds);    
							    final long hours = TimeUnit.SECONDS.toHours(diffSeconds) - (TimeUnit.DAYS.toHours(day));
							    final long minute = TimeUnit.SECONDS.toMinutes(diffSeconds) - (TimeUnit.DAYS.toMinutes(day) + TimeUnit.HOURS.toMinutes(hours));
							    final long second = TimeUnit.SECONDS.toSeconds(diffSeconds) - (TimeUnit.DAYS.toSeconds(day) + TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minute));
							    // TextView updates must run on the UI thread, so each tick posts a
							    // small runnable.
							    runOnUiThread(new Runnable() {
				            	    @Override
				            	    public void run() {
										TextView tvCountdown = (TextView)findViewById(R.id.saleCampaign_countdown);
										tvCountdown.setText(String.format("%02d:%02d:%02d", hours+(day*24), minute, second));
				            	    }
				            	});
						    } else {
						    	// Once the end time has passed, the display stays at zero while
						    	// the activity remains open.
						    	runOnUiThread(new Runnable() {
				            	    @Override
				            	    public void run() {
										TextView tvCountdown = (TextView)findViewById(R.id.saleCampaign_countdown);
										tvCountdown.setText("00:00:00");
				            	    }
				            	});
						    }
							// Interruption is ignored; only the closed flag ends the loop.
							try { Thread.sleep(1000); } catch (Exception ex) { }
						}
					} 
				});
			countdownThread.start();
		}
	}

	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@SuppressLint("NewApi")
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// The alert's OK finishes the activity, and onDestroy then sets closed to stop the
			// countdown.
			if (result.isFailure()) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (mDialog != null)
							mDialog.hide();
						new AlertDialog.Builder(SaleCampaignActivity.this)
				        .setTitle(R.string.STORE_LOAD_FAILED_TITLE)
				        .setMessage(R.string.STORE_LOAD_FAILED_TEXT)
				        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				        		SaleCampaignActivity.this.finish();
				            }
				        }).setIcon(android.R.drawable.ic_dialog_alert)
				        .show();
					}
				});
				
				return;
	        } else {
	        	productsLoaded = true;
	        	SkuDetails item = inventory.getSkuDetails(SaleCampaignActivity.Campaign.AndroidSku);
		    	
	        	// The store does not know the campaign SKU, so the offer cannot be sold; this
	        	// finishes without the slide-down transition.
	        	if (item == null) {
	        		closed = true;
	        		finish();
	        	} else {
	        		// Consumes any existing ownership of the test SKU and of the campaign SKU so
	        		// they can be bought again. A null listener means the outcome is not checked.
	        		if (inventory.hasPurchase("android.test.purchased"))
	        			mHelper.consumeAsync(inventory.getPurchase("android.test.purchased"), null);
	        		if (inventory.hasPurchase(item.getSku()))
	        			mHelper.consumeAsync(inventory.getPurchase(item.getSku()), null);
	        		// Keeps the first details stored for a SKU; later queries do not replace them.
	        		if (products.get(item.getSku()) == null)
		    			products.put(item.getSku(), item);
		    		
		    		// renderCampaign touches views, so it is posted to the UI thread.
		    		runOnUiThread(new Runnable() {
			            public void run() {
			            	renderCampaign();
			            }
			        });
	        	}
	        }
		}
	};
	
	private void loadPurchases() {
		// A new helper is created on every call, including the call made after a failed purchase,
		// and setup runs again.
		mHelper = new IabHelper(this, privateKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(final IabResult result)  {
				if (!result.isSuccess()) {
					runOnUiThread(new Runnable() {
						public void run() {
						if (mDialog != null)
							mDialog.hide();
						Toast.makeText(SaleCampaignActivity.this, "Billing is not supported on your device. " + result.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
	           } else {
	        	   // The first setup queries only the campaign SKU; later setups skip the query
	        	   // and just refresh the button.
	        	   if (!productsLoaded) {
	        		   ArrayList<String> containsItems = new ArrayList<String>();
	        		   containsItems.add(SaleCampaignActivity.Campaign.AndroidSku);
		    		   mHelper.queryInventoryAsync(true, containsItems, mQueryFinishedListener);
		    	   } else {
		    		    runOnUiThread(new Runnable() {
				            public void run() {
				            	if (mDialog != null)
				            		mDialog.hide();
				            	renderCampaign();
				            }
				        });
		    	   }
	           }
	       }
		});
	}
	
	private void purchaseItem(String purchasingItem, SkuDetails details) {
		try {
			// Picks a request code from 1000 to 1999 and reuses the random value in the payload.
			// For example, 42 gives request code 1042 and payload "<sku>_42".
			Random rand = new Random();
			int value = rand.nextInt(1000);
			mHelper.launchPurchaseFlow(this, details.getSku(), value + 1000, new IabHelper.OnIabPurchaseFinishedListener() {
				@SuppressLint("NewApi")
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					// A failure re-runs setup. Since products are already loaded, this only
					// re-renders the price.
					if (result.isFailure()) {
						loadPurchases();
						return;
		            } else {
		        		// Reports the store's local price and currency to the app events logger
		        		// before any server confirmation.
		        		logPurchase(BigDecimal.valueOf(details.localPriceAmount), Currency.getInstance(details.localPriceCurrency));
		        		ArrayList<String> nonconsumable = new ArrayList<String>();
		        		// These two SKUs are treated as permanent and recorded on the application
		        		// object; every other SKU is consumed so it can be bought again.
		        		nonconsumable.add("wiap2_adfree");
		        		nonconsumable.add("wiap2_statistics");
		        		if (!nonconsumable.contains(purchasingItem))
		        			mHelper.consumeAsync(purchase, null);
		        		else {
		        			WordsInAPic2 application = (WordsInAPic2)getApplicationContext();
		        			application.setPurchased(purchasingItem);
		        		}
		        		// Order id, raw purchase JSON, time, product, signature, origin screen and
		        		// clue count sent to the purchase-log endpoint.
		        		Dictionary<String, String> params = new Hashtable<String, String>();
		        		params.put("o", purchase.getOrderId());
		        		params.put("oj", purchase.getOriginalJson());
		        		params.put("t", purchase.getPurchaseTime() + "");
		        		params.put("p", purchasingItem);
		        		params.put("sig", purchase.getSignature());
		        		params.put("loc", "Sale campaign");
		        		params.put("cc", SaleCampaignActivity.this.clues + "");
		        		// A JSON response without an "error" key counts as success. An "error" key
		        		// and an unparsable response both show the same error dialog, whose OK
		        		// leaves the activity open.
		        		WordsInAPic2.doPostRequestToEndpoint("log-purchase-android.php", params, new WordsInAPic2.PostRequestCallback() {
							@Override
							public void requestCompleted(String results) {
								try {
									JSONObject jsonObj = new JSONObject(results);
							        if (!jsonObj.has("error")) {
			        	        		// Runs on the request callback's thread, before the UI
			        	        		// work below is posted.
			        	        		Meda.LogSalePurchase(getApplicationContext(), Campaign.SalesCampaignStepId);
		
							        	runOnUiThread(new Runnable() {
								            public void run() {
												Map<String,String> flurryParams = new HashMap<String, String>();
									    		flurryParams.put("Product", purchasingItem);
									    		FlurryAgent.logEvent("Purchased", flurryParams);
								        		// Reports the purchase again with its order id and
								        		// JSON, after the sale-step log above.
								        		Meda.LogPurchase(getApplicationContext(), purchasingItem, details.localPriceAmount, details.localPriceCurrency, purchase.getOrderId(), Meda.GetPurchaseJson(purchase));
								        		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", details.localPriceAmount + "", details.localPriceCurrency, true);
								        		AlertDialog.Builder builder = new AlertDialog.Builder(SaleCampaignActivity.this);
								        		builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_TITLE)
								        			.setMessage(R.string.STORE_PURCHASE_COMPLETE_TEXT)
								        			.setCancelable(false)
								        			.setPositiveButton(SaleCampaignActivity.this.getResources().getText(R.string.COMMON_OK),
								        				new DialogInterface.OnClickListener() {
								        					public void onClick(DialogInterface dialog, int id) {
								        						// Closing only after the user confirms keeps the
								        						// success dialog on screen until it is dismissed.
								        						closeActivity();
								        					}
								        				});
								        		AlertDialog alert = builder.create();
								        		alert.show();
								            }
								        });
							        } else {
							        	runOnUiThread(new Runnable() {
								            public void run() {
								            	AlertDialog.Builder builder = new AlertDialog.Builder(SaleCampaignActivity.this);
								            	builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
								            		.setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
								            		.setCancelable(false)
								            		.setPositiveButton(SaleCampaignActivity.this.getResources().getText(R.string.COMMON_OK),
								            			new DialogInterface.OnClickListener() {
								            				public void onClick(DialogInterface dialog, int id) {
								            				}
								            			});
								            	AlertDialog alert = builder.create();
								            	alert.show();
								            }
								        });
							        }
								} catch (Exception ex) {
									runOnUiThread(new Runnable() {
							            public void run() {
							            	AlertDialog.Builder builder = new AlertDialog.Builder(SaleCampaignActivity.this);
							            	builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
							            		.setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
							            		.setCancelable(false)
							            		.setPositiveButton(SaleCampaignActivity.this.getResources().getText(R.string.COMMON_OK),
							            			new DialogInterface.OnClickListener() {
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
			}, details.getSku() + "_" + value);
		} catch (Exception ex) { }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // The billing helper gets the result first. Only results it does not handle reach super
	    // and the application's callback manager.
	    if (!handlePurchaseResponse(requestCode, resultCode, data)) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    	WordsInAPic2 app = (WordsInAPic2)getApplicationContext();
	    	app.getCallbackManager().onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * Sends the purchase value to the Facebook app events logger for this activity.
	 */
	private void logPurchase(BigDecimal ammount, Currency currency) {
		AppEventsLogger logger = AppEventsLogger.newLogger(this);
		logger.logPurchase(ammount, currency);
	}
	
	/**
	 * Returns false before loadPurchases has created the helper, so early results fall through to
	 * the other handlers.
	 */
	public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
    	if (mHelper == null) 
    		return false;
    	else
    		return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
}
