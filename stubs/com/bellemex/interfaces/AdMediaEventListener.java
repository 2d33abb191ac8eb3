// Stand-in for the Bellemex AdSpace SDK's AdMediaEventListener: an ad's media events.
package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.MediaType;

public interface AdMediaEventListener {
	public void onMediaCompleted(AdSpace adSpace, MediaType mediaType);
	public void onMediaStarting(AdSpace adSpace, MediaType mediaType);
	public void onMediaStopped(AdSpace adSpace, MediaType mediaType);
}
