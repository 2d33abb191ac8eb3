package com.zallavio.qiiwidb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This device's installation of the app: an id made on first use and kept in SharedPreferences.
 * The server links an installation to an account (account creation and logins do that), and
 * initialize asks whether it is linked. setup must be called once, from Application.onCreate.
 */
public class ZallavioInstallation {

	private static final String PREFS = "qiiwidb";

	private static Context context;
	private static String host;
	private static ZallavioInstallation current;

	private String installationId;

	/**
	 * Gives the library the application context and the server address (ending in "/"); the
	 * current installation is read anew from that context's preferences.
	 */
	public static void setup(Context applicationContext, String apiHost) {
		context = applicationContext.getApplicationContext();
		host = apiHost;
		current = null;
	}

	/**
	 * Null until setup has been called.
	 */
	public static ZallavioInstallation getCurrentInstallation() {
		if (current == null && context != null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String id = prefs.getString("installation_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("installation_id", id).apply();
			}
			current = new ZallavioInstallation();
			current.installationId = id;
		}
		return current;
	}

	/**
	 * Registers the installation with the server and reports (on the UI thread) whether it is
	 * linked to an account. A failed request counts as not registered.
	 */
	public static void initialize(final ZallavioInstallationLoadListener listener) {
		post("installation.php", new ArrayList<Pair<String, String>>(), new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String url) {
				boolean registered = false;
				try {
					registered = new JSONObject(result).optInt("registered") == 1;
				}
				catch (Exception e) {
				}
				listener.installationLoaded(registered);
			}
		});
	}

	public String getInstallationId() {
		return installationId;
	}

	public void saveGCMId(String regId) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("gcm_id", regId));
		post("save-gcm-id.php", params, null);
	}

	public void removeGCMId(String regId) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("gcm_id", regId));
		post("remove-gcm-id.php", params, null);
	}

	/**
	 * POSTs to the server with this installation's id added; the reply goes to listener (may be
	 * null) on the UI thread.
	 */
	static void post(String endpoint, List<Pair<String, String>> params, AsyncTaskCompleteListener<String> listener) {
		PostURL url = new PostURL();
		url.Url = host + endpoint;
		url.Params = params;
		params.add(new Pair<String, String>("installation_id", getCurrentInstallation().getInstallationId()));
		new HttpPostTask(listener).execute(url);
	}

	public interface ZallavioInstallationLoadListener {
		public void installationLoaded(boolean registered);
	}
}
