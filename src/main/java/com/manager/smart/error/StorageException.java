/*
 * Base checked exception for storage failures. Each error type here except AppException and
 * CancelledException extends it.
 */
package com.manager.smart.error;

public class StorageException extends Exception {

    public StorageException(Throwable ex) {
        super(ex);
    }

    public StorageException() {
        super();
    }

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable ex) {
        super(message, ex);
    }
}
