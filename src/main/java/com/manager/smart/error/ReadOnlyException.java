/*
 * Storage error that ExceptionMapper returns when the message contains EROFS.
 */
package com.manager.smart.error;

public class ReadOnlyException extends StorageException {
    public ReadOnlyException(String message, Throwable ex) {
        super(message, ex);
    }
}
