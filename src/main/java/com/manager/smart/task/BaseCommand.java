/*
 * Base class for long-running file commands that report to a CommandService and to an optional
 * listener. The lifecycle runs in a fixed order: begin() marks the command started, tells the
 * listener, and calls the subclass's start(). The subclass later calls complete() or cancel(), and
 * each of these reaches onComplete()/onCancel() only while no result has been set. setResult()
 * marks the command done, which also stops further progress from going to the service. finish()
 * records the result, hands the listener the succeeded or failed item names, and releases sources,
 * all exactly once. setService() must be called before begin() or any notify method, because those
 * dereference the service.
 */
package com.manager.smart.task;

import android.content.Context;
import android.text.TextUtils;

import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.FileTooLargeException;
import com.manager.smart.error.InvalidArgumentException;
import com.manager.smart.error.NetworkException;
import com.manager.smart.error.NoSpaceException;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.ReadOnlyException;
import com.manager.smart.error.StorageException;
import com.manager.smart.error.UnsupportedEncryptionException;
import com.manager.smart.error.UnsupportedException;
import com.manager.smart.error.WrappedCauseException;
import com.manager.smart.service.CommandService;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCommand {

    /**
     * Dereferenced by attachService, detachService, notifyCompleted, notifyStopped and
     * notifyProgress, so it must be set first. It is also returned as the command's Context.
     */
    private CommandService service;
    final Command.CommandListener listener;
    /**
     * Stays UNDEFINED until a subclass calls setResult. finish() uses it to choose between the
     * succeeded and failed item lists.
     */
    private Command.CommandResult result = Command.CommandResult.UNDEFINED;
    final TransferStats progress;

    /**
     * Set only by begin(). Nothing in this class resets it.
     */
    private boolean started = false;
    /**
     * Set only by setResult, whatever the result is. Once true, cancel() and complete() do nothing
     * and notifyProgress stops reaching the service.
     */
    private boolean done = false;
    /**
     * Guards finish() so the listener is notified and sources are released at most once.
     */
    private boolean notified = false;

    private ArrayList<StoragePath> affectedItems = new ArrayList<StoragePath>();

    public BaseCommand(Command.CommandListener listener) {
        this.progress = new TransferStats(this);
        this.listener = listener;
    }

    public Context getContext() {
        return service;
    }

    public CommandService getService() {
        return service;
    }

    public abstract void start();

    public abstract String getSourceName();

    public abstract String getTargetName();

    public abstract String getDisplayTargetName();

    public void addAffectedItem(StoragePath item) {
        affectedItems.add(item);
    }

    /**
     * Returns the live list rather than a copy, so items added later through addAffectedItem are
     * visible to earlier callers.
     */
    public List<StoragePath> getAffectedItems() {
        return affectedItems;
    }

    public void setService(CommandService service) {
        this.service = service;
    }

    public abstract int getCommandType();

    public abstract String getProgressText();

    public String getDisplaySource() {
        // Reduces the source path to its last segment through PathUtils. A null or empty source
        // name yields "" instead of being passed to PathUtils.
        return !TextUtils.isEmpty(getSourceName()) ? PathUtils.getFileName(getSourceName()) : "";
    }

    public String getDisplayTargetText() {
        return !TextUtils.isEmpty(getTargetName()) ? PathUtils.getFileName(getTargetName()) : "";
    }

    /**
     * The listener hears onStarted before the subclass's start() runs, so it is told even if
     * start() fails synchronously.
     */
    public void begin() {
        started = true;
        if (listener != null) {
            listener.onStarted();
        }
        start();
    }

    public abstract void recordResult();

    protected abstract String getResultMessage();

    protected abstract String getErrorMessage();

    protected abstract void onCancel();

    protected abstract void onComplete();

    /**
     * A task counts as running only when it is non-null, not cancelled, and in RUNNING status. A
     * task that is still pending or has already finished returns false, which callers use to
     * decide whether a cancellation callback will arrive.
     */
    protected boolean isRunning(PriorityAsyncTask task) {
        return task != null &&
                !task.isCancelled() &&
                task.getStatus() == PriorityAsyncTask.Status.RUNNING;
    }

    public abstract void releaseSources();

    /**
     * Turns absolute progress positions from a transfer into byte deltas on the shared
     * TransferStats and throttles service updates. Each transfer should use a fresh instance,
     * because lastBytes starts at 0.
     */
    class ProgressListener implements com.manager.smart.listener.ProgressListener {
        long lastReported = 0;
        long lastBytes = 0;
        long byteCount = 0;

        @Override
        public void onProgress(long progressed, long total) {
            final long newBytes = progressed;
            // For example, positions 100000 then 300000 add 200000 done bytes. A rewind from
            // 300000 to 0 adds -300000, which takes the bytes back out.
            final long diff = newBytes - lastBytes;
            lastBytes = newBytes;
            getProgress().addDoneBytes(diff);
            // Measured from the last reported position, not the last call. With reports at 0 and
            // then 300000, each later call under 562144 stays silent unless it reaches total.
            final long delta = (newBytes - lastReported);
            // report every 256 KiB, on a rewind, or at the end
            if (delta >= 262144L || delta < 0 || newBytes == total) {
                lastReported = newBytes;
                notifyProgress(false);
            }
        }
    }

    /**
     * Both entry points are ignored once a result exists, so a late cancel after completion, or
     * the reverse, cannot override the outcome.
     */
    public final void cancel() {
        if (!this.isDone()) {
            this.onCancel();
        }
    }

    public final void complete() {
        if (!this.isDone()) {
            this.onComplete();
        }
    }


    /**
     * Synchronized together with notifyProgress on this instance, so a progress update cannot
     * interleave with the switch to done.
     */
    public synchronized void setResult(Command.CommandResult result) {
        this.result = result;
        this.done = true;
    }

    public Command.CommandResult getResult() {
        return result;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isStarted() {
        return started;
    }

    protected void finish() {
        // A second call only sends a diagnostic report with a stack trace. The listener and the
        // resource release are not repeated.
        if (notified) {
            Reporter.newReport().title("COMOP CALL AGAIN")
                    .withStackTrace()
                    .send();
        } else {
            // recordResult runs before the listener callback and before releaseSources, so it
            // still sees the final stats and open resources.
            recordResult();
            if (listener != null) {
                // SUCCESS delivers the succeeded item names. FAILURE, CANCELLED and UNDEFINED all
                // deliver the failed names.
                ArrayList<String> itemList = getResult() == Command.CommandResult.SUCCESS
                        ? getProgress().getSucceededItems() : getProgress().getFailedItems();
                listener.onFinished(getResult(), getResultMessage(), getErrorMessage(), itemList);
            }
            // Runs even without a listener. notified is set only after this, so an exception
            // thrown here leaves finish() able to run again.
            releaseSources();
            notified = true;
        }
    }

    public TransferStats getProgress() {
        return progress;
    }

    public void attachService() {
        service.onCommandStarted(this);
    }

    public void detachService() {
        service.onCommandPrepared(this);
    }

    public void notifyCompleted() {
        service.onCommandCompleted(this);
    }

    public void notifyStopped() {
        service.onCommandStopped(this);
    }

    /**
     * forceUpdate is passed through to the service. Once setResult has run, progress calls are
     * dropped.
     */
    public synchronized void notifyProgress(boolean forceUpdate) {
        if (!this.done) {
            service.onCommandProgress(this, forceUpdate);
        }
    }

    /**
     * Maps a storage failure to a numeric code used by errorMessageRes. The checks run in order,
     * so the first matching type wins. An unlisted type gives 0, which callers treat as having no
     * specific code. For example, a NoSpaceException gives 10.
     */
    protected int errorCodeOf(StorageException e) {
        if (e instanceof NoSpaceException) {
            return 10;
        }
        if (e instanceof PermissionException) {
            return 30;
        }
        if (e instanceof EmptyResultException) {
            return 20;
        }
        if (e instanceof InvalidArgumentException) {
            return 40;
        }
        if (e instanceof NetworkException) {
            return 50;
        }
        if (e instanceof WrappedCauseException) {
            return 60;
        }
        if (e instanceof FileTooLargeException) {
            return 70;
        }
        if (e instanceof UnsupportedEncryptionException) {
            return 80;
        }
        if (e instanceof UnsupportedException) {
            return 90;
        }
        if (e instanceof ReadOnlyException) {
            return 100;
        }
        return 0;
    }

    /**
     * Maps a code from errorCodeOf to a string resource. Codes 0 and any value not listed return
     * 0, meaning no message. For example, 10 maps to error_not_enough_storage.
     */
    protected int errorMessageRes(final int errorCode) {
        int res = 0;

        switch (errorCode) {

            case 10:
                res = R.string.error_not_enough_storage;
                break;
            case 20:
                res = R.string.error_file_not_found;
                break;
            case 40:
                res = R.string.error_illegal_filename;
                break;
            case 50:
                res = R.string.error_network;
                break;
            case 60:
                res = R.string.error_usb_removed;
                break;
            case 30:
                res = R.string.error_access_denied;
                break;
            case 70:
                res = R.string.error_file_too_large;
                break;
            case 80:
                res = R.string.error_unsupported_encryption;
                break;
            case 90:
                res = R.string.error_read_only_delete;
                break;
            case 100:
                res = R.string.error_read_only_file_system;
                break;
        }

        return res;
    }
}
