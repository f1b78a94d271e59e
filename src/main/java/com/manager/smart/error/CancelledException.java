package com.manager.smart.error;

/**
 * Thrown by user cancellation
 */
public class CancelledException extends Exception {

}
