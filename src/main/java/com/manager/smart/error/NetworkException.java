/*
 * Storage error that ExceptionMapper returns for socket, host, SSL and timeout failures.
 */
package com.manager.smart.error;

public class NetworkException extends StorageException {

    public NetworkException(Throwable ex) {
        super(ex);
    }

    public NetworkException(String message, Throwable ex) {
        super(message, ex);
    }

}
