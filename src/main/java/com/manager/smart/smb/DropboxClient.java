package com.manager.smart.smb;

import android.content.Context;

import com.manager.smart.StorageLocation2;

/**
 * Stand-in for the Dropbox client. The real one signs in with Dropbox and lists, reads and writes
 * files through its API; sign-in with the provider is not rebuilt, so this one has no saved
 * account and refuses access as a failed sign-in does (see CloudFileSource), without contacting
 * any host.
 */
public class DropboxClient extends CloudFileSource {

    private static CloudAccountStore store;

    /**
     * The saved Dropbox accounts; empty.
     */
    public static synchronized CloudAccountStore getInstance(Context context) {
        if (store == null) {
            store = new CloudAccountStore(StorageLocation2.DROPBOX);
        }
        return store;
    }

    /**
     * Drops cached listings after a reconnect; nothing is cached here.
     */
    public void refresh() {
    }
}
