/*
 * Storage error made from a cause only; the message is the cause's text.
 */
package com.manager.smart.error;

public class IoWrapperException extends StorageException {
    public IoWrapperException(Throwable ex) {
        super(ex);
    }
}
