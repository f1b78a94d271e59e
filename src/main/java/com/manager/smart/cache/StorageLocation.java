/*
 * Serializable pair of a storage type and an index; the constructor accepts a null type, which
 * hasType reports.
 */
package com.manager.smart.cache;

import com.manager.smart.StorageLocation2;

import java.io.Serializable;

public class StorageLocation implements Serializable {
    public StorageLocation2 type;
    public int index;

    public StorageLocation(StorageLocation2 type, int index) {
        this.type = type;
        this.index = index;
    }

    public boolean hasType() {
        return this.type != null;
    }

    public StorageLocation2 getType() {
        return this.type;
    }

    public int getIndex() {
        return this.index;
    }
}
