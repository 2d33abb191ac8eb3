// Stand-in for the Bellemex SDK's Prefetchable: a browser that can be told a URL is likely to be opened next.
package com.bellemex.internal.browser;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public interface Prefetchable {
    boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles);
}
