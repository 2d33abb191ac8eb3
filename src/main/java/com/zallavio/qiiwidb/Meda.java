/*
 * Sends marketing events and the sale campaign query to the server, each through the
 * installation's post helper, which adds the installation id and runs an HttpPostTask. The logging
 * calls pass no listener, so their replies are dropped. GetSaleCampaign turns the reply's data
 * object into a SaleCampaign, or null, and hands it to its listener on the UI thread. None of the
 * methods reads its Context parameter.
 */
package com.zallavio.qiiwidb;

import android.content.Context;
import android.util.Pair;

import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.wiap2.util.Purchase;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Marketing calls to the server: app starts, purchases, and the sale campaign offered to the player.
 */
public class Meda {

	public static void LogAppStarted(Context context) {
		// The list must be mutable even when it is empty, because post appends the installation_id
		// field to it.
		ZallavioInstallation.post("log-app-started.php", new ArrayList<Pair<String, String>>(), null);
	}

	/**
	 * Hands the running campaign (or null when there is none, or on failure) to the listener on the
	 * UI thread.
	 */
	public static void GetSaleCampaign(Context context, long completedLevels, final SaleCampaignListener listener) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("completed_levels", completedLevels + ""));
		ZallavioInstallation.post("get-sale-campaign.php", params, new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String url) {
				SaleCampaign campaign = null;
				try {
					// An error reply such as {"error":"HTTP 500"}, or a reply with no data object,
					// leaves data null, which reports no campaign.
					JSONObject data = new JSONObject(result).optJSONObject("data");
					if (data != null) {
						campaign = new SaleCampaign();
						campaign.CampaignPath = data.getString("campaign_path");
						campaign.AndroidSku = data.getString("android_sku");
						// Date(long) reads the number as milliseconds since the epoch.
						campaign.Ends = new Date(data.getLong("ends"));
						campaign.SalesCampaignStepId = data.getLong("step_id");
						campaign.AppExtra = data.getString("app_extra");
					}
				}
				catch (Exception e) {
					// A missing or mistyped field throws from a get call, so a partly filled
					// campaign is dropped rather than passed on.
					campaign = null;
				}
				listener.saleCampaignReceived(campaign);
			}
		});
	}

	public static void LogPurchase(Context context, String sku, double amount, String currency, String orderId, String purchaseJson) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("sku", sku));
		// Concatenation uses Double.toString, so 0.99 is sent as "0.99" and 1 as "1.0".
		params.add(new Pair<String, String>("amount", amount + ""));
		params.add(new Pair<String, String>("currency", currency));
		params.add(new Pair<String, String>("order_id", orderId));
		params.add(new Pair<String, String>("purchase_json", purchaseJson));
		ZallavioInstallation.post("log-purchase.php", params, null);
	}

	public static void LogSalePurchase(Context context, long stepId) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("step_id", stepId + ""));
		ZallavioInstallation.post("log-sale-purchase.php", params, null);
	}

	public static String GetPurchaseJson(Purchase purchase) {
		return purchase.getOriginalJson();
	}

	public interface SaleCampaignListener {
		public void saleCampaignReceived(SaleCampaign sc);
	}
}
