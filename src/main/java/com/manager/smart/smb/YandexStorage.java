package com.manager.smart.smb;

import android.content.Context;

import com.manager.smart.StorageLocation2;

/**
 * Stand-in for the Yandex Disk client. The real one signs in with Yandex Disk and lists, reads and writes
 * files through its API; sign-in with the provider is not rebuilt, so this one has no saved
 * account and refuses access as a failed sign-in does (see CloudFileSource), without contacting
 * any host.
 */
public class YandexStorage extends CloudFileSource {

    private static CloudAccountStore store;

    /**
     * The saved Yandex Disk accounts; empty.
     */
    public static synchronized CloudAccountStore getInstance(Context context) {
        if (store == null) {
            store = new CloudAccountStore(StorageLocation2.YANDEX);
        }
        return store;
    }
}
