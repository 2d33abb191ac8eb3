// Stand-in for the Bellemex AdSpace SDK's AdInfo: the kind of ad an event is about.
package com.bellemex;

public class AdInfo {

	public enum AdType {
		TAKEOVER
	}
}
