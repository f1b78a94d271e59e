package com.manager.smart.activity;

import android.content.Intent;

/**
 * The content pick request (ACTION_GET_CONTENT, forwarded by PickerActivity) the main window was
 * started with. Inactive when the window was not started to pick content.
 */
public class PickRequest {
    private final boolean active;

    private PickRequest(boolean active) {
        this.active = active;
    }

    /**
     * Reads the request from an intent; any action other than GET_CONTENT gives an inactive one.
     */
    public static PickRequest fromIntent(Intent intent) {
        // A null intent or one with no action gives an inactive request; equals is called on the
        // constant, so a null action does not throw.
        return new PickRequest(intent != null && Intent.ACTION_GET_CONTENT.equals(intent.getAction()));
    }

    public boolean isActive() {
        return active;
    }
}
