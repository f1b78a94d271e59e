/*
 * Storage error that ExceptionMapper returns when the message contains EFBIG.
 */
package com.manager.smart.error;

public class FileTooLargeException extends StorageException {
    public FileTooLargeException(String message, Throwable ex) {
        super(message, ex);
    }
}
