/*
 * Storage error made only from a cause, whose text becomes the message.
 */
package com.manager.smart.error;

public class WrappedCauseException extends StorageException {

    public WrappedCauseException(Throwable ex) {
        super(ex);
    }
}
