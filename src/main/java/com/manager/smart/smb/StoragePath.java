package com.manager.smart.smb;

import com.manager.smart.StorageLocation2;

import java.util.HashMap;
import java.util.Map;

/**
 * A storage location: its type and index, plus the root path of that storage. One instance is kept
 * per type and index, so a root path set through of(...) is seen by every later of(...) of the same
 * pair. The root path starts as the type's own root path (null for volumes whose root is found at
 * run time, which LocalManager sets).
 */
public class StoragePath {
    /**
     * Map from an instance to itself, so a lookup with an equal throwaway key yields the one kept
     * instance. Equality is type plus index only.
     */
    private static final Map<StoragePath, StoragePath> instances = new HashMap<StoragePath, StoragePath>();

    /**
     * These constants call of(), so instances must be declared above them. Otherwise the map would
     * still be null during class initialisation.
     */
    public static final StoragePath mainStorage = of(StorageLocation2.MAINSTORAGE, 0);
    public static final StoragePath sdCard = of(StorageLocation2.SDCARD, 0);
    public static final StoragePath download = of(StorageLocation2.DOWNLOAD, 0);
    public static final StoragePath system = of(StorageLocation2.SYSTEM, 0);

    private final StorageLocation2 type;
    private final int index;
    private String rootPath;

    private StoragePath(StorageLocation2 type, int index) {
        this.type = type;
        this.index = index;
        this.rootPath = type == null ? null : type.getRootPath();
    }

    public static StoragePath of(StorageLocation2 type, int index) {
        // Throwaway lookup key. It is stored only when the pair is new, and otherwise discarded.
        StoragePath key = new StoragePath(type, index);
        // Two threads asking for the same pair at once still get the same instance.
        synchronized (instances) {
            StoragePath found = instances.get(key);
            if (found == null) {
                instances.put(key, key);
                found = key;
            }
            return found;
        }
    }

    /**
     * Inverse of getKey(): "label:index". An unknown label or a malformed key gives
     * IllegalArgumentException.
     */
    public static StoragePath parse(String key) {
        // lastIndexOf takes the index after the last ':', so a label containing ':' still parses.
        // For example "a:b:3" gives label "a:b" and index 3.
        int sep = key == null ? -1 : key.lastIndexOf(':');
        if (sep < 0)
            throw new IllegalArgumentException("Not a storage key: " + key);
        StorageLocation2 type = StorageLocation2.fromLabel(key.substring(0, sep));
        if (type == null)
            throw new IllegalArgumentException("Not a storage key: " + key);
        try {
            return of(type, Integer.parseInt(key.substring(sep + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a storage key: " + key);
        }
    }

    public StorageLocation2 getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getKey() {
        return type.getLabel() + ":" + index;
    }

    @Override
    public String toString() {
        return getKey();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof StoragePath))
            return false;
        StoragePath other = (StoragePath) o;
        return type == other.type && index == other.index;
    }

    @Override
    public int hashCode() {
        // Matches equals: only type and index. A null type hashes as 0.
        return (type == null ? 0 : type.hashCode()) * 31 + index;
    }

}
