// Stand-in for the Facebook Android SDK 4.x's Sharer: the result type of a share.
package com.facebook.share;

public interface Sharer {

	final class Result {
	}
}
