// Stand-in for the Facebook Android SDK 4.x's HttpMethod (null in a GraphRequest means GET).
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
