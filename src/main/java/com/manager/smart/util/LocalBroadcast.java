package com.manager.smart.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sylalor.commons.reporter.Reporter;

/**
 * Sends broadcasts and registers receivers within the app.
 *
 * The messages passed around will be {@link Intent}s.
 *
 * This is a wrapper around {@link android.support.v4.content.LocalBroadcastManager LocalBroadcastManager}.
 */
public class LocalBroadcast {

    private static LocalBroadcast instance;

    /**
     * Reports an error but still returns null if init() has not run yet. Callers then fail on
     * first use.
     */
    public static LocalBroadcast getInstance() {
        if (instance == null) {
            Reporter.newReport().errorMessage("LocalBroadcast not initialized").withStackTrace().send();
        }
        return instance;
    }

    /**
     * Each call replaces the shared instance, so init should run once at startup.
     */
    public static void init(Context context) {
        instance = new LocalBroadcast(context);
    }

     Context context;

     /**
      * The application context is stored so the singleton does not hold on to an Activity.
      */
     LocalBroadcast(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Broadcast a string as an action without extras
     *
     * @param action the action
     */
    public void sendBroadcast(String action) {
        // The intent has only an action, so a receiver matching this action sees it with no
        // extras.
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Send a broadcast with a constructed intent
     *
     * @param intent
     *         an intent containing the actions and/or extras
     */
    public void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Add a receiver for broadcasted intents.
     * Remember to unregister the receiver
     *
     * @param filter
     *         an intent filter.
     * If you don't care about the intent extras, just add the actions with {@link IntentFilter#addAction(String)}
     * @param receiver
     *         the broadcast receiver that will receive the broadcasts.
     */
    public void registerReceiver(IntentFilter filter, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Add a receiver for broadcasted intents with the specified string action.
     * Remember to unregister the receiver
     *
     * @param action
     *         the action to register a receiver to
     * @param receiver
     *         the broadcast receiver that will receive the broadcasts.
     */
    public void registerReceiver(String action, BroadcastReceiver receiver) {
        // This filter matches just this one action, so unregisterReceiver(receiver) removes it
        // together with any other filters that receiver has.
        IntentFilter filter = new IntentFilter(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Unregister a receiver that will not get broadcasts
     *
     * @param receiver
     *         the receiver that will not get broadcasts
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

}
