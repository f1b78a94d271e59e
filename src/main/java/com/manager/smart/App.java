package com.manager.smart;

import android.app.Application;
import android.content.Context;

import com.manager.smart.listener.StringCallback;
import com.manager.smart.util.LocalBroadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The application: runs the process start-up and holds the app-wide context.
 */
public class App extends Application {
    private static final Logger logger = AppLogger.getLogger3(App.class);
    private static App instance;
    private final List<StringCallback> callbacks = new ArrayList<StringCallback>();

    public static App getInstance() {
        return instance;
    }

    public static void log(String message) {
        logger.warning(message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLogger.initLogging();
        ApplicationReporter.init();
        LocalBroadcast.init(this);
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public void register(StringCallback callback) {
        callbacks.add(callback);
    }

    public void unregister(StringCallback callback) {
        callbacks.remove(callback);
    }
}
