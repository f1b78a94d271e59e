/*
 * Storage error that carries only a message, with no cause attached to it.
 */
package com.manager.smart.error;

public class UnsupportedException extends StorageException {

    public UnsupportedException(String message) {
        super(message);
    }

}
