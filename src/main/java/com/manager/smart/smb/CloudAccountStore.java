package com.manager.smart.smb;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.StorageEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the saved-account store of a cloud service (Dropbox, Google Drive, OneDrive,
 * Yandex Disk, Box). The real stores keep the accounts that signed in with the provider; sign-in
 * with the providers is not rebuilt, so no account is ever saved: the list is empty, and an index
 * reads back as an unsaved slot (no name, the location's root), as the profile stores do for an
 * index nobody saved.
 */
public class CloudAccountStore extends StorageFactory {

    /**
     * One account of the service: its display name and the folder it opens at.
     */
    public static class Account {
        private final String displayName;
        private final String rootPath;

        Account(String displayName, String rootPath) {
            this.displayName = displayName;
            this.rootPath = rootPath;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getRootPath() {
            return rootPath;
        }
    }

    private final StorageLocation2 location;

    CloudAccountStore(StorageLocation2 location) {
        this.location = location;
    }

    /**
     * The saved accounts, as list entries; none without sign-in.
     */
    public List<StorageEntry> getEntries() {
        return new ArrayList<StorageEntry>();
    }

    public Account getAccount(int index) {
        return new Account(null, location.getRootPath());
    }

    @Override
    public StorageEntry get(int index) {
        return new StorageEntry(location, index, null, null, null, 0);
    }

    @Override
    public void rename(int index, String newFileName) {
        // No account is saved, so there is nothing to rename.
    }

    @Override
    public void delete(int index) {
        // No account is saved, so there is nothing to delete.
    }
}
