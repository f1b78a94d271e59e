package com.manager.smart.smb;

import android.content.Context;

import com.manager.smart.StorageLocation2;
import com.smart.file.manager.commander.R;

/**
 * The Box client: its files through the project's WebDAV file system at the service's address
 * (the setting box_address), signed in with the account of the location's slot (see
 * CloudFileSource).
 */
public class BoxFileHelper extends CloudFileSource {

    /**
     * The saved Box accounts.
     */
    public static CloudAccountStore getInstance(Context context) {
        // Each call makes a new store over the same Box preferences; the store holds only the
        // application context.
        return new CloudAccountStore(context, StorageLocation2.BOX);
    }

    @Override
    int getAddressSetting() {
        return R.string.box_address;
    }
}
