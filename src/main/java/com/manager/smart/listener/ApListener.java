/*
 * Single callback that hands a StoragePath to the implementer on an access-point change.
 */
package com.manager.smart.listener;

import com.manager.smart.smb.StoragePath;

public interface ApListener {
    void onApChanged(StoragePath apName);
}
