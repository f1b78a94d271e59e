/*
 * Profile stores that load and save connection profiles as FileRecord objects; rename loads a
 * profile, replaces its hash field with the new name, and saves it back without a connection test,
 * using a listener that ignores every callback.
 */
package com.manager.smart.smb;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.FileRecord;
import com.manager.smart.listener.DeviceListener;

public abstract class AbstractProfileStore extends StorageFactory {

    public abstract void saveInfo(int profileId, FileRecord info, DeviceListener listener, final boolean connectionTest);

    public abstract FileRecord loadInfo(int profileId);

    @Override
    public void rename(int profileId, String name) {
        // Loading first keeps the other saved fields unchanged.
        FileRecord info = loadInfo(profileId);
        info.setHash(name);
        saveInfo(profileId, info, new DeviceListener() {

            @Override
            public void onDeviceSelected(StorageLocation2 location) {
            }

            @Override
            public void onDeviceStatusChanged(StorageLocation2 location, int deviceId) {
            }

            @Override
            public void onDeviceEvent(StorageLocation2 location, String title, int status,
                    String message) {
            }
        }, false);
    }

}
