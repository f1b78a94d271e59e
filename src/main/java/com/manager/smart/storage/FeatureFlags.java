/*
 * Answers API-level questions for the rest of the app by comparing the running SDK_INT, read once
 * into a constant, with a platform version code. Many checks share a threshold and several only
 * forward to another check, so changing isEnabled, isUsbVolumeSupported or useProviderForFileUri
 * changes every check that forwards to it. applyRadioButtonStyle is the one method that acts on a
 * view rather than only comparing.
 */
package com.manager.smart.storage;

import android.os.Build;
import android.widget.RadioButton;

/**
 * The platform switches: each says whether the running API level has what its callers guard.
 */
public class FeatureFlags {
    private static final int SDK = Build.VERSION.SDK_INT;

    public static boolean isKitKat() {
        // An exact match, true only on API 19, unlike the at-least checks around it.
        return SDK == Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasDocumentsDirectory() {
        return SDK >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean supportsChunkedStreaming() {
        return SDK >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isSupported() {
        return SDK >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean supportsClipData() {
        return SDK >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean shouldCheckAudioCodecs() {
        return SDK >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** Storage Access Framework document trees (SD card writes). */
    public static boolean isEnabled() {
        return SDK >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isSafEnabled() {
        // This and the next three forward to isEnabled, so they all share its Lollipop threshold.
        return isEnabled();
    }

    public static boolean supportsStorageAccess() {
        return isEnabled();
    }

    public static boolean isIndexingEnabled() {
        return isEnabled();
    }

    public static boolean isSdCardRetryEnabled() {
        return isEnabled();
    }

    public static boolean isDeepScan() {
        return SDK >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isSmb2Enabled() {
        return SDK >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isOpusSupported() {
        return SDK >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean supportsStatusBarColor() {
        return SDK >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasTintSupport() {
        return SDK >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean supportsAsyncCookieRemoval() {
        return SDK >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean useJpegForAlpha() {
        // Inverted: true only below Lollipop.
        return SDK < Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean needsRuntimePermissions() {
        return SDK >= Build.VERSION_CODES.M;
    }

    public static boolean isUsbVolumeSupported() {
        return SDK >= Build.VERSION_CODES.M;
    }

    public static boolean supportsUsbVolumes() {
        return isUsbVolumeSupported();
    }

    public static boolean shouldScanMnt() {
        // Inverted: true only below M, that is, when isUsbVolumeSupported is false.
        return !isUsbVolumeSupported();
    }

    public static boolean isDngSupported() {
        return SDK >= Build.VERSION_CODES.N;
    }

    public static boolean supportsDocumentCopy() {
        return SDK >= Build.VERSION_CODES.N;
    }

    public static boolean useParcel() {
        return SDK >= Build.VERSION_CODES.N;
    }

    public static boolean useProviderForFileUri() {
        return SDK >= Build.VERSION_CODES.N;
    }

    public static boolean useProviderForMultiple() {
        return useProviderForFileUri();
    }

    public static boolean isModernApi() {
        return SDK >= Build.VERSION_CODES.O;
    }

    public static boolean isHeifSupported() {
        return SDK >= Build.VERSION_CODES.P;
    }

    /** Before Lollipop a plain RadioButton has no material look: give it appcompat's. */
    public static void applyRadioButtonStyle(RadioButton button) {
        // A null button is ignored, and from Lollipop on the button is left as it is.
        if (!hasTintSupport() && button != null) {
            button.setButtonDrawable(android.support.v7.appcompat.R.drawable.abc_btn_radio_material);
        }
    }
}
