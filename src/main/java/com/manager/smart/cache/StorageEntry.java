/*
 * Holds one storage entry with a title, a summary and an entry path, tied to the storage it
 * belongs to, plus a timestamp kept in a package-private field.
 */
package com.manager.smart.cache;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.StoragePath;

public class StorageEntry {

    StoragePath location;
    String title;
    String summary;
    String path;
    long timestamp;

    public StorageEntry(StorageLocation2 location, int index, String name, String friendlyName, String entry, long timestamp) {
        // Location and index are combined into a single StoragePath when the entry is constructed.
        this.location = StoragePath.of(location, index);
        title = name;
        summary = friendlyName;
        path = entry;
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public StoragePath getLocation() {
        return location;
    }

    public String getPath() {
        return path;
    }
}
