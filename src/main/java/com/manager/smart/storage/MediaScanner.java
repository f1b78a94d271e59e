package com.manager.smart.storage;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;

/**
 * Calls of the framework that exist from API 21 (Lollipop) on; callers check the API level first
 * (FeatureFlags).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaScanner {

    private MediaScanner() {
    }

    public static void setStatusBarColor(Window window, int color) {
        window.setStatusBarColor(color);
    }

    public static void setProgressTint(ProgressBar bar, ColorStateList tint) {
        bar.setProgressTintList(tint);
    }

    public static void setProgressBackgroundTint(ProgressBar bar, ColorStateList tint) {
        bar.setProgressBackgroundTintList(tint);
    }

    public static void removeAllCookies(ValueCallback<Boolean> callback) {
        CookieManager.getInstance().removeAllCookies(callback);
    }
}
