// Stand-in for Facebook Audience Network's AdError. The stand-in ad never fails, so none is made.
package com.facebook.ads;

public class AdError {
}
