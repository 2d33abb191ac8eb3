// Stand-in for the legacy AdMob SDK's CustomEvent: a mediated ad network adapter.
package com.google.ads.mediation.customevent;

public interface CustomEvent {
	public void destroy();
}
