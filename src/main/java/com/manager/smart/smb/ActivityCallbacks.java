package com.manager.smart.smb;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * What a storage needs from the screen that opens it: a chance to sign in or to ask for access
 * before it is used.
 */
public interface ActivityCallbacks {

    /**
     * Told when the access request starts and how it ended; the value is storage specific (for
     * example the initial path), or null.
     */
    interface LoginCallback {
        void onStart();

        void onResult(boolean success, Object value);
    }

    /**
     * The outcome arrives through callback, not as a return value.
     */
    void requestAccess(Activity activity, Fragment fragment, LoginCallback callback);
}
