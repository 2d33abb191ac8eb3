// Stand-in for the SupersonicAds SDK's SSAFactory: hands out the one SSAAdvertiser.
package com.supersonicads.sdk;

public class SSAFactory {
	private static SSAAdvertiser advertiser;

	public static synchronized SSAAdvertiser getAdvertiserInstance() {
		if (advertiser == null) {
			advertiser = new SSAAdvertiser();
		}
		return advertiser;
	}
}
