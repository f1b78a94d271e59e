package com.manager.smart.smb;

import android.content.Context;

import com.manager.smart.StorageLocation2;

/**
 * Stand-in for the Google Drive client. The real one signs in with Google Drive and lists, reads and writes
 * files through its API; sign-in with the provider is not rebuilt, so this one has no saved
 * account and refuses access as a failed sign-in does (see CloudFileSource), without contacting
 * any host.
 */
public class GoogleDriveClient extends CloudFileSource {

    private static CloudAccountStore store;

    /**
     * The saved Google Drive accounts; empty.
     */
    public static synchronized CloudAccountStore getInstance(Context context) {
        if (store == null) {
            store = new CloudAccountStore(StorageLocation2.GOOGLEDRIVE);
        }
        return store;
    }

    /**
     * The name a Drive file is shown under: its title.
     */
    public static String getFileName(com.google.api.services.drive.model.File file) {
        return file.getTitle();
    }
}
