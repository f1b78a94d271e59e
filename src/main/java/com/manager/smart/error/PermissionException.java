/*
 * Storage error that ExceptionMapper returns for EACCES. It can also be built empty or from a
 * cause alone.
 */
package com.manager.smart.error;

public class PermissionException extends StorageException {
    public PermissionException() {
        super();
    }

    public PermissionException(String message, Throwable ex) {
        super(message, ex);
    }

    public PermissionException(Throwable ex) {
        super(ex);
    }
}
