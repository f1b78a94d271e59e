/*
 * Single callback pairing a StorageLocation2 with an untyped item for an action.
 */
package com.manager.smart.listener;

import com.manager.smart.StorageLocation2;

public interface ItemActionListener {
    void onItemAction(StorageLocation2 send1, Object newItem);
}
