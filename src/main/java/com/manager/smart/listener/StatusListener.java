package com.manager.smart.listener;

import com.manager.smart.StorageLocation2;

/**
 * Listener per cambio stato.
 */
public interface StatusListener {
    /**
     * Reports a new integer status for a location.
     */
    void onStatusChanged(StorageLocation2 s2, int status);
}
