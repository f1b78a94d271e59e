package com.manager.smart.a;

import android.app.Activity;
import android.view.View;

/**
 * STAND-IN: the ad loader of the screens' ad slots (the bottom ad of the file screens, the recycle
 * bin and analysis cards). The ad network it called is not part of this build, so every load
 * finishes with no ad: the callbacks are never called and the ad slots stay empty and hidden.
 * The licence and remote-config checks before each load (FreeTrial, AdGate, RemoteAdConfig) stay
 * in force in their callers.
 */
public class AdLoader {

    /**
     * State of a screen's ad slot: nothing loaded, an ad shown, or an ad swiped away (which holds
     * off new ads for a while).
     */
    public enum AdState {
        NOT_LOADED,
        LOADED,
        SWIPED
    }

    /**
     * Receives the ad view once an ad has loaded.
     */
    public interface AdViewCallback {
        void onViewReady(View view);
    }

    private AdLoader() {
    }

    /** The bottom ad of the file screens. Stand-in: no ad is ever delivered. */
    public static void loadFastForwardAd(Activity activity, AdViewCallback callback) {
    }

    /** The recycle bin card's ad. Stand-in: no ad is ever delivered. */
    public static void loadPreviousAd(Activity activity, AdViewCallback callback) {
    }

    /** The storage analysis card's ad. Stand-in: no ad is ever delivered. */
    public static void loadCalendarAd(Activity activity, AdViewCallback callback) {
    }
}
