// Stand-in for the legacy AdMob SDK's Ad: the ad that AdListener events name.
package com.google.ads;

public interface Ad {
}
