// Stand-in for the legacy AdMob SDK's MediationAdRequest: the request handed to a custom event (no targeting).
package com.google.ads.mediation;

public class MediationAdRequest {

	public MediationAdRequest() {
	}
}
