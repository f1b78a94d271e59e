package com.manager.smart.smb;

import android.content.Context;

import com.manager.smart.StorageLocation2;
import com.smart.file.manager.commander.R;

/**
 * The Yandex Disk client: its files through the project's WebDAV file system at the service's address
 * (the setting yandex_address), signed in with the account of the location's slot (see
 * CloudFileSource).
 */
public class YandexStorage extends CloudFileSource {

    /**
     * The saved Yandex Disk accounts.
     */
    public static CloudAccountStore getInstance(Context context) {
        // Builds a new store on every call; nothing is kept here.
        return new CloudAccountStore(context, StorageLocation2.YANDEX);
    }

    @Override
    int getAddressSetting() {
        // A string resource id, not the address itself.
        return R.string.yandex_address;
    }
}
