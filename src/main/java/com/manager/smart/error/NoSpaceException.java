/*
 * Storage error that ExceptionMapper returns when the message contains ENOSPC.
 */
package com.manager.smart.error;

public class NoSpaceException extends StorageException {
    public NoSpaceException(String message, Throwable ex) {
        super(message, ex);
    }
}
