/*
 * Storage error taking just a cause; its message derives from that cause.
 */
package com.manager.smart.error;

public class WrapperException extends StorageException {

    public WrapperException(Throwable ex) {
        super(ex);
    }
}
