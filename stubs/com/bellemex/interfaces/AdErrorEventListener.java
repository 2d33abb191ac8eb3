// Stand-in for the Bellemex AdSpace SDK's AdErrorEventListener: an ad's errors.
package com.bellemex.interfaces;

import com.bellemex.exception.ExceptionTypes;

public interface AdErrorEventListener {
	public void onFailedWithError(Object sender, ExceptionTypes type, String message, Exception exception);
}
