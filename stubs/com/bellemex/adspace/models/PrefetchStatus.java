// Stand-in for the Bellemex AdSpace SDK's PrefetchStatus: the outcome of a prefetch.
package com.bellemex.adspace.models;

public enum PrefetchStatus {
	SUCCESS
}
