package com.zallavio.qiiwidb.net;

/**
 * Receives the result of a background task on the UI thread, with the url it was fetched from.
 */
public interface AsyncTaskCompleteListener<T> {
	public void onTaskComplete(T result, String url);
}
