/*
 * Storage error wrapping a cause; without its own message, the cause's text is used.
 */
package com.manager.smart.error;

public class CauseWrapperException extends StorageException {
    public CauseWrapperException(Throwable cause) {
        super(cause);
    }
}
