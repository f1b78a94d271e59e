package com.manager.smart.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.manager.smart.listener.NamedTask;
import com.manager.smart.receiver.SessionReceiver;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Monitor di stato rete basato su ricevitore di sessione.
 */
public class NetworkStateMonitor {

    /**
     * Lazily created singleton; getInstance has no locking, so it is meant to be called from one
     * thread.
     */
    private static NetworkStateMonitor instance;
    // The receiver of network state changes.
    private SessionReceiver receiver = new SessionReceiver();
    // The type of the current network, -1 if not connected.
    private int networkType;
    // The state of the current network, null if not connected.
    private NetworkInfo.State networkState;

    private List<NamedTask> listeners = new ArrayList<NamedTask>();
    private List<String> listenerNames = new ArrayList<String>();
    /**
     * Marks "no network", matching the value networkType takes when the info is null.
     */
    private static int unknownType = -1;

    private NetworkStateMonitor() {

    }

    /**
     * Restituisce l'istanza della classe.
     *
     * @return the istanza
     */
    public static NetworkStateMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkStateMonitor();
        }
        return instance;
    }

    /**
     * Ethernet connected.
     *
     * @param context the context
     * @return true, if successful
     */
    public static boolean isEthernetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_ETHERNET && info.isConnected();
    }

    /**
     * Gets the ethernet address.
     *
     * @return the ethernet address
     */
    public static String getEthernetAddress() {
        try {
            // Only interfaces whose names start with "eth" are checked, and the first non-loopback
            // IPv4 address wins.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.getName().startsWith("eth")) {
                    for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
                        if (!inetAddress.isLoopbackAddress()) {
                            String ipAddress = inetAddress.getHostAddress();
                            // IPv6 text forms always contain a colon, so no colon means IPv4.
                            boolean isIPv4 = ipAddress.indexOf(':') < 0;
                            if (isIPv4) {
                                return ipAddress;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Registra il ricevitore di sessione.
     *
     * @param context the context
     */
    public void register(Context context) {
        // The receiver is registered on the application context so it is not tied to the caller's
        // lifetime.
        Context applicationContext = context.getApplicationContext();
        // Sets the current state before registering, so queries are valid before the first
        // broadcast arrives.
        getInstance().updateNetworkInfo(getInstance().getActiveNetworkInfo2(context));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        applicationContext.registerReceiver(receiver, intentFilter);

    }

    /**
     * Gets the active network info.
     *
     * @param context the context
     * @return the active network info
     */
    public NetworkInfo getActiveNetworkInfo2(Context context) {

        try {

            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (SecurityException e) {

            return null;
        }
    }


    /**
     * Update network info.
     *
     * @param networkInfo the network info
     */
    public void updateNetworkInfo(NetworkInfo networkInfo) {

        // Null info resets to the unknown type and null state, so both isConnected and
        // isWifiConnected return false.
        if (networkInfo == null) {
            networkType = unknownType;
            networkState = null;
        } else {
            networkType = networkInfo.getType();
            networkState = networkInfo.getState();
        }
    }

    /**
     * Gets the network type.
     *
     * @return the network type
     */
    public int getNetworkType() {
        return networkType;
    }

    /**
     * Checks if is connected.
     *
     * @return true, if is connected
     */
    public boolean isConnected() {
        // CONNECTING also counts as connected here.
        return networkType != unknownType && (networkState == NetworkInfo.State.CONNECTED || networkState == NetworkInfo.State.CONNECTING);
    }

    /**
     * Checks if is wifi connected.
     *
     * @return true, if is wifi connected
     */
    public boolean isWifiConnected() {
        return networkType == ConnectivityManager.TYPE_WIFI && (networkState == NetworkInfo.State.CONNECTED || networkState == NetworkInfo.State.CONNECTING);
    }

    /**
     * Checks if is network type.
     *
     * @param type the type
     * @return true, if is network type
     */
    public boolean isNetworkType(int type) {

        return networkType == type;
    }

    /**
     * Adds the listener.
     *
     * @param listener the listener
     */
    public void addListener(NamedTask listener) {
        // A listener added again is kept once, so that one removeListener call drops it.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Removes the listener.
     *
     * @param listener the listener
     */
    public void removeListener(NamedTask listener) {
        // Drops the name recorded by the last notification as well as the listener itself.
        removeListenerName(listener.getName());
        listeners.remove(listener);
    }

    /**
     * Notify listeners.
     *
     * @param context the context
     */
    public void notifyListeners(Context context) {

        if (listeners.size() > 0) {
            // The names list is rebuilt on each notification, holding only listeners that ran this
            // time.
            listenerNames.clear();
            for (NamedTask item : listeners) {
                listenerNames.add(item.getName());
                // Each listener runs on the calling thread, in the order it was added.
                item.execute();
            }
        }
    }

    /**
     * Removes the listener name.
     *
     * @param name the name
     */
    public void removeListenerName(String name) {

        listenerNames.remove(name);

    }


    /**
     * Checks for listener names.
     *
     * @return true, if successful
     */
    public boolean hasListenerNames() {

        // True once a notification ran and not every recorded name has been removed since.
        return listenerNames.size() > 0;
    }
}
