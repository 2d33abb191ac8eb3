// Stand-in for the SkuDetails of Google's billing v3 sample: a product's SKU, its formatted price and the
// local price amount and currency.
package com.zallavio.wiap2.util;

public class SkuDetails {
	String mSku;
	String mPrice;
	public double localPriceAmount;
	public String localPriceCurrency;

	public SkuDetails(String sku, String price, double amount, String currency) {
		mSku = sku;
		mPrice = price;
		localPriceAmount = amount;
		localPriceCurrency = currency;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
