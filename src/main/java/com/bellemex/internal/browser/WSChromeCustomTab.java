/*
 * Wraps Chrome Custom Tabs as an internal browser. Setting the state listener binds to the Custom
 * Tabs service of the package picked by WSCustomTabsHelper. Once the connection comes up, the
 * client is warmed up and the listener gets onReady. Sessions are made lazily from the connected
 * client with a NavigationCallback, which forwards page events to navigationEventListener and tab
 * shown or hidden to stateEventListener. launchUrl opens the URL in a custom tab, and destroy
 * unbinds and drops client and session. The state listener must be set before any bind, because
 * failures and readiness are reported through it.
 */
package com.bellemex.internal.browser;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.text.TextUtils;

import java.util.List;

public class WSChromeCustomTab extends WSInternalBrowser implements WSServiceConnectionCallback, Prefetchable {
    private static final String TAG = "WSChromeCustomTab";

    private Context context;

    private String packageNameToBind;

    private CustomTabsClient customTabsClient;
    private CustomTabsSession customTabsSession;
    private CustomTabsServiceConnection customTabsServiceConnection;

    public WSChromeCustomTab(Context context){
        this.context = context;
    }

    /**
     * Returns early once a client exists, so repeated listener setting does not bind twice. The
     * package is looked up only while packageNameToBind is empty. Success is not reported here; it
     * arrives later through onServiceConnected.
     */
    private void bindCustomTabsService() {
        if (customTabsClient != null) {
            return;
        }

        if (TextUtils.isEmpty(packageNameToBind)){
            this.packageNameToBind = WSCustomTabsHelper.getPackageNameToUse(context);
        }

        customTabsServiceConnection = new WSServiceConnection(this);
        // Without a Custom Tabs package there is nothing to bind to: reported as the error below.
        boolean ok = packageNameToBind != null && CustomTabsClient.bindCustomTabsService(context, packageNameToBind, customTabsServiceConnection);
        if (!ok) {
            WSInternalBrowserException wsInternalBrowserException = new WSInternalBrowserException(WSInternalBrowserException.ErrorCode.INITIALIZATION_ERROR);
            wsInternalBrowserException.setDetailMessage("Unable to connect to Chrome Custom Tab service");
            stateEventListener.onError(wsInternalBrowserException);
        }
    }

    /**
     * With no connected client, any earlier session is discarded and null is returned. Otherwise
     * one session is created on first use and reused, so every tab shares the same
     * NavigationCallback.
     */
    private CustomTabsSession getSession() {
        if (customTabsClient == null) {
            customTabsSession = null;
        } else if (customTabsSession == null) {
            customTabsSession = customTabsClient.newSession(new NavigationCallback());
        }
        return customTabsSession;
    }

    @Override
    public boolean mayLaunchUrl(Uri uri, Bundle bundle, List<Bundle> list) {
        // Stays false when the service is not connected, so callers can use the result to tell
        // whether a prefetch hint was accepted.
        boolean mayLaunchUrl = false;
        if (customTabsClient != null) {
            CustomTabsSession session = getSession();
            mayLaunchUrl = session.mayLaunchUrl(uri, bundle, list);
        }

        return mayLaunchUrl;
    }

    @Override
    public void setStateEventListener(StateEventListener stateEventListener) {
        super.setStateEventListener(stateEventListener);

        // Binding is triggered here rather than in the constructor so that stateEventListener is
        // already set when onError or onReady fires.
        bindCustomTabsService();
    }

    @Override
    public void launchUrl(String url) {
        this.url = url;

        // If the service has not connected yet, getSession returns null and the tab is built
        // without a session, so NavigationCallback sees no events for it.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(getSession());
        CustomTabsIntent intent = builder.build();
        // The constructor's context must be an Activity, or this cast throws ClassCastException.
        intent.launchUrl((Activity) context, Uri.parse(url));
    }

    @Override
    public void destroy() {
        unbindCustomTabService();
    }

    private void unbindCustomTabService() {
        // Unbinding is skipped only when no bind was made (no Custom Tabs package) or it was already undone.
        if (customTabsServiceConnection == null || packageNameToBind == null) {
            return;
        }
        // After unbinding, all three fields are cleared, so a later bindCustomTabsService does not
        // return early on a stale client.
        context.unbindService(customTabsServiceConnection);
        customTabsServiceConnection = null;
        customTabsClient = null;
        customTabsSession = null;
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        customTabsClient = client;
        // Warmup is requested as soon as the client connects, with flags 0, before readiness is
        // announced.
        customTabsClient.warmup(0L);

        stateEventListener.onReady();
    }

    @Override
    public void onServiceDisconnected() {
        // Only the client is cleared; the next getSession call sees the null client and drops the
        // cached session too.
        customTabsClient = null;
    }

    /**
     * Maps Custom Tabs navigation codes to listener calls: page events go to
     * navigationEventListener, tab visibility goes to stateEventListener, and any other code is
     * ignored.
     */
    private class NavigationCallback extends CustomTabsCallback {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            if (navigationEvent == CustomTabsCallback.NAVIGATION_STARTED) {
                navigationEventListener.onPageLoadStarted();
            } else if (navigationEvent == CustomTabsCallback.NAVIGATION_FINISHED) {
                navigationEventListener.onPageLoadFinished();
            } else if (navigationEvent == CustomTabsCallback.NAVIGATION_FAILED) {
                navigationEventListener.onPageLoadFailed();
            } else if (navigationEvent == CustomTabsCallback.NAVIGATION_ABORTED) {
                navigationEventListener.onPageLoadAborted();
            } else if (navigationEvent == CustomTabsCallback.TAB_SHOWN) {
                stateEventListener.onShown();
            } else if (navigationEvent == CustomTabsCallback.TAB_HIDDEN) {
                stateEventListener.onDismissed();
            }
        }
    }
}
