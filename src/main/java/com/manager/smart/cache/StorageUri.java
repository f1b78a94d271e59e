/*
 * Pairs a storage location with a path inside it, and parses URIs whose scheme names the location
 * type, whose host is the numeric index and whose path is the path.
 */
package com.manager.smart.cache;

import android.net.Uri;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.StoragePath;

public class StorageUri {
    StoragePath location;
    String path;

    /**
     * The host is parsed before the type check, so a non-numeric host throws NumberFormatException
     * and an unknown scheme then throws IllegalArgumentException.
     */
    public static StorageUri fromUri(Uri uri) {
        StorageLocation2 type = StorageLocation2.fromName(uri.getScheme());
        int index = Integer.parseInt(uri.getHost());
        String path = uri.getPath();
        if (type == null) throw new IllegalArgumentException("Not valid uri");
        return new StorageUri(StoragePath.of(type, index), path);
    }

    public StorageUri(StoragePath location, String path) {
        this.location = location;
        this.path = path;
    }

    public StorageLocation2 getStorageType() {
        return this.location.getType();
    }

    public int getIndex() {
        return this.location.getIndex();
    }

    public StoragePath getLocation() {
        return location;
    }

    public String getPath() {
        return path;
    }
}
