/*
 * Checked exception that carries only a message and sits outside the StorageException family.
 */
package com.manager.smart.error;

public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }
}
