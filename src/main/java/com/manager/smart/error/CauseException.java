/*
 * Storage error built from a cause alone, so its message comes from that cause.
 */
package com.manager.smart.error;

public class CauseException extends StorageException {
    public CauseException(Throwable ex) {
        super(ex);
    }
}
