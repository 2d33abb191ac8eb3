// Stand-in for Google's AdWords conversion tracking SDK: a reported conversion is only logged.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
	private static final String TAG = "AdWordsConversion";

	public static void reportWithConversionId(Context context, String conversionId, String label, String value,
			String currencyCode, boolean isRepeatable) {
		Log.i(TAG, "conversion " + conversionId + "/" + label + ": " + value + " " + currencyCode
				+ (isRepeatable ? " (repeatable)" : ""));
	}
}
