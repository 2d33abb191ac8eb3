/*
 * Sells the server's products at the prices the billing service reports, and gives free clues
 * through a rewarded video or the offerwall. onCreate fetches the product list, then sets up
 * IabHelper, queries the SKUs and draws one button per product. A button runs the purchase flow,
 * consumes consumable products and reports the purchase to the server. Once the server accepts it,
 * non-consumables are recorded locally and the clue count is re-read. onActivityResult must reach
 * mHelper for the purchase flow to finish, and every failure ends in a dialog.
 */
package com.zallavio.wiap2.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.zallavio.qiiwidb.Meda;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.ButtonPressTouchListener;
import com.zallavio.wiap2.mediationadapters.SupersonicOfferwallManager;
import com.zallavio.wiap2.mediationadapters.SupersonicRewardedVideoManager;
import com.zallavio.wiap2.models.Wiap2Product;
import com.zallavio.wiap2.util.IabHelper;
import com.zallavio.wiap2.util.IabResult;
import com.zallavio.wiap2.util.Inventory;
import com.zallavio.wiap2.util.Purchase;
import com.zallavio.wiap2.util.SkuDetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The products from the server with their prices from billing, free clues by video and by the
 * offerwall. The super purchase is the product whose id the main menu got, shown only while the
 * server has it active.
 */
public class StoreActivity extends BaseActivity {

	/**
	 * Null until the product list has been parsed; the buttons that use it are drawn only after
	 * its inventory query.
	 */
	private IabHelper mHelper;
	private ArrayList<Wiap2Product> products = new ArrayList<Wiap2Product>();

	private String privateKey = "YOUR_PLAY_LICENSE_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_view);

		((WordsInAPic2)getApplicationContext()).setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.STORE_TITLE));

		findViewById(R.id.store_videoButton).setOnTouchListener(new ButtonPressTouchListener());
		findViewById(R.id.store_videoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				watchVideo();
			}
		});
		findViewById(R.id.store_offerwallButton).setOnTouchListener(new ButtonPressTouchListener());
		findViewById(R.id.store_offerwallButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SupersonicOfferwallManager.sharedManager(StoreActivity.this).showOfferwall(StoreActivity.this);
			}
		});

		loadProducts();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
		((WordsInAPic2)getApplicationContext()).sendScreen("Store");
		// Runs on every resume, so the count is fresh after returning from the offerwall or from
		// another screen.
		loadClues();
	}

	private void loadClues() {
		WordsInAPic2.doPostRequestToEndpoint("get-user-clues.php", null, new WordsInAPic2.PostRequestCallback() {
			public void requestCompleted(String results) {
				// An error reply has no reveal_clues, so getInt throws and the old text stays.
				try {
					((TextView)findViewById(R.id.store_clues)).setText(getString(R.string.STORE_NO_OF_CLUES, new JSONObject(results).getInt("reveal_clues")));
				} catch (Exception e) {
				}
			}
		});
	}

	private void loadProducts() {
		WordsInAPic2.doPostRequestToEndpoint("get-store-products.php", null, new WordsInAPic2.PostRequestCallback() {
			public void requestCompleted(String results) {
				try {
					JSONArray data = new JSONObject(results).getJSONArray("data");
					final ArrayList<String> skus = new ArrayList<String>();
					for (int i = 0; i < data.length(); i++) {
						JSONObject p = data.getJSONObject(i);
						Wiap2Product product = new Wiap2Product();
						product.Id = p.getLong("id");
						product.Sku = p.getString("sku");
						// optInt gives 0 for a missing field, so absent flags read as false and
						// clues as 0.
						product.Popular = p.optInt("popular") == 1;
						product.Valueable = p.optInt("valueable") == 1;
						product.Clues = p.optInt("clues");
						product.Consumable = p.optInt("consumable") == 1;
						// While the server has it disabled, the super purchase is left out of both
						// the list and the SKU query.
						if (product.Id == WordsInAPic2.SuperPurchaseId && !WordsInAPic2.SuperPurchaseEnabled)
							continue;
						products.add(product);
						skus.add(product.Sku);
					}

					// Created only now, because the inventory query needs the SKUs just collected.
					mHelper = new IabHelper(StoreActivity.this, privateKey);
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							if (result.isSuccess())
								mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
									public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
										if (result.isFailure())
											showDialog(R.string.STORE_LOAD_FAILED_TITLE, getString(R.string.STORE_LOAD_FAILED_TEXT));
										else
											renderProducts(inventory);
									}
								});
							else
								showDialog(R.string.STORE_LOAD_FAILED_TITLE, getString(R.string.STORE_LOAD_FAILED_TEXT));
						}
					});
				} catch (Exception e) {
					// Any missing field or an error reply gives the load-failed dialog.
					showDialog(R.string.STORE_LOAD_FAILED_TITLE, getString(R.string.STORE_LOAD_FAILED_TEXT));
				}
			}
		});
	}

	private void renderProducts(Inventory inventory) {
		LinearLayout container = (LinearLayout)findViewById(R.id.store_productsContainer);
		container.removeAllViews();
		for (final Wiap2Product product : products) {
			final SkuDetails details = inventory.getSkuDetails(product.Sku);
			// Products that billing returned no details for are not shown.
			if (details == null)
				continue;
			// Clue packs are named by their count, and any other product by the string resource
			// whose name equals its SKU, so each such SKU needs one.
			String name = product.Clues > 0 ? getString(R.string.STORE_NO_OF_CLUES, product.Clues) : getString(getResources().getIdentifier(product.Sku, "string", getPackageName()));
			if (product.Popular)
				name += " - " + getString(R.string.STORE_POPULAR);
			if (product.Valueable)
				name += " - " + getString(R.string.STORE_VALUEABLE);

			Button button = new Button(this);
			button.setText(name + "\n" + details.getPrice());
			button.setOnTouchListener(new ButtonPressTouchListener());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					purchaseItem(product, details);
				}
			});
			container.addView(button);
		}
	}

	private void purchaseItem(final Wiap2Product product, final SkuDetails details) {
		// The request code is 1000 to 1999, and the payload joins the SKU and the same number: b =
		// 42 gives 1042 and "wiap2_statistics_42".
		int b = new Random().nextInt(1000);
		mHelper.launchPurchaseFlow(this, details.getSku(), b + 1000, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
				if (result.isFailure()) {
					showDialog(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE, getString(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT));
					return;
				}
				// Logged to app events as soon as billing succeeds, before the server has accepted
				// the purchase.
				AppEventsLogger.newLogger(StoreActivity.this).logPurchase(BigDecimal.valueOf(details.localPriceAmount), Currency.getInstance(details.localPriceCurrency));
				// Consumed at once so the same clue pack can be bought again; the null listener
				// means the result is not awaited.
				if (product.Consumable)
					mHelper.consumeAsync(purchase, null);

				// Hashtable gives its keys in no fixed order, so the server must read the fields
				// by name.
				Dictionary<String, String> postData = new Hashtable<String, String>();
				postData.put("o", purchase.getOrderId());
				postData.put("oj", purchase.getOriginalJson());
				postData.put("t", "" + purchase.getPurchaseTime());
				postData.put("p", product.Sku);
				postData.put("sig", purchase.getSignature());
				postData.put("cc", "" + product.Clues);
				postData.put("loc", "Store");
				WordsInAPic2.doPostRequestToEndpoint("log-purchase-android.php", postData, new WordsInAPic2.PostRequestCallback() {
					public void requestCompleted(String results) {
						try {
							// A reply with an error key shows the error dialog and leaves the
							// product unmarked.
							if (new JSONObject(results).has("error")) {
								showDialog(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE, getString(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT));
								return;
							}
							// Only non-consumables are kept locally; clues bought are read back
							// from the server by loadClues.
							if (!product.Consumable)
								((WordsInAPic2)getApplicationContext()).setPurchased(product.Sku);
							FlurryAgent.logEvent("Purchased");
							Meda.LogPurchase(getApplicationContext(), product.Sku, details.localPriceAmount, details.localPriceCurrency, purchase.getOrderId(), Meda.GetPurchaseJson(purchase));
							showDialog(R.string.STORE_PURCHASE_COMPLETE_TITLE, getString(R.string.STORE_PURCHASE_COMPLETE_TEXT));
							loadClues();
						} catch (Exception e) {
							showDialog(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE, getString(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT));
						}
					}
				});
			}
		}, details.getSku() + "_" + b);
	}

	/**
	 * The rewarded video's result comes back through the application's video callback; a
	 * watched video is credited by the server.
	 */
	private void watchVideo() {
		SupersonicRewardedVideoManager manager = SupersonicRewardedVideoManager.sharedManager(this);
		// With no video ready the button does nothing; otherwise the callback is set before
		// showAd, since videoCompleted hands one result to it and then clears it.
		if (!manager.isAdReady())
			return;
		((WordsInAPic2)getApplicationContext()).setVideoCallback(new WordsInAPic2.StatisticsVideoCallback() {
			public void callback(boolean successful) {
				if (successful)
					WordsInAPic2.doPostRequestToEndpoint("video-rewarded.php", null, new WordsInAPic2.PostRequestCallback() {
						public void requestCompleted(String results) {
							try {
								// A reply without an error key counts as credited; anything else
								// passes silently.
								if (!new JSONObject(results).has("error")) {
									showDialog(R.string.STORE_FREE_CLUES_VIDEO_DONE_TITLE, getString(R.string.STORE_FREE_CLUES_VIDEO_DONE_TEXT));
									loadClues();
								}
							} catch (Exception e) {
							}
						}
					});
			}
		});
		// Replaces any listener set elsewhere with one that does nothing.
		manager.setListener(new SupersonicRewardedVideoManager.SupersonicRewardedVideoManagerListener() {
			public void onAdOpened() {
			}

			public void onAdClosed() {
			}
		});
		manager.showAd();
	}

	private void showDialog(final int title, final String text) {
		// Posted to the UI thread, so it can be called from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(StoreActivity.this)
						.setTitle(title)
						.setMessage(text)
						.setPositiveButton(R.string.COMMON_OK, null)
						.show();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first; only results it does not handle, or any that
		// arrive before it exists, go to the superclass.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
}
