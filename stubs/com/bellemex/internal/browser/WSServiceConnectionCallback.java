// Stand-in for the Bellemex SDK's WSServiceConnectionCallback: told when the Custom Tabs service connects or goes.
package com.bellemex.internal.browser;

import android.support.customtabs.CustomTabsClient;

public interface WSServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);
    void onServiceDisconnected();
}
