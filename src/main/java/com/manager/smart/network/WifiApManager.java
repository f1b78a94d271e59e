/*
 * Reports the Wi-Fi hotspot state and configuration. When FeatureFlags.isModernApi is true, the
 * state is inferred from whether any up, non-loopback interface holds the IPv4 address
 * 192.168.43.1. Otherwise WifiManager's getWifiApState and getWifiApConfiguration are called by
 * reflection. Integer states from that call or from toWifiApState are folded onto WifiApState
 * ordinals, and errors fall back to FAILED.
 */
package com.manager.smart.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.manager.smart.storage.FeatureFlags;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Gestore dello stato hotspot Wi-Fi.
 */
public class WifiApManager {
    private Context context;
    private final WifiManager wifiManager;

    public WifiApManager(Context context) {
        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The modern path yields only ENABLED or FAILED, never the transitional or DISABLED states.
     */
    public WifiApState getWifiApState() {
        if (FeatureFlags.isModernApi()) {
            return hasHotspotAddress() ? WifiApState.WIFI_AP_STATE_ENABLED : WifiApState.WIFI_AP_STATE_FAILED;
        }

        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            int tmp = (Integer) method.invoke(wifiManager);

            // Values from 10 up are mapped onto the enum's ordinals
            if (tmp >= 10) {
                // For example, a returned 13 becomes 3, which is WIFI_AP_STATE_ENABLED. Negative
                // values, 5 to 9, or values above 14 throw on indexing and end in the catch as
                // FAILED.
                tmp = tmp - 10;
            }

            return WifiApState.class.getEnumConstants()[tmp];
        } catch (Exception e) {
            Log.e(this.getClass().toString(), "", e);
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }

    public static WifiApState toWifiApState(int wifiApState) {
        try {
            // Negatives are rejected up front. Values 5 to 9 or above 14 still fail through the
            // caught index exception.
            if (wifiApState < 0) {
                return WifiApState.WIFI_AP_STATE_FAILED;
            }

            // Values from 10 up are mapped onto the enum's ordinals
            if (wifiApState >= 10) {
                wifiApState = wifiApState - 10;
            }

            return WifiApState.class.getEnumConstants()[wifiApState];
        } catch (Exception e) {
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Scans the IPv4 addresses of each up, non-loopback interface for the same fixed address that
     * getHotspotIpAddress returns. Enumeration errors count as no match.
     */
    private boolean hasHotspotAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isLoopback() || !intf.isUp()) {
                    continue;
                }

                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!(inetAddress instanceof Inet4Address)) {
                        continue;
                    }
                    if ("192.168.43.1".equals(inetAddress.getHostAddress())) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns null, after logging, when the reflective lookup or invocation throws.
     */
    public WifiConfiguration getApConfiguration() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            Log.e(this.getClass().toString(), "", e);
            return null;
        }
    }

    public String getHotspotIpAddress() {
        return "192.168.43.1";
    }
}
