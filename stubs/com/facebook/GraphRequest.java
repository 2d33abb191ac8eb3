// Stand-in for the Facebook Android SDK 4.x's GraphRequest: answers GET "/me" and "/me/friends"
// from the local test user (LocalTestUser) for a valid token of that user, delivering the
// response on the main looper. Any other request gets an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	/**
	 * Unlike the SDK, which sends the request on a background thread and returns a task, this stub
	 * builds the response at once on the calling thread and posts only the callback to the main
	 * looper.
	 */
	public void executeAsync() {
		final GraphResponse response = execute();
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(response);
			}
		});
	}

	private GraphResponse execute() {
		if (accessToken == null || accessToken.isExpired() || !LocalTestUser.ID.equals(accessToken.getUserId())) {
			return new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
		}
		// The SDK also sends POST and DELETE requests; here they get an error response.
		if (httpMethod != HttpMethod.GET) {
			return new GraphResponse(null, new FacebookRequestError("Unsupported method " + httpMethod));
		}
		try {
			if ("/me".equals(graphPath) || "me".equals(graphPath)) {
				return new GraphResponse(me(), null);
			}
			if ("/me/friends".equals(graphPath) || "me/friends".equals(graphPath)) {
				return new GraphResponse(friends(), null);
			}
		}
		catch (JSONException e) {
			return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
		}
		return new GraphResponse(null, new FacebookRequestError("Unknown path components: " + graphPath));
	}

	private JSONObject me() throws JSONException {
		// Without a "fields" parameter the Graph API answers id and name only; email needs the
		// email permission.
		String fields = parameters.getString("fields");
		List<String> asked = Arrays.asList((fields != null ? fields : "id,name").split(","));
		JSONObject me = new JSONObject();
		me.put("id", LocalTestUser.ID);
		if (asked.contains("name")) {
			me.put("name", LocalTestUser.FIRST_NAME + " " + LocalTestUser.LAST_NAME);
		}
		if (asked.contains("first_name")) {
			me.put("first_name", LocalTestUser.FIRST_NAME);
		}
		if (asked.contains("last_name")) {
			me.put("last_name", LocalTestUser.LAST_NAME);
		}
		if (asked.contains("email") && accessToken.getPermissions().contains("email")) {
			me.put("email", LocalTestUser.EMAIL);
		}
		return me;
	}

	private JSONObject friends() throws JSONException {
		JSONArray data = new JSONArray();
		for (int i = 0; i < LocalTestUser.FRIEND_IDS.length; i++) {
			JSONObject friend = new JSONObject();
			friend.put("id", LocalTestUser.FRIEND_IDS[i]);
			friend.put("name", LocalTestUser.FRIEND_NAMES[i]);
			data.put(friend);
		}
		JSONObject result = new JSONObject();
		result.put("data", data);
		return result;
	}
}
