/*
 * Storage error that carries one boolean flag and no message or cause.
 */
package com.manager.smart.error;

public class FlagException extends StorageException {

    boolean flag;

    public FlagException(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
