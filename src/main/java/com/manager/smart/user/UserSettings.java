/*
 * Static settings kept in the private USER_SETTINGS file, plus process-wide state set up by
 * initialize. initialize must run before the other readers, since they use the stored appContext.
 * It counts launches, and on the first launch it picks a random navigation type from 1 to 6,
 * records install time and version, and seeds AppPreferences values derived from that type. The
 * navigation type is cached statically, and DevSettingsFragment clears that cache on any
 * USER_SETTINGS change. Some writers use commit(), which writes synchronously, and others use
 * apply().
 */
package com.manager.smart.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.smart.file.manager.commander.R;

import java.util.ArrayList;
import java.util.Random;

public class UserSettings {

    /**
     * AppPreferences persists only two of these modes.
     */
    public enum DrawerMode {
        DRAWER_ONLY_HOME(),
        DRAWER_ALWAYS(),
        DRAWER_NONE();
    }

    /**
     * The number of this start, read before the stored count is bumped. It is 1 on the first
     * launch and 0 until initialize runs.
     */
    static long launchCount;

    public static long getLaunchCount() {
        return launchCount;
    }

    static Context appContext;

    public static void initialize(Context context) {
        appContext = context;
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        // Example: a missing key reads 1 and stores 2; the next start reads 2 and stores 3. So a
        // first launch is one where the key was absent.
        launchCount = prefs.getLong("launch_count", 1);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("launch_count", launchCount + 1);
        editor.apply();

        // Order matters here. randomizeNavigationType fills the cached type before
        // isAlternativeNavigation and getDefaultDrawerMode read it.
        if (isFirstLaunch()) {
            randomizeNavigationType(prefs);
            recordInstallInfo(context, prefs);

            AppPreferences.resetStorageFullThreshold(context);
            // The recycle bin starts on only for navigation types 5 and 6.
            AppPreferences.setRecycleBinEnabled(context, isAlternativeNavigation());
            AppPreferences.setDrawerMode(context, getDefaultDrawerMode());
        }
    }

    /**
     * -1 means not yet loaded; stored types start at 1.
     */
    static int navigationType = -1;

    public static int getNavigationType() {
        if (navigationType >= 0)
            return navigationType;

        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        // The type is kept as a string, with a resource default when none is stored. Non-numeric
        // text throws NumberFormatException here.
        navigationType = Integer.valueOf(prefs.getString("navigation_type", appContext.getString(R.string.dev_settings_navigation_default)));
        return navigationType;
    }

    public static void resetNavigationType() {
        navigationType = -1;
    }

    private static final String NAV_WINDOW = "WINDOW";
    private static final String NAV_WINDOW_UP_BUTTON_TO_HOME = "WINDOW_UP_BUTTON_TO_HOME";
    private static final String NAV_NO_DRAWER = "NO_DRAWER";
    private static final String NAV_DRAWER_ONLY_HOME = "DRAWER_ONLY_HOME";
    private static final String NAV_NO_UP_BUTTON = "NO_UP_BUTTON";
    private static final String NAV_ALTERNATIVE = "ALTERNATIVE";

    public static String getNavigationTypeName() {
        String[] navigation;
        try {
            // If the resource array cannot be loaded, a built-in list of six names is used
            // instead.
            navigation = appContext.getResources().getStringArray(R.array.navigation_type_names);
        } catch (RuntimeException e) {
            String navigation2[] = {NAV_WINDOW, NAV_WINDOW_UP_BUTTON_TO_HOME, NAV_NO_DRAWER,
                    NAV_DRAWER_ONLY_HOME, NAV_NO_UP_BUTTON, NAV_ALTERNATIVE};
            navigation = navigation2;
        }

        // The index is the type minus 1, so type 1 maps to the first name, WINDOW in the built-in
        // list.
        return navigation[getNavigationType() - 1];
    }

    public static boolean isFirstLaunch() {
        return launchCount == 1;
    }


    private static void randomizeNavigationType(SharedPreferences prefs) {
        // Each of the six types is equally likely, since nextInt(6) picks an index 0 to 5 into the
        // list 1 to 6. The pick is stored and also cached, so getNavigationType need not reread
        // it.
        Random random = new Random();
        ArrayList<Integer> items = new ArrayList<Integer>();
        items.add(1);
        items.add(2);
        items.add(3);
        items.add(4);
        items.add(5);
        items.add(6);

        int value = items.get(random.nextInt(items.size()));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("navigation_type", String.valueOf(value));
        editor.apply();
        navigationType = value;
    }

    static private void recordInstallInfo(Context context, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        int currentVersion;
        // Epoch milliseconds of the first launch. RemoteAdConfig compares this and the install
        // version when gating ads.
        editor.putLong("first_launch_time", System.currentTimeMillis());
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup records version 0.
            currentVersion = 0;
        }
        editor.putInt("install_version_code", currentVersion);
        editor.apply();
    }

    static public int getInstallVersionCode() {
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        // 0 until recordInstallInfo has run.
        return prefs.getInt("install_version_code", 0);
    }

    static public long getFirstLaunchTime() {
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        return prefs.getLong("first_launch_time", 0);
    }

    public static boolean isBookmarkAdded() {
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        boolean bookmark_added = prefs.getBoolean("bookmark_added", false);
        return bookmark_added;
    }

    public static void setBookmarkAdded() {
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bookmark_added", true);
        // commit writes synchronously on the calling thread, unlike the apply calls elsewhere in
        // this class.
        editor.commit();
    }


    public static DrawerMode getDefaultDrawerMode() {
        int navigationType = getNavigationType();
        // Types 3, 4 and 5 show the drawer only on home; every other value, including 1, 2 and 6,
        // shows it always.
        if (navigationType == 3 || navigationType == 4 || navigationType == 5) {
            return DrawerMode.DRAWER_ONLY_HOME;
        } else {
            return DrawerMode.DRAWER_ALWAYS;
        }
    }

    public static int getFixedSetting(int fixedValue) {
        // Returns 2 whatever fixedValue is.
        return 2;
    }


    public static int getStoragePermissionResult(Context context) {
        // Reads go through the stored appContext rather than the argument, so initialize must
        // already have run.
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        return prefs.getInt("storage_permission_result", 0);
    }

    public static void setStoragePermissionResult(Context context, int value) {
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("storage_permission_result", value);
        editor.commit();
    }

    public static int getAccountPermissionResult(Context context) {
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        return prefs.getInt("account_permission_result", 0);
    }

    public static void setAccountPermissionResult(Context context, int value) {
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("account_permission_result", value);
        editor.commit();
    }

    public static int getSdcardCancelCount(Context context) {
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        return prefs.getInt("sdcard_cancel_count", 0);
    }

    public static void incrementSdcardCancelCount(Context context) {
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);

        // Counts from 0 when the key is absent, so the first call stores 1.
        int value = prefs.getInt("sdcard_cancel_count", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sdcard_cancel_count", value + 1);
        editor.commit();
    }

    public static boolean isDevBuild() {
        return false;
    }

    static public boolean isAdminMode() {
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("admin_mode", false);
    }

    static public void enableAdminMode() {
        SharedPreferences prefs = appContext.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("admin_mode", true);
        editor.commit();
    }

    public static boolean isNoDrawerMode() {
        // Type 3 is the one named NO_DRAWER at index 2 of the built-in name list.
        return getNavigationType() == 3;
    }

    public static boolean isForceUpdate() {
        return false;
    }

    private static boolean isAlternativeNavigation() {
        // Types 5 and 6; initialize uses this on first launch to switch the recycle bin on.
        return getNavigationType() == 5 || getNavigationType() == 6;
    }

    public static boolean isLaunchAllowed() {
        return true;
    }
}
