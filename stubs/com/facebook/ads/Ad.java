// Stand-in for Facebook Audience Network's Ad: the type of the ad in listener callbacks.
package com.facebook.ads;

public interface Ad {
}
