/*
 * Storage error that ExceptionMapper returns for zip entries rejected for unsupported encryption.
 */
package com.manager.smart.error;

public class UnsupportedEncryptionException extends StorageException {

    public UnsupportedEncryptionException(String message, Throwable ex) {
        super(message, ex);
    }

}
