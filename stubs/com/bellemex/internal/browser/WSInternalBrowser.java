// Stand-in for the Bellemex SDK's WSInternalBrowser: the base of its in-app browsers, holding the URL and the state
// and navigation listeners that a browser reports to.
package com.bellemex.internal.browser;

public abstract class WSInternalBrowser {
    protected String url;
    protected StateEventListener stateEventListener;
    protected NavigationEventListener navigationEventListener;

    public void setStateEventListener(StateEventListener stateEventListener) {
        this.stateEventListener = stateEventListener;
    }

    public void setNavigationEventListener(NavigationEventListener navigationEventListener) {
        this.navigationEventListener = navigationEventListener;
    }

    public abstract void launchUrl(String url);

    public abstract void destroy();

    public interface StateEventListener {
        void onReady();
        void onError(WSInternalBrowserException exception);
        void onShown();
        void onDismissed();
    }

    public interface NavigationEventListener {
        void onPageLoadStarted();
        void onPageLoadFinished();
        void onPageLoadFailed();
        void onPageLoadAborted();
    }
}
