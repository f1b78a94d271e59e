/*
 * Storage error that carries only a message, with no cause attached.
 */
package com.manager.smart.error;

public class MessageException extends StorageException {

    public MessageException(String message) {
        super(message);
    }
}
