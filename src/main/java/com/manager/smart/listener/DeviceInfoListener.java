/*
 * Callbacks for picking a status entry and for an action on a device at a list position.
 */
package com.manager.smart.listener;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.StorageEntry;

/**
 * Listener per info status dispositivo.
 */
public interface DeviceInfoListener {
    void onStatusSelected(StorageEntry selected);

    void onDeviceAction(StorageLocation2 selected, int position);
}
