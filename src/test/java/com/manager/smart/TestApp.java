package com.manager.smart;

import android.os.Environment;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Robolectric host as a device: its external storage, and the volume of its external files dir (which
 * Robolectric keeps apart, so it shows as a removable SD card), are mounted before the application starts.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        for (File dir : getExternalFilesDirs(null)) {
            String path = dir.getAbsolutePath();
            File root = new File(path.substring(0, path.indexOf("/Android")));
            ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
            // A volume apart from the primary one is a removable card.
            if (!root.equals(Environment.getExternalStorageDirectory())) {
                ShadowEnvironment.setExternalStorageRemovable(root, true);
            }
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        super.onCreate();
    }
}
