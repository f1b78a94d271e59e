/*
 * Single callback delivering one String result to the implementer.
 */
package com.manager.smart.listener;

public interface StringCallback {
    void onResult(String result);
}
