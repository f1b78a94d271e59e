/*
 * Refreshes the shared NetworkStateMonitor singleton from the current active network on each
 * broadcast, and notifies its listeners when the monitor reports a connection, hasListenerNames is
 * false and isNetworkType(prev) is false.
 */
package com.manager.smart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.manager.smart.network.NetworkStateMonitor;

public class SessionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        NetworkStateMonitor monitor = NetworkStateMonitor.getInstance();
        // Read before the update so the old type can still be compared once the monitor holds the
        // new info.
        int prev = monitor.getNetworkType();
        monitor.updateNetworkInfo(monitor.getActiveNetworkInfo2(context));

        if (monitor.isConnected() && ! monitor.hasListenerNames() && !monitor.isNetworkType(prev)) {
            monitor.notifyListeners(context);
        }
    }
}
