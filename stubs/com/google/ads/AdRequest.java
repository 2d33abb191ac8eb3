// Stand-in for the legacy AdMob SDK's AdRequest: an ad request (no targeting) and its error codes.
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}

	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
	}
}
