/*
 * Hotspot states whose declaration order gives the indexes WifiApManager maps integers onto.
 */
package com.manager.smart.network;

/**
 * Stati hotspot Wi-Fi noti.
 */
public enum WifiApState {
    WIFI_AP_STATE_DISABLING,
    WIFI_AP_STATE_DISABLED,
    WIFI_AP_STATE_ENABLING,
    WIFI_AP_STATE_ENABLED,
    WIFI_AP_STATE_FAILED
}
