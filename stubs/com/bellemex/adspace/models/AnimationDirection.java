// Stand-in for the Bellemex AdSpace SDK's AnimationDirection: the stand-in's ad never expands or collapses, so no
// direction is ever reported.
package com.bellemex.adspace.models;

public enum AnimationDirection {
}
