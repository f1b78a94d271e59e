package com.manager.smart.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import com.manager.smart.AppLogger;
import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.FileProgressActivity;
import com.manager.smart.activity.ProgressListener;
import com.manager.smart.dialog.FileConflictDialog;
import com.manager.smart.dialog.FileProgressDialog;
import com.manager.smart.fragment.FileActionCallback;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.task.BaseCommand;
import com.manager.smart.task.TransferStats;
import com.smart.file.manager.commander.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Runs file commands in the background. Callers start and bind it, then hand a command to
 * execute; the command reports back through onCommandStarted, onCommandPrepared,
 * onCommandProgress and onCommandCompleted or onCommandStopped. While a command runs the service
 * keeps it in the list that the progress screen shows, posts a notification for it in the
 * foreground, and shows its progress dialog on the screen that started it. It stops itself once
 * the last command has ended.
 */
public class CommandService extends Service {
    private static final Logger log = AppLogger.getLogger(CommandService.class);

    private static final String CHANNEL_ID = "file_operations";

    private static final int FIRST_NOTIFICATION_ID = 500;

    /**
     * Progress notifications are updated at most this often (ms) unless forced.
     */
    private static final long NOTIFICATION_INTERVAL = 500;

    /**
     * An optimistic command shows its progress dialog only if it still runs after this delay (ms).
     */
    private static final long OPTIMISTIC_DIALOG_DELAY = 1000;

    /**
     * The running commands, in start order. Static so that isInUse and isStorageInUse can answer
     * without a binding; changed on the main thread only.
     */
    private static final List<BaseCommand> commands = new ArrayList<BaseCommand>();

    private final IBinder binder = new CommandBinder();

    /**
     * Copy-on-write because worker threads iterate the listeners while the main thread adds and
     * removes them.
     */
    private final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

    /**
     * Concurrent because onCommandProgress reads it from worker threads.
     */
    private final Map<BaseCommand, Host> hosts = new ConcurrentHashMap<BaseCommand, Host>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private int nextNotificationId = FIRST_NOTIFICATION_ID;

    /**
     * The id of the notification the service is in the foreground with; 0 when it is not.
     */
    private volatile int foregroundId;

    public class CommandBinder extends Binder {
        public CommandService getService() {
            return CommandService.this;
        }
    }

    /**
     * Where a command was started from, and its dialog and notification.
     */
    private static class Host {
        final WeakReference<FragmentActivity> activity;
        final WeakReference<FileActionCallback> callback;
        final boolean optimistic;
        final int notificationId;
        volatile FileProgressDialog progressDialog;
        volatile boolean prepared;
        long lastNotified;
        Runnable pendingDialog;

        Host(FragmentActivity activity, FileActionCallback callback, boolean optimistic, int notificationId) {
            this.activity = new WeakReference<FragmentActivity>(activity);
            this.callback = new WeakReference<FileActionCallback>(callback);
            this.optimistic = optimistic;
            this.notificationId = notificationId;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26. Low importance keeps the frequent progress
        // updates silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel_file_operations),
                    NotificationManager.IMPORTANCE_LOW);
            getNotificationManager().createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands live in memory only, so a restarted service has nothing to resume.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops pending optimistic dialogs so none runs after the service is gone.
        handler.removeCallbacksAndMessages(null);
        if (foregroundId != 0) {
            stopForeground(true);
            foregroundId = 0;
        }
        super.onDestroy();
    }

    /**
     * Runs command. Its dialogs are shown through callback, or on activity when the callback's
     * screen is gone. A non-optimistic command shows its progress dialog at once; an optimistic
     * one only if it is still running a moment later.
     */
    public void execute(FragmentActivity activity, FileActionCallback callback, BaseCommand command,
                        boolean optimistic) {
        // The host must be in the map before begin, because begin may call onCommandStarted at
        // once and hostOf would otherwise make a screenless host. Each command takes a fresh
        // notification id, so ids are never reused while the service lives.
        hosts.put(command, new Host(activity, callback, optimistic, nextNotificationId++));
        command.setService(this);
        command.begin();
    }

    public List<BaseCommand> getCommands() {
        return commands;
    }

    public void addListener(ProgressListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    /**
     * Asks every listener to redraw the whole list.
     */
    public void refreshProgress() {
        for (ProgressListener listener : listeners) {
            listener.refreshList();
        }
    }

    /**
     * True while a running command works on the storage key.
     */
    public static boolean isStorageInUse(StoragePath key) {
        // Locked because worker threads look up positions in the same list.
        synchronized (commands) {
            for (BaseCommand command : commands) {
                if (command.getAffectedItems().contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True while a running command works on any storage of the type location.
     */
    public static boolean isInUse(StorageLocation2 location) {
        synchronized (commands) {
            for (BaseCommand command : commands) {
                for (StoragePath item : command.getAffectedItems()) {
                    // Null entries among the affected items are skipped.
                    if (item != null && item.getType() == location) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void onCommandStarted(final BaseCommand command) {
        final Host host = hostOf(command);
        synchronized (commands) {
            // Starting the same command twice keeps a single entry.
            if (!commands.contains(command)) {
                commands.add(command);
            }
        }
        postNotification(command, host);
        refreshProgress();

        if (host.optimistic) {
            host.pendingDialog = new Runnable() {
                @Override
                public void run() {
                    host.pendingDialog = null;
                    showProgressDialog(command, host);
                }
            };
            handler.postDelayed(host.pendingDialog, OPTIMISTIC_DIALOG_DELAY);
        } else {
            showProgressDialog(command, host);
        }
    }

    /**
     * The command has counted its work; from here the progress has a known total.
     */
    public void onCommandPrepared(BaseCommand command) {
        Host host = hostOf(command);
        host.prepared = true;
        FileProgressDialog dialog = host.progressDialog;
        if (dialog != null) {
            dialog.onOperationReady(command);
        }
        // Forced so the notification switches at once from the indeterminate bar to one with a
        // total.
        onCommandProgress(command, true);
    }

    /**
     * Called from the command's worker threads as well as the main thread.
     */
    public void onCommandProgress(BaseCommand command, boolean force) {
        // Uses get rather than hostOf: after endCommand has removed the host, late calls from
        // worker threads return here instead of creating a new host and a notification that is
        // never cancelled.
        Host host = hosts.get(command);
        if (host == null) {
            return;
        }
        FileProgressDialog dialog = host.progressDialog;
        if (dialog != null) {
            dialog.updateProgress(command, force);
        }
        long now = SystemClock.uptimeMillis();
        // Throttles notifications per command. With updates at 0, 200 and 600 ms after a post,
        // only the one at 600 posts again. Since lastNotified starts at 0 and uptime counts from
        // boot, the first update always posts.
        if (force || now - host.lastNotified >= NOTIFICATION_INTERVAL) {
            host.lastNotified = now;
            postNotification(command, host);
        }
        int position;
        synchronized (commands) {
            position = commands.indexOf(command);
        }
        if (position >= 0) {
            for (ProgressListener listener : listeners) {
                listener.updateProgress(command, position, false);
            }
        }
    }

    public void onCommandCompleted(BaseCommand command) {
        endCommand(command);
    }

    public void onCommandStopped(BaseCommand command) {
        endCommand(command);
    }

    /**
     * Shows a conflict question of a running command. It goes to the screen that started the
     * command, or else to a registered progress screen.
     */
    public void showDialog(final BaseCommand command, final FileConflictDialog dialog) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Host host = hostOf(command);
                // hostOf rather than get: a command not started through execute still gets a host.
                // The tag carries the notification id, so commands never share a dialog tag.
                if (!show(host, dialog, "conflict_" + host.notificationId, true)) {
                    log.warning("no screen to ask about a conflict of " + command.getClass().getSimpleName());
                }
            }
        });
    }

    /**
     * The user hid the progress dialog; the command goes on with its notification only.
     */
    public void hideProgressDialog(BaseCommand command, FileProgressDialog dialog) {
        Host host = hosts.get(command);
        // Clears the reference only if it is this dialog, so a newer dialog for the same command
        // stays attached.
        if (host != null && host.progressDialog == dialog) {
            host.progressDialog = null;
        }
        if (dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    private void endCommand(BaseCommand command) {
        // Removing the host first makes any later progress call from a worker thread a no-op.
        Host host = hosts.remove(command);
        if (host != null) {
            // A command that ends within OPTIMISTIC_DIALOG_DELAY never shows its progress dialog.
            if (host.pendingDialog != null) {
                handler.removeCallbacks(host.pendingDialog);
                host.pendingDialog = null;
            }
            FileProgressDialog dialog = host.progressDialog;
            host.progressDialog = null;
            if (dialog != null) {
                dialog.onOperationDone(command);
            }
        }

        int position;
        synchronized (commands) {
            position = commands.indexOf(command);
        }
        if (position >= 0) {
            // Listeners get a final update with done set while the command still has its position;
            // only then is it removed and the whole list redrawn.
            for (ProgressListener listener : listeners) {
                listener.updateProgress(command, position, true);
            }
            synchronized (commands) {
                commands.remove(command);
            }
        }
        refreshProgress();

        if (host != null) {
            // This command's notification held the foreground. The oldest remaining command takes
            // it over before the old id is cancelled below, so the service stays in the foreground
            // throughout.
            if (host.notificationId == foregroundId) {
                BaseCommand next = null;
                synchronized (commands) {
                    if (!commands.isEmpty()) {
                        next = commands.get(0);
                    }
                }
                if (next != null) {
                    Host nextHost = hostOf(next);
                    foregroundId = nextHost.notificationId;
                    startForeground(foregroundId, buildNotification(next, nextHost));
                } else {
                    stopForeground(true);
                    foregroundId = 0;
                }
            }
            getNotificationManager().cancel(host.notificationId);
        }

        boolean idle;
        synchronized (commands) {
            idle = commands.isEmpty();
        }
        if (idle) {
            // With bindings still held, the service lives on until they are released.
            stopSelf();
        }
    }

    private void showProgressDialog(BaseCommand command, Host host) {
        // The delayed runnable can fire after the command is done but before endCommand has run.
        if (command.isDone()) {
            return;
        }
        FileProgressDialog dialog = FileProgressDialog.newInstance();
        dialog.setOperation(command);
        // An optimistic command may have been prepared during the delay, before its dialog
        // existed.
        if (host.prepared) {
            dialog.onOperationReady(command);
        }
        if (show(host, dialog, "progress_" + host.notificationId, false)) {
            // Kept only when shown, so progress updates never go to a dialog that was never added.
            host.progressDialog = dialog;
        }
    }

    /**
     * Shows dialog through the command's callback; when that screen cannot, on its activity, and
     * with anyScreen also on the activity of a progress listener.
     */
    private boolean show(Host host, DialogFragment dialog, String tag, boolean anyScreen) {
        FileActionCallback callback = host.callback.get();
        if (callback != null && callback.onPathSelected(dialog, tag, true)) {
            return true;
        }
        FragmentActivity activity = host.activity.get();
        // Progress dialogs stay on the starting screen; only conflict questions, which need an
        // answer, fall back to any live progress screen.
        if (!isUsable(activity) && anyScreen) {
            activity = null;
            for (ProgressListener listener : listeners) {
                if (isUsable(listener.getActivity())) {
                    activity = listener.getActivity();
                    break;
                }
            }
        }
        if (!isUsable(activity)) {
            return false;
        }
        activity.getSupportFragmentManager().beginTransaction()
                .add(dialog, tag)
                .commitAllowingStateLoss();
        return true;
    }

    private static boolean isUsable(FragmentActivity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * A command that was not handed over through execute is shown without a screen.
     */
    private Host hostOf(BaseCommand command) {
        Host host = hosts.get(command);
        if (host == null) {
            // With no activity and no callback, show always returns false, so such a command gets
            // a notification but never a dialog.
            host = new Host(null, null, false, nextNotificationId++);
            hosts.put(command, host);
        }
        return host;
    }

    private void postNotification(BaseCommand command, Host host) {
        Notification notification = buildNotification(command, host);
        // The first posted notification puts the service in the foreground; the others are posted
        // under their own ids.
        if (foregroundId == 0) {
            foregroundId = host.notificationId;
            startForeground(foregroundId, notification);
        } else {
            getNotificationManager().notify(host.notificationId, notification);
        }
    }

    private Notification buildNotification(BaseCommand command, Host host) {
        Intent intent = new Intent(this, FileProgressActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            // Every notification uses request code 0 and the same intent, so they share one
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes it. All of them open the progress
            // screen.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_file_operation)
                .setContentTitle(command.getProgressText())
                .setContentText(command.getDisplayTargetName())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (host.prepared) {
            TransferStats stats = command.getProgress();
            // The total goes first: it picks the unit the value is given in.
            int max = stats.getProgressTotal();
            builder.setProgress(max, stats.getProgressValue(), false)
                    .setSubText(stats.getPercentText());
        } else {
            // Until the command is prepared there is no total, so the bar is indeterminate.
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void runOnMain(Runnable runnable) {
        // Dialogs are added through the fragment manager, which must happen on the main thread;
        // worker threads post instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
