package com.zallavio.wiap2.util;

/**
 * Standard Base64 (with padding, no line breaks) for values the app sends to the server.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
