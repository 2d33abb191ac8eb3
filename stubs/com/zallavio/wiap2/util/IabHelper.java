// Stand-in for the Google Play in-app billing helper (the IabHelper of Google's billing v3 sample, older
// variant without checked exceptions). There is no Play store here, so it answers unpaid: setup succeeds,
// the inventory holds SKU details for the asked SKUs with prices from the system property "iab.prices"
// (e.g. "wiap2_clues_1=0.99 EUR,wiap2_unlock_level=1.99 EUR"; SKUs not listed cost 0.99 EUR) and no owned
// purchases, and every purchase flow fails. Listeners are called on the main looper. The methods are public
// and not final so that test code can subclass or shadow the helper; nothing here makes it paid.
package com.zallavio.wiap2.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	static final String DEFAULT_PRICE = "0.99 EUR";

	protected final Context mContext;
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			Map<String, String> prices = readPrices();
			for (String sku : moreSkus) {
				String price = prices.get(sku);
				inv.addSkuDetails(makeSkuDetails(sku, price != null ? price : DEFAULT_PRICE));
			}
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing unavailable: purchases are not possible here."), null);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// No purchase flow ever starts an activity here, so no result belongs to this helper.
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Nothing is ever owned here, so there is nothing to consume.
		if (listener == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
			}
		});
	}

	// "sku=amount CUR,sku=amount CUR" -> sku -> "amount CUR"
	static Map<String, String> readPrices() {
		Map<String, String> prices = new HashMap<String, String>();
		String setting = System.getProperty("iab.prices", "");
		for (String entry : setting.split(",")) {
			int eq = entry.indexOf('=');
			if (eq > 0)
				prices.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
		}
		return prices;
	}

	static SkuDetails makeSkuDetails(String sku, String price) {
		String[] parts = price.trim().split("\\s+");
		double amount = Double.parseDouble(parts[0]);
		String currency = parts.length > 1 ? parts[1] : "EUR";
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance(currency));
		return new SkuDetails(sku, format.format(amount), amount, currency);
	}
}
