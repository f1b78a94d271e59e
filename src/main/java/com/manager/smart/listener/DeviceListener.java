package com.manager.smart.listener;

import com.manager.smart.StorageLocation2;

/**
 * Listener per eventi su dispositivi (selezione, stato, azioni).
 */
public interface DeviceListener {
    void onDeviceSelected(StorageLocation2 store2);

    void onDeviceStatusChanged(StorageLocation2 s2, int status);

    /**
     * Reports a volume event with its mount state and error text.
     */
    void onDeviceEvent(StorageLocation2 send1, String volumeId, int wasMounted, String mountError);

}
