package com.manager.smart.error;

/**
 * Thrown when a required result is missing.
 */
public class EmptyResultException extends StorageException {

    /**
     * Thrown with no message when a listing source returns null.
     */
    public EmptyResultException() {
        super();
    }

    public EmptyResultException(String message) {
        super(message);
    }

    public EmptyResultException(Throwable ex) {
        super(ex);
    }
}
