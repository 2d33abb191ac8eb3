// Stand-in for the Bellemex SDK's WSServiceConnection: the Custom Tabs service connection, handing its events on to
// a WSServiceConnectionCallback.
package com.bellemex.internal.browser;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

public class WSServiceConnection extends CustomTabsServiceConnection {
    private WSServiceConnectionCallback callback;

    public WSServiceConnection(WSServiceConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        callback.onServiceConnected(client);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        callback.onServiceDisconnected();
    }
}
