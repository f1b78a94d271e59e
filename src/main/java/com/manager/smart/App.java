package com.manager.smart;

import android.app.Application;
import android.content.Context;
import android.support.v7.app.AppCompatDelegate;

import com.manager.smart.bookmark.BookmarkManager;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.license.store.LicenseManager;
import com.manager.smart.listener.StringCallback;
import com.manager.smart.network.NetworkStateMonitor;
import com.manager.smart.user.AppPreferences;
import com.manager.smart.user.FreeTrial;
import com.manager.smart.user.RemoteAdConfig;
import com.manager.smart.user.UserSettings;
import com.manager.smart.util.LocalBroadcast;
import com.manager.smart.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The application: runs the process start-up and holds the app-wide context.
 */
public class App extends Application {
    private static final Logger logger = AppLogger.getLogger(App.class);
    /**
     * Set in onCreate; null until then.
     */
    private static App instance;
    private final List<StringCallback> callbacks = new ArrayList<StringCallback>();

    public static App getInstance() {
        return instance;
    }

    /**
     * Logged at WARNING, so the message still passes the WARNING root level set at start-up.
     */
    public static void log(String message) {
        logger.warning(message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before every start-up step below, so code they run can already reach the application
        // through getInstance().
        instance = this;
        // Logging is configured before the other steps, so their messages go through it.
        AppLogger.initLogging();
        ApplicationReporter.init();
        LocalBroadcast.init(this);
        UserSettings.initialize(this);
        LocalManager.init(this);
        RemoteAdConfig.getInstance().initialize(this);
        LicenseManager.init(this);
        // One purchase check against the store at each start.
        LicenseManager.getInstance().bind();
        NetworkStateMonitor.getInstance().register(this);
        // The saved night mode is applied before the licence check on the next line, which comes
        // after it.
        AppCompatDelegate.setDefaultNightMode(AppPreferences.getNightMode(this));
        FreeTrial.clearNightModeIfUnlicensed(this);
        // The default folders are made and bookmarked once the storage can be written.
        if (PermissionUtils.hasStoragePermissions(this)) {
            BookmarkManager.addDefaultFolders(this);
        }
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * A plain list: a callback added twice is held twice, and each unregister removes one copy.
     */
    public void register(StringCallback callback) {
        callbacks.add(callback);
    }

    public void unregister(StringCallback callback) {
        callbacks.remove(callback);
    }
}
