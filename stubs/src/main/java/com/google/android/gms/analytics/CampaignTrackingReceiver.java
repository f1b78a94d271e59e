/*
 * STAND-IN for Google Analytics' CampaignTrackingReceiver (play-services-analytics, not on Maven
 * Central). Analytics is not part of this build: the install referrer is not recorded.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
