/*
 * Storage error carrying a plain message; nothing is chained as its cause.
 */
package com.manager.smart.error;

public class SimpleException extends StorageException {

    public SimpleException(String message) {
        super(message);
    }

}
