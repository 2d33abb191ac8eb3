// Stand-in for the Bellemex AdSpace SDK's MediaType: the stand-in's ad plays no media, so no media type is ever
// reported.
package com.bellemex.adspace.models;

public enum MediaType {
}
