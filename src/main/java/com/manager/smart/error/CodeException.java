/*
 * Storage error that carries an integer code instead of a message.
 */
package com.manager.smart.error;

public class CodeException extends StorageException {

    int code;

    public CodeException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
