/*
 * Runs a foreground service that brings the media store up to date for a batch of pending file
 * changes delivered in the start intent. onCreate takes a wake lock and, on API 26+, creates the
 * notification channel that createNotification uses. onStartCommand hands the list to a
 * FileScanTask. The task first removes deleted entries, then scans the remaining files one at a
 * time through a MediaScannerConnection, and waits on a latch until scanning ends. onPostExecute
 * then stops the service, and onDestroy releases the wake lock.
 */
package com.manager.smart.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.manager.smart.AppLogger;
import com.manager.smart.smb.LocalFileHelper;
import com.manager.smart.thumbnail.ThumbnailLoader;
import com.manager.smart.util.PriorityAsyncTask;
import com.manager.smart.util.WakeLockManager;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ScanService extends Service {
    private static final Logger log = AppLogger.getLogger(ScanService.class);

    /**
     * Id returned by WakeLockManager in onCreate, kept so onDestroy can release the same lock.
     */
    private int wakeLockId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wakeLockId = WakeLockManager.acquireWakeLock(this, (long) 600000, "ScanService");
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel id "miscellaneous" must match the id passed to the builder in
            // createNotification, or the foreground notification has no channel on API 26+.
            NotificationChannel channel = new NotificationChannel("miscellaneous",
                    getString(R.string.notification_channel_miscellaneous), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing list leaves nothing to do, so the service asks not to be
        // restarted.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        @SuppressWarnings("unchecked")
        ArrayList<LocalFileHelper.PendingScanItem> pending = (ArrayList<LocalFileHelper.PendingScanItem>)
                intent.getSerializableExtra("PENDING_SCAN_LIST");
        if (pending == null) {
            return START_NOT_STICKY;
        }

        // Goes to the foreground before starting the work so the system keeps the service alive
        // while scanning.
        startForeground(401, createNotification());
        new FileScanTask(this, pending, startId).executeSerial();
        // If the process is killed mid-scan, the same intent and list are delivered again and the
        // batch is redone.
        return START_REDELIVER_INTENT;
    }
    
    @Override
    public void onDestroy() {
    	stopForeground(true /* true = removeNotification */);
        WakeLockManager.releaseWakeLock(wakeLockId);
        super.onDestroy();
    }
    
    /**
     * Built on the channel created in onCreate; setOngoing(false) is ignored while the service is
     * in the foreground.
     */
    Notification createNotification() {
        return new NotificationCompat.Builder(this, "miscellaneous")
                .setSmallIcon(R.drawable.stat_progress_anim0)
                .setContentTitle(getString(R.string.scanning_for_files))
                .setOngoing(false).build();
    }

    class FileScanTask extends PriorityAsyncTask<Void,Void,Void> {
        Context context;
        List<LocalFileHelper.PendingScanItem> items;
        int startId;
        /**
         * Released exactly once, either right away when there is nothing to scan or by
         * MediaScanClient after the last path.
         */
        final CountDownLatch doneLatch = new CountDownLatch(1);

        FileScanTask(Context context, List<LocalFileHelper.PendingScanItem> items, int startId) {
            super(Priority.FILE_SCAN);
            this.context = context;
            this.items = items;
            this.startId = startId;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Removals run first, so a path that is deleted never reaches the scan list below.
            // Folders are removed with their contents, but rows stay only in the media store call,
            // since deleteData is false.
            for (LocalFileHelper.PendingScanItem item : items) {
                if (item.delete) {
                    removeFromMediaStore(context, item.path, item.folder, false);
                    if (item.uri != null) {
                        ThumbnailLoader.clearEntry(context, item.uri);
                    }
                }
            }

            List<String> toScan = new ArrayList<String>();
            for (LocalFileHelper.PendingScanItem item : items) {
                // Folders are left out because the scanner is given individual file paths only.
                if (!item.delete && !item.folder) {
                    toScan.add(item.path);
                }
            }
            if (toScan.size() > 0) {
                MediaScanClient client = new MediaScanClient(toScan.toArray(new String[0]));
                client.connection = new MediaScannerConnection(getApplicationContext(), client);
                client.connection.connect();
            } else {
                doneLatch.countDown();
            }

            try {
                // Caps the wait at 300 seconds so the task ends even if the scanner never calls
                // back. An interrupt also just ends the wait.
                doneLatch.await(300, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // stopSelf(startId) stops the service only if no newer start request has arrived since
            // this one.
            stopSelf(startId);
        }

        /**
         * Chains the scans: each completion callback starts the next path, so only one scan is in
         * flight. For two paths: connected scans paths[0] and sets index 1; its completion scans
         * paths[1] and sets index 2; the next completion sees 2 >= 2, disconnects and releases the
         * latch.
         */
        class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
            final String[] paths;
            int index;
            /**
             * Set by the task right after construction and before connect(), so every callback
             * sees it.
             */
            MediaScannerConnection connection;

            MediaScanClient(String[] paths) {
                this.paths = paths;
            }

            @Override
            public void onMediaScannerConnected() {
                scanNext();
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                scanNext();
            }

            void scanNext() {
                if (index >= paths.length) {
                    connection.disconnect();
                    doneLatch.countDown();
                    return;
                }
                String path = paths[index];
                connection.scanFile(path, null);
                index++;
            }
        }
    }

    public static int removeFromMediaStore(Context context, String path, boolean isDirectory,
                                            boolean deleteData) {
        // When deleteData is false, the deletedata=false query parameter is appended so the
        // provider keeps the files on disk and drops only the rows.
        Uri uri = MediaStore.Files.getContentUri("external");
        if (!deleteData) {
            uri = Uri.parse(uri.toString() + "?deletedata=false");
        }

        ContentResolver contentResolver = context.getContentResolver();
        try {
            if (isDirectory) {

                // The trailing slash keeps sibling folders from matching. For "/sdcard/Pics" the
                // prefix is "/sdcard/Pics/" (13 chars), so only rows whose first 13 chars equal
                // it, ignoring case, are removed, and "/sdcard/Pictures" is left alone.
                String folderPath = path + "/";
                contentResolver.delete(
                        uri,
                        "_data LIKE ?1 AND lower(substr(_data,1,?2))=lower(?3)",
                        new String[] {folderPath+"%", Integer.toString(folderPath.length()), folderPath});
            }

            // Also removes the entry for the path itself, matched case-insensitively, whether it
            // is a file or the folder.
            contentResolver.delete(
                    uri,
                    "_data LIKE ?1 AND lower(_data)=lower(?2)",
                    new String[] {path, path});

        } catch (IllegalStateException e1) {
            Reporter.newReport().builder().tag("MED0:").detail((Object) e1.getMessage()).send();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
            Reporter.newReport().builder().tag("MED1:").detail((Object) e2.getMessage()).send();
        } catch (UnsupportedOperationException e3) {
            e3.printStackTrace();
            Reporter.newReport().builder().tag("MED2:").detail(e3).send();
        } catch (SQLiteException e4) {
            e4.printStackTrace();
            Reporter.newReport().builder().tag("MED3:").detail(e4).send();
        } catch (SecurityException e5) {
            e5.printStackTrace();
            Reporter.newReport().builder().tag("MED4:").detail(e5).send();
        } catch (NullPointerException e6) {
            e6.printStackTrace();
        }
        // Always returns 0, whether rows were removed or an error was caught.
        return 0;
    }
}
