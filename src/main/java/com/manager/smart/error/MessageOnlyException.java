/*
 * Storage error holding just a message string and no underlying cause.
 */
package com.manager.smart.error;

public class MessageOnlyException extends StorageException {
    public MessageOnlyException(String message) {
        super(message);
    }
}
