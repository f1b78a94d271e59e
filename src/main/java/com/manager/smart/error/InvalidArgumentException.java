/*
 * Storage error that ExceptionMapper returns when the message contains EINVAL.
 */
package com.manager.smart.error;

public class InvalidArgumentException extends StorageException {
    public InvalidArgumentException(String message, Throwable ex) {
        super(message, ex);
    }
}
