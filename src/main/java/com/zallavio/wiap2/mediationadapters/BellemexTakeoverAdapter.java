/*
 * Bridges a Bellemex AdSpace into a mediation interstitial. requestInterstitialAd keeps the
 * listener and activity, builds the AdSpace, registers four listeners, adds targeting values read
 * from the app's special data, and prefetches. AdSpace callbacks then drive the mediation
 * listener: a load gives onReceivedAd, no ad or any error gives onFailedToReceiveAd, presentation
 * gives onPresentScreen, and close gives onDismissScreen and removes the view. showInterstitial
 * relies on state stored by requestInterstitialAd, so it must come after it. The activity must
 * contain a RelativeLayout with id rootLayout.
 */
package com.zallavio.wiap2.mediationadapters;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;

/**
 * Mediation custom event for a Bellemex takeover ad. The request only prefetches the ad;
 * showInterstitial attaches it to the activity's root layout and runs it.
 */
public class BellemexTakeoverAdapter implements CustomEventInterstitial {
	private AdSpace adSpace;
	private CustomEventInterstitialListener interstitialListener;
	private Activity activity;
	private RelativeLayout layout;
	private String TAG = "SplashAd";

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {
		this.interstitialListener = listener;
		this.activity = activity;

		// The mediation server parameter is passed to the AdSpace unchanged; the same instance is
		// later prefetched, shown and removed.
		adSpace = new AdSpace(activity, serverParameter, false, false);
		adSpace.setGPSEnabled(true);

		initTakeoverAd();

	}

	private void initTakeoverAd() {
		// Width fills the parent and height wraps. showInterstitial later casts these params to
		// RelativeLayout.LayoutParams after addView; if that cast fails, the catch there reports a
		// dismiss.
		adSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		//Add the required ad listeners
		adSpace.setAdEventListener(adEventListener);
		adSpace.setAdErrorEventListener(adErrorListener);
		adSpace.setAdAnimationEventListener(adAnimationListener);
		adSpace.setAdMediaEventListener(adMediaEventListener);

		String location, zipCode, yob, age, gender;
		// Requires the application object to be WordsInAPic2; any other application class makes
		// this cast throw out of requestInterstitialAd.
		WordsInAPic2 wiap2 = ((WordsInAPic2) activity.getApplicationContext());
		location = wiap2.getSpecialData("UserLocation");
		zipCode = wiap2.getSpecialData("UserZipCode");
		yob = wiap2.getSpecialData("UserYearOfBirth");
		age = wiap2.getSpecialData("UserAge");
		gender = wiap2.getSpecialData("UserGender");

		// The literal text "(null)" is treated like a missing zip code and not sent.
		if (zipCode != null && !zipCode.equals("(null)"))
			adSpace.setExtraParameter("postal", zipCode);

		if (location != null)
			adSpace.setExtraParameter("city", location);

		// The age must parse as an integer, because a non-numeric value throws
		// NumberFormatException uncaught. Only 1 to 99 is sent; for example "35" passes, while "0"
		// and "100" are dropped.
		if (age != null && Integer.parseInt(age) > 0 && Integer.parseInt(age) < 100)
			adSpace.setExtraParameter("age", age);

		// The year must parse as an integer and exceed 1900: "1985" is sent, while "1900" and "0"
		// are not.
		if (yob != null && !yob.equals("0") && Integer.parseInt(yob) > 1900)
			adSpace.setExtraParameter("yob", yob);

		if (gender != null && !gender.equals("UNKNOWN")){
            // "MALE" maps to "1"; any other value that is not "UNKNOWN", such as "FEMALE", maps to
            // "2".
            adSpace.setExtraParameter("sex", gender.equals("MALE") ? "1" : "2");
        }

		// The prefetch outcome comes back asynchronously via onAdLoaded, onNoAdRecieved or
		// onFailedWithError, which tell the mediation listener.
		adSpace.prefetchAd();
	}

	@Override
	public void showInterstitial() {
		try {
			// A missing rootLayout makes addView throw a NullPointerException, which the catch
			// below handles.
			RelativeLayout layout = (RelativeLayout)activity.findViewById(R.id.rootLayout);
			layout.addView(adSpace);
			RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) adSpace.getLayoutParams();
			adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			adSpace.runAd();
		} catch(Exception e) {
			// Any failure while attaching or running is reported as a dismiss, so the mediation
			// side is not left waiting for a screen that never appears.
			interstitialListener.onDismissScreen();
		}
	}

	private AdEventListener adEventListener = new AdEventListener() {

		@Override
		public void onAdClosed(AdSpace adSpace, AdInfo.AdType adType) {
			// The mediation side is told first; the ad view passed to this callback is then
			// detached from the root layout so it no longer covers the activity.
			interstitialListener.onDismissScreen();

			RelativeLayout layout = ((RelativeLayout)activity.findViewById(R.id.rootLayout));
			layout.removeView(adSpace);
		}

		@Override
		public void onAdClosing(AdSpace adSpace, AdInfo.AdType adType) {

		}

		@Override
		public void onAdDismissed(AdSpace adSpace, boolean dismissed, AdInfo.AdType adType) {

		}

		@Override
		public void onAdDismissing(AdSpace adSpace, boolean dismissing, AdInfo.AdType adType) {

		}

		@Override
		public void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType) {

			// A finished prefetch is what mediation treats as a received interstitial; showing
			// happens only when showInterstitial is called.
			interstitialListener.onReceivedAd();
		}
		
		@Override
		public void onAdLoading(AdSpace adSpace) {

		}


		@Override
		public void onAdPresented(AdSpace adSpace, boolean presented, AdInfo.AdType adType) {
			interstitialListener.onPresentScreen();
		}

		@Override
		public void onAdPresenting(AdSpace adSpace, boolean presenting, AdInfo.AdType adType) {

		}

		@Override
		public void onNoAdRecieved(AdSpace adSpace) {
			// Both this and the error listener below report the same failure, so a request may
			// lead to onFailedToReceiveAd from either path.
			interstitialListener.onFailedToReceiveAd();
		}

		@Override
		public void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus) {

		}
	};

	private AdErrorEventListener adErrorListener = new AdErrorEventListener() {

		@Override
		public void onFailedWithError(Object sender, ExceptionTypes type,
									  String message, Exception exception) {
			// Every error type is reported the same way; type, message and exception are not
			// passed on.
			interstitialListener.onFailedToReceiveAd();
		}
	};

	/**
	 * Animation events are received but ignored; no mediation callback corresponds to them.
	 */
	private AdAnimationEventListener adAnimationListener = new AdAnimationEventListener() {

		@Override
		public void onAdCollapsed(AdSpace adSpace, AnimationDirection direction,
								  int width, int height) {

		}

		@Override
		public void onAdExpanded(AdSpace adSpace, AnimationDirection direction,
								 int width, int height) {

		}

		@Override
		public void onAdResized(AdSpace adSpace, int width, int height) {

		}

		@Override
		public void onAnimatedIn(AdSpace adSpace, int x, int y, int width,
								 int height) {

		}

		@Override
		public void onAnimatedOut(AdSpace adSpace, int x, int y, int width,
								  int height) {

		}

		@Override
		public void onAnimatingIn(AdSpace adSpace, int x, int y, int width,
								  int height) {

		}

		@Override
		public void onAnimatingOut(AdSpace adSpace, int x, int y, int width,
								   int height) {

		}
	};

	/**
	 * Media playback events are likewise ignored.
	 */
	private AdMediaEventListener adMediaEventListener = new AdMediaEventListener() {

		@Override
		public void onMediaCompleted(AdSpace adSpace, MediaType mediaType) {

		}

		@Override
		public void onMediaStarting(AdSpace adSpace, MediaType mediaType) {

		}

		@Override
		public void onMediaStopped(AdSpace adSpace, MediaType mediaType) {

		}
	};

	@Override
	public void destroy() {
	}
}
