package com.manager.smart.receiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.manager.smart.StorageLocation2;
import com.manager.smart.StorageVolumes;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.user.AppPreferences;
import com.smart.file.manager.commander.R;

/**
 * Checks once a day whether main storage is used past the storage-full threshold of the settings
 * and shows a notification while it is; the notification is removed once the storage is below the
 * threshold again or the check is turned off.
 */
public class StorageCheckReceiver extends BroadcastReceiver {

    /**
     * Channel of the storage-full notification; created on first use in buildNotification.
     */
    static final String CHANNEL_ID = "storage";
    /**
     * One id for all storages: the storage key passed as the tag keeps their notifications apart.
     */
    static final int NOTIFICATION_ID = 300;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the main storage is checked on the daily alarm.
        checkStorage(context, StoragePath.mainStorage);
    }

    /**
     * Schedules the daily check, or cancels it when the threshold setting turns the check off.
     */
    public static void scheduleCheck(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // The same PendingIntent as any earlier call, so setting replaces the earlier alarm and
        // cancel finds it.
        PendingIntent operation = checkIntent(context);
        if (AppPreferences.isStorageBelowThreshold(context)) {
            // ELAPSED_REALTIME does not wake the device; the first check comes about an hour from
            // now, then about daily, as inexact alarms may be batched.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                    AlarmManager.INTERVAL_DAY, operation);
        } else {
            alarmManager.cancel(operation);
        }
    }

    /**
     * Shows the storage-full notification when the storage is used at or past the threshold, and
     * removes it otherwise. Only local storages are checked.
     */
    public static void checkStorage(Context context, StoragePath storage) {
        if (context == null || storage == null || !StorageLocation2.isLocalStorage(storage.getType())) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (AppPreferences.isStorageBelowThreshold(context) && StorageVolumes.isStorageFull(context, storage)) {
            // Tagged with the storage key, so notify and cancel touch only this storage's
            // notification.
            manager.notify(storage.getKey(), NOTIFICATION_ID, buildNotification(context, manager));
        } else {
            manager.cancel(storage.getKey(), NOTIFICATION_ID);
        }
    }

    private static android.app.Notification buildNotification(Context context, NotificationManager manager) {
        // Channels exist from API 26; creating an existing channel again only updates its name, so
        // doing it on every notification is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_storage), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_file_operation)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.noti_storage_full))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Request code 0 with the same explicit intent yields the same PendingIntent on every call,
     * which lets cancel match the scheduled alarm.
     */
    private static PendingIntent checkIntent(Context context) {
        Intent intent = new Intent(context, StorageCheckReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
