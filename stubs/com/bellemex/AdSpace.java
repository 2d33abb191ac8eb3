// Stand-in for the Bellemex AdSpace SDK's AdSpace: no ad network. The takeover ad is this view itself, a coloured
// panel with a line of text; prefetchAd succeeds at once, runAd reports it shown, and a tap on it closes it.
package com.bellemex;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;

import java.util.HashMap;
import java.util.Map;

public class AdSpace extends TextView {
	private static final String TAG = "AdSpace";

	private String adSpaceId;
	private boolean gpsEnabled;
	private Map<String, String> extraParameters = new HashMap<String, String>();

	private AdEventListener adEventListener;
	private AdErrorEventListener adErrorEventListener;
	private AdAnimationEventListener adAnimationEventListener;
	private AdMediaEventListener adMediaEventListener;

	/**
	 * The two flags (the takeover adapter passes false for both) change nothing in this stand-in.
	 */
	public AdSpace(Context context, String adSpaceId, boolean autoStart, boolean autoRefresh) {
		super(context);
		this.adSpaceId = adSpaceId;

		setText("Advertisement - tap to close");
		setTextColor(Color.WHITE);
		setTextSize(20);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0x33, 0x66, 0xCC));
		setPadding(40, 120, 40, 120);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adEventListener != null) adEventListener.onAdClosed(AdSpace.this, AdInfo.AdType.TAKEOVER);
			}
		});
	}

	/**
	 * The stand-in asks for no location permission, so no permission result is its own.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void setGPSEnabled(boolean enabled) {
		gpsEnabled = enabled;
	}

	public void setExtraParameter(String key, String value) {
		extraParameters.put(key, value);
	}

	public void setAdEventListener(AdEventListener listener) {
		adEventListener = listener;
	}

	public void setAdErrorEventListener(AdErrorEventListener listener) {
		adErrorEventListener = listener;
	}

	public void setAdAnimationEventListener(AdAnimationEventListener listener) {
		adAnimationEventListener = listener;
	}

	public void setAdMediaEventListener(AdMediaEventListener listener) {
		adMediaEventListener = listener;
	}

	public void prefetchAd() {
		Log.i(TAG, "prefetch for ad space " + adSpaceId + " (gps " + gpsEnabled + ") " + extraParameters);
		if (adEventListener != null) {
			adEventListener.onPrefetchAd(this, PrefetchStatus.SUCCESS);
			adEventListener.onAdLoaded(this, AdInfo.AdType.TAKEOVER);
		}
	}

	public void runAd() {
		if (adEventListener != null) adEventListener.onAdPresented(this, true, AdInfo.AdType.TAKEOVER);
	}
}
