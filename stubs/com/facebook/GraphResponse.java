// Stand-in for the Facebook Android SDK 4.x's GraphResponse: the reply object or the error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
		this.jsonObject = jsonObject;
		this.error = error;
	}

	public final FacebookRequestError getError() {
		return error;
	}

	public final JSONObject getJSONObject() {
		return jsonObject;
	}
}
