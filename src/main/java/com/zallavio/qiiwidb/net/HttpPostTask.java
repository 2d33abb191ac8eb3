/*
 * Performs one form-encoded HTTP POST on an AsyncTask worker thread and delivers the reply text to
 * a listener on the UI thread. doInBackground joins the PostURL's pairs into a UTF-8 body, sends
 * it with a fixed length and reads the whole reply. An HTTP error status or an exception becomes a
 * small JSON error object instead. onPostExecute passes the text on, together with the url stored
 * in between.
 */
package com.zallavio.qiiwidb.net;

import android.os.AsyncTask;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * POSTs the form fields of a PostURL and hands the reply body to the listener on the UI thread.
 * The result is never null: a failure gives {"error":"..."}.
 */
public class HttpPostTask extends AsyncTask<PostURL, Void, String> {

	private AsyncTaskCompleteListener<String> listener;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
	 */
	private String url;

	public HttpPostTask(AsyncTaskCompleteListener<String> listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(PostURL... urls) {
		url = urls[0].Url;
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			if (urls[0].Params != null) {
				for (Pair<String, String> param : urls[0].Params) {
					if (body.length() > 0)
						body.append('&');
					// A null value is sent empty, so ("sku", null) becomes sku=.
					body.append(URLEncoder.encode(param.first, "UTF-8")).append('=')
						.append(URLEncoder.encode(param.second == null ? "" : param.second, "UTF-8"));
				}
			}
			byte[] bodyBytes = body.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The length counts encoded bytes, not characters, since a non-ASCII value takes
			// several bytes in UTF-8.
			connection.setFixedLengthStreamingMode(bodyBytes.length);
			OutputStream out = connection.getOutputStream();
			out.write(bodyBytes);
			out.close();

			int code = connection.getResponseCode();
			// The body of an error status is not read; a 404 gives {"error":"HTTP 404"}.
			if (code >= 400)
				return error("HTTP " + code);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				reply.write(buffer, 0, read);
			in.close();
			return reply.toString("UTF-8");
		}
		catch (Exception e) {
			return error(e.toString());
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null)
			listener.onTaskComplete(result, url);
	}

	private static String error(String message) {
		try {
			return new JSONObject().put("error", message).toString();
		}
		catch (JSONException e) {
			// Fallback for when building the object throws, so the result is still a JSON error
			// object.
			return "{\"error\":\"request failed\"}";
		}
	}
}
