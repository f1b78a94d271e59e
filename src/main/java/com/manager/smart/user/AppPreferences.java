/*
 * Static accessors over the default shared preferences, which hold settings-screen values and a
 * few app flags. Each call fetches the preferences afresh, so nothing is cached here, and writers
 * use apply(). A few getters seed a missing key on first read: show_system from LocalManager's
 * flag, and the drawer mode from UserSettings' navigation type. Numeric settings are kept as
 * strings and parsed with a fixed fallback.
 */
package com.manager.smart.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.manager.smart.StorageVolumes;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.user.UserSettings.DrawerMode;

public class AppPreferences {
    /**
     * The use_internal_* and use_recycle_bin flags read as true until something writes them.
     */
    public static boolean isInternalImageViewerEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_internal_image_viewer", true);
    }

    public static boolean isInternalMusicPlayerEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_internal_music_player", true);
    }

    public static boolean isInternalTextEditorEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_internal_text_editor", true);
    }

    public static boolean isRecycleBinEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_recycle_bin", true);
    }

    public static void setRecycleBinEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("use_recycle_bin", enabled);
        editor.apply();
    }

    public static boolean isRecycleBinConfirmationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("recycle_bin_confirmation_2", true);
    }

    public static boolean isShowSystemFiles(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // On first read the key is absent, so it is seeded from LocalManager. apply() updates the
        // in-memory preferences at once, so the getBoolean below already sees the seeded value.
        if (!prefs.contains("show_system")) {
            setShowSystemFiles(context, LocalManager.getInstance().isFlagSet());
        }
        return prefs.getBoolean("show_system", false);
    }

    public static void setShowSystemFiles(Context context, boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("show_system", enabled);
        editor.apply();
    }

    public static boolean isShowAddToFavorite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_add_to_favorite", true);
    }

    public static boolean isShowAddToHomeScreen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_add_to_home_screen", false);
    }

    public static boolean isShowOpenAs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_open_as", false);
    }

    public static boolean isStorageBelowThreshold(Context context) {
        // True for any threshold under 100, such as the default 97.
        return getStorageFullThreshold(context) < 100;
    }

    public static int getStorageFullThreshold(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int defStorageFullThreshold = 97;
        int storageFullThreshold = defStorageFullThreshold;
        // The value is stored as a string. Text that does not parse, such as "" or "abc", falls
        // back to 97.
        try {
            storageFullThreshold = Integer.valueOf(preferences.getString("storage_full_threshold",
                    String.valueOf(defStorageFullThreshold)));
        } catch (NumberFormatException e) {
        }
        return storageFullThreshold;
    }

    public static void resetStorageFullThreshold(Context context) {
        // Replaces the threshold with StorageVolumes' size score. UserSettings.initialize calls
        // this on first launch.
        int sizeScore = StorageVolumes.getStorageSizeScore();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("storage_full_threshold",
                String.valueOf(sizeScore));
        editor.apply();
    }

    public static int getNightMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // 1 is the default mode. FreeTrial clears any other value for unlicensed users, and
        // RemoteAdConfig disables ads for any other value.
        int nightMode = 1;
        try {
            nightMode = Integer.valueOf(preferences.getString("night_mode",
                    String.valueOf(nightMode)));
        } catch (NumberFormatException e) {
        }
        return nightMode;
    }

    public static void clearNightMode(Context context) {
        // After removal, getNightMode returns 1 again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("night_mode").apply();
    }


    public static DrawerMode getDrawerMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        DrawerMode drawerMode;
        // A missing key gets the mode derived from the navigation type, and that mode is persisted
        // so later reads stay stable.
        if (!preferences.contains("show_drawer_always")) {
            drawerMode = UserSettings.getDefaultDrawerMode();
            setDrawerMode(context, drawerMode);
        } else if (preferences.getBoolean("show_drawer_always", false)) {
            drawerMode = DrawerMode.DRAWER_ALWAYS;
        } else {
            drawerMode = DrawerMode.DRAWER_ONLY_HOME;
        }
        return drawerMode;
    }


    public static void setDrawerMode(Context context, DrawerMode drawerMode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Only a boolean is stored. DRAWER_NONE and DRAWER_ONLY_HOME both save as false, and both
        // read back as DRAWER_ONLY_HOME.
        if (drawerMode == DrawerMode.DRAWER_ALWAYS) {
            edit.putBoolean("show_drawer_always", true);
        } else {
            edit.putBoolean("show_drawer_always", false);
        }
        edit.apply();
    }

    public static void setFreeTrialEnd(Context context, long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // time is an epoch-millisecond end that FreeTrial compares against
        // System.currentTimeMillis.
        edit.putLong("free_trial_activation_end", time);
        edit.apply();
    }

    public static long getFreeTrialEndTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means no trial was ever started, and FreeTrial treats 0 as inactive.
        return prefs.getLong("free_trial_activation_end", 0);
    }

    public static void setFinishUsingBackKey(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Only ever set to true; nothing here clears it.
        edit.putBoolean("finish_using_back_key", true);
        edit.apply();
    }

    public static boolean isFinishUsingBackKey(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("finish_using_back_key", false);
    }

}
