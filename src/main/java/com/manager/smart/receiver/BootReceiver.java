/*
 * On any broadcast it receives, it asks StorageCheckReceiver to schedule a storage check, ignoring
 * the intent's contents.
 */
package com.manager.smart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        StorageCheckReceiver.scheduleCheck(context);
    }

}
