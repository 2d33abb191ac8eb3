package com.zallavio.wiap2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zallavio.wiap2.util.IabHelper;
import com.zallavio.wiap2.util.IabResult;
import com.zallavio.wiap2.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test only: makes the billing stand-in paid. With @Config(shadows = PaidBilling.class) every purchase
 * flow of IabHelper succeeds with a Purchase of the asked SKU (the rest of the stand-in stays as it is).
 */
@Implements(IabHelper.class)
public class PaidBilling {

	private static int orders;

	@Implementation
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final IabHelper.OnIabPurchaseFinishedListener listener, String extraData) throws JSONException {
		final Purchase purchase = new Purchase(new JSONObject().put("orderId", "GPA.test-" + (++orders)).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("developerPayload", extraData).toString(), "test-signature");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		});
	}
}
