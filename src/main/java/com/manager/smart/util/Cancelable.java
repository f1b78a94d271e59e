/*
 * Single-method contract that lets callers ask whether work was cancelled; PriorityAsyncTask
 * implements it.
 */
package com.manager.smart.util;

public interface Cancelable {
    boolean isCancelled();
}
