/*
 * Forwards every broadcast it receives, unchanged, to a newly created Google Analytics
 * CampaignTrackingReceiver, so the campaign referrer reaches that library.
 */
package com.manager.smart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class MultipleInstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new CampaignTrackingReceiver().onReceive(context,intent);
    }

}
