/*
 * Copies a list of in-memory texts, byte data or content URIs with asset descriptors into a
 * destination folder through a FileSystem. The constructor acquires the FileSystem, and start()
 * runs PrepareTask, which queues the sources and totals their sizes. CopyTask then pops sources
 * one by one and writes each one to a target under the destination. When a target already exists,
 * CopyTask stops and returns a code that opens FileConflictDialog. The user's choice starts a new
 * CopyTask that first applies the choice to the item that was held back, then continues with the
 * queue. Once the queue is empty, onComplete sets the result and finish() closes descriptors and
 * releases the FileSystem.
 */
package com.manager.smart.task;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.manager.smart.Analytics;
import com.manager.smart.AppLogger;
import com.manager.smart.StorageLocation2;
import com.manager.smart.dialog.FileConflictDialog;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.CloudItemTask;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.InputStreamSource;
import com.manager.smart.smb.ParcelFileSource;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.util.Cancelable;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class CopyCommand extends BaseCommand {
    private static final Logger LOG = AppLogger.getLogger(CopyCommand.class);

    // input
    private Intent intent;
    private List<CopySource> sources;
    private FileItem destination;
    /**
     * Acquired in the constructor and released in releaseSources.
     */
    private FileSystem operator;

    /**
     * Filled by PrepareTask and drained by successive CopyTasks. A CopyTask is only started while
     * the queue is non-empty.
     */
    private LinkedList<CopySource> pendingSources;
    /**
     * Together with targetItem, holds the item that caused a conflict, so the CopyTask started
     * after the dialog can finish it without popping the queue again.
     */
    private CopySource currentSource;

    private String targetPath;
    private FileItem targetItem;
    /**
     * Keeps the last non-zero code from errorCodeOf. getErrorMessage turns it into the failure
     * detail text.
     */
    private int errorCode;

    private PrepareTask prepareTask;
    private CopyTask copyTask;

    /**
     * Once the dialog returns with applyToAll set, later existing files reuse chosenAction without
     * asking again.
     */
    private boolean applyToAll;
    private int chosenAction;
    private FileConflictDialog dialog;

    public CopyCommand(Command.CommandListener listener, Intent intent, List<CopySource> copySources, FileSystem fileSystem,
                       FileItem file) {
        super(listener);
        this.intent = intent;
        this.sources = copySources;
        this.operator = fileSystem;
        this.destination = file;

        // Must be balanced by operator.release(), which releaseSources performs at the end of
        // finish().
        operator.acquire();
        setService(operator.getService());
    }

    @Override
    public void start() {
        attachService();

        // Captured here for the analytics event in recordResult.
        targetPath = destination.getLocation().getLabel();
        this.prepareTask = new PrepareTask();
        prepareTask.executeParallel();
    }

    @Override
    public String getSourceName() {
        return currentSource == null ? "" : currentSource.getPath();
    }

    @Override
    public String getTargetName() {
        return targetItem == null ? "" : targetItem.getPath();
    }

    @Override
    public String getDisplayTargetName() {
        return getDisplayTargetText();
    }

    private class CopyTask extends PriorityAsyncTask<Void, Void, Integer> {

        /**
         * True only for a task created after a dialog choice. Its first pass applies choice to the
         * held-back item, then it proceeds as a normal task.
         */
        boolean overwriteAll;
        int choice;

        public CopyTask() {
            this(false, 0);
        }

        public CopyTask(boolean copyAll, int choice2) {
            super(PriorityAsyncTask.Priority.NORMAL);
            overwriteAll = copyAll;
            choice = choice2;
        }

        void copyCurrent(final boolean refreshTarget) {
            copyItem(refreshTarget, this);
        }

        /**
         * Any exception leaves result false, so the item is counted as a failure under the
         * target's name. This includes a cancellation and a URI source without a descriptor, whose
         * openStream throws an IOException.
         */
        private void copyItem(boolean refreshTarget, Cancelable cancelable) {
            CloudItemTask task = null;
            boolean result = false;
            try {
                if (refreshTarget) {
                    // Used for overwrite choice 3, so the write works on the current state of the
                    // existing target.
                    targetItem = operator.refresh(targetItem);
                }
                notifyProgress(true);
                String mimeType = currentSource.getMimeType();
                long size = currentSource.getSize();
                // A descriptor whose length is undeclared is handed over as a parcel descriptor.
                // Every other source is opened as an InputStream.
                if (Build.VERSION.SDK_INT >= 21 && currentSource.isStreamed()) {
                    task = new ParcelFileSource(currentSource.getParcelDescriptor());
                } else {
                    task = new InputStreamSource(currentSource.openStream(getContext()));
                }
                operator.writeFile(targetItem, task, mimeType, size, null, true, cancelable,
                        CopyCommand.this.new ProgressListener());
                result = true;

            } catch (SecurityException e) {
                e.printStackTrace();
                Reporter.newReport()
                        .detailed()
                        .message("!! ClipboardSaveOperator SecurityException !!")
                        .exception(e).send();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (final StorageException e) {
                final int errCode = errorCodeOf(e);
                if (errCode != 0) {
                    errorCode = errCode;
                }
                e.printStackTrace();
            } catch (CancelledException e) {
            } finally {
                if (task != null) {
                    // Runs in the finally block, so the source is refreshed whether or not the
                    // write succeeded.
                    task.onRefresh();
                }
            }
            if (result) {
                getProgress().addResult(TransferStats.ItemResult.SUCCESS, 1);
            } else {
                getProgress().addResult(TransferStats.ItemResult.FAILURE, 1);
                getProgress().addFailedItem(targetItem.getName());
            }
        }

        /**
         * Choice 3 refreshes the target and copies over it, and choice 4 copies without
         * refreshing. Choice 2 counts the item as skipped without copying it. Any other value
         * neither copies nor counts the item.
         */
        private void handleChoice(int choice) {
            switch (choice) {
                case 3:
                    copyCurrent(true);
                    break;
                case 4:
                    copyCurrent(false);
                    break;
                case 2:
                    getProgress().addResult(TransferStats.ItemResult.SKIPPED, 1);
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Runs until cancelled or until the queue is empty after an item. Checking emptiness
            // after each item keeps pop() from running on an empty queue.
            while (!isCancelled()) {

                if (overwriteAll) {
                    overwriteAll = false;
                    handleChoice(choice);
                } else {
                    currentSource = pendingSources.pop();
                    String targetName = resolvePath(currentSource);

                    StorageException error = null;

                    try {
                        // A null target name means the source's name had no usable last segment.
                        // The item then fails without an error code.
                        targetItem = targetName != null ? operator.getFile(targetName) : null;
                    } catch (StorageException e) {
                        e.printStackTrace();
                        targetItem = null;
                        error = e;
                    }

                    if (targetItem == null) {
                        if (error != null) {
                            final int errCode = errorCodeOf(error);
                            if (errCode != 0) {
                                errorCode = errCode;
                            }
                        }
                        getProgress().addResult(TransferStats.ItemResult.FAILURE, 1);
                        // Failures here are recorded under the source's display name, because no
                        // target item exists.
                        getProgress().addFailedItem(currentSource.getName());
                    } else {
                        // The forced update makes the service show the item now being handled
                        // before any bytes move.
                        notifyProgress(true);
                        if (targetItem.exists()) {
                            // target already exists: ask the user unless a choice applies to all
                            if (targetItem.isDirectory()) {
                                // An existing directory with the source's name stops the loop with
                                // code 2, and an existing file stops it with code 1. onPostExecute
                                // passes either code to showErrorDialog, and the held-back item
                                // waits in currentSource and targetItem.
                                return 2;
                            }
                            if (!applyToAll) {
                                return 1;
                            }
                            handleChoice(chosenAction);
                        } else {

                            copyCurrent(false);
                        }
                    }
                }

                if (pendingSources.isEmpty()) {
                    break;
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Code 0 means the queue ran out, so continueOrFinish completes the command. Any other
            // value is a conflict code for the dialog.
            switch (result) {
                case 0:
                    continueOrFinish();
                    break;
                default:
                    showErrorDialog(result);
                    break;
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            finish();
        }
    }

    /**
     * The dialog is built from targetItem, so it must be called while the conflicting target is
     * still held.
     */
    private void showErrorDialog(int errCode) {
        dialog = new FileConflictDialog();
        Bundle bundle = new Bundle();
        bundle.putString("progressTypeString", getProgressText());
        bundle.putString("fileName", targetItem.getName());
        bundle.putBoolean("isDirectory", false);
        bundle.putInt("errCode", errCode);
        bundle.putBoolean("applyToAll", true);
        bundle.putBoolean("directoryRename", false);
        dialog.setArguments(bundle);
        dialog.setListener(new FileConflictDialog.ConflictChoiceListener() {

            @Override
            public void onChoice(int choice, boolean applyToAll) {
                CopyCommand.this.applyToAll = applyToAll;
                CopyCommand.this.chosenAction = choice;
                copyTask = new CopyTask(true, choice);
                copyTask.executeParallel();
            }
        });
        getService().showDialog(this, dialog);
    }

    /**
     * Joins the destination path with the last segment of the source's display name. For example,
     * "docs/a.txt" becomes joinPath(destination, "a.txt").
     */
    private String resolvePath(CopySource source) {
        String dstPath = destination.getPath();
        // An empty destination path throws rather than returning null. The exception is not caught
        // in doInBackground.
        if (TextUtils.isEmpty(dstPath)) {
            throw new IllegalArgumentException();
        }
        String name = fileNameOf(source.getName());
        if (name == null) {
            return null;
        }
        return PathUtils.joinPath(dstPath, name);
    }

    private static String fileNameOf(String name) {
        if (name == null) {
            return null;
        }
        // Both separator styles count. For "a/b\\c.txt", sep is max(1, 3) = 3, which leaves
        // "c.txt".
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(sep + 1);
        // Rejects names that end in a separator, such as "dir/". It also rejects "." and "..", so
        // no target path leaves the destination folder through its name.
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

    private class PrepareTask extends PriorityAsyncTask<Void, Void, Void> {

        public PrepareTask() {
            super(PriorityAsyncTask.Priority.NORMAL);
        }

        @Override
        protected Void doInBackground(Void... params) {
            pendingSources = new LinkedList<>();
            try {
                for (CopySource source : sources) {
                    if (isCancelled()) {
                        throw new CancelledException();
                    }

                    pendingSources.offer(source);
                    long size = source.getSize();
                    // -1 comes from getSize for a URI source with no descriptor. The unknown-size
                    // flag is set for it.
                    if (size == -1) {
                        getProgress().setSizeUnknown(true);
                    }
                    getProgress().addTotalBytes(size);

                    getProgress().addTotalCount(1);
                }
            } catch (CancelledException e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The service is told the command is prepared before copying starts.
            detachService();
            continueOrFinish();
        }

        @Override
        protected void onCancelled(Void result) {
            finish();
        }
    }

    /**
     * Also runs after each CopyTask that ends normally. The byte check only logs a mismatch, for
     * example when an item failed partway or had no known size.
     */
    private void continueOrFinish() {
        if (pendingSources == null || pendingSources.isEmpty()) {
            notifyProgress(true);
            if (getProgress().getTotalBytes() != getProgress().getDoneBytes()) {
                LOG.severe("Total : " + getProgress().getTotalBytes() + " != Progress : " + getProgress().getDoneBytes());
            }

            complete();

        } else {
            copyTask = new CopyTask();
            copyTask.executeParallel();
        }
    }

    @Override
    public int getCommandType() {
        return 12;
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.progress_copying);
    }

    @Override
    public String getResultMessage() {
        String message;
        switch (getResult()) {
            case SUCCESS:
                final int count = getProgress().getSuccessCount();
                // A SUCCESS with no copies, such as every item skipped, gives an empty message.
                if (count == 0 && getProgress().getTotalCount() != 0) {
                    message = "";
                } else {
                    // The message counts the original sources, not the items actually copied.
                    final int itemCount = sources.size();
                    if (itemCount == 1) {
                        message = getContext().getResources().getString(
                                R.string.msg_copied_single_item,
                                sources.get(0).getName(),
                                destination.getPath());
                    } else {
                        message = getContext().getResources().getQuantityString(
                                R.plurals.msg_copied_items_plurals,
                                itemCount,
                                itemCount,
                                destination.getPath());
                    }
                }
                break;
            case FAILURE:
                message = getContext().getResources().getString(R.string.msg_copy_failed);
                break;
            case CANCELLED:
                message = getContext().getResources().getString(R.string.cancelled);
                break;
            default:
                message = null;
        }
        return message;
    }

    @Override
    public String getErrorMessage() {
        String message;
        switch (getResult()) {

            case FAILURE:
                // On KitKat, a failed copy to the SD card always gets the SD-card message,
                // whatever errorCode holds.
                if (FeatureFlags.isKitKat() &&
                        operator.getLocation() == StorageLocation2.SDCARD) {
                    message = getContext().getResources().getString(R.string.error_kitkat_sdcard);
                } else {
                    // errorCode 0, meaning nothing mapped, gives an empty detail message.
                    int res = errorMessageRes(errorCode);
                    if (res != 0) {
                        message = getContext().getResources().getString(res);
                    } else {
                        message = "";
                    }
                }
                break;
            default:
                message = "";
        }
        return message;
    }

    @Override
    public void recordResult() {
        final String operation = Analytics.OperationStatus.toLabel(getResult());
        Analytics.newEvent()
                .put("command", "file_save")
                .put("result", operation)
                .put("tgt", targetPath)
                .putStats(getProgress().getStats())
                .send();
    }

    @Override
    protected void onCancel() {
        boolean running = false;
        if (isRunning(prepareTask)) {
            prepareTask.cancel();
            running = true;
        }
        if (isRunning(copyTask)) {
            copyTask.cancel();
            running = true;
        }
        if (dialog != null) {
            if (dialog.isAdded()) {
                // A dialog that is attached but not resumed cannot be dismissed yet, so dismissal
                // is deferred until it resumes.
                if (dialog.isResumed()) {
                    dialog.dismiss();
                } else {
                    dialog.setDismissOnResume(true);
                }
            }
        }
        // Setting the result marks the command done before finish() runs, so a later complete()
        // call is ignored.
        setResult(Command.CommandResult.CANCELLED);
        notifyStopped();

        if (!running) {
            finish();
        }
    }

    @Override
    protected void onComplete() {
        int success = getProgress().getSuccessCount();
        int skipped = getProgress().getSkippedCount();

        // Skipped items count as handled. For example, a total of 3 with 2 successes and 1 skip is
        // SUCCESS, while any failure makes it FAILURE.
        if (getProgress().getTotalCount() == success + skipped) {
            setResult(Command.CommandResult.SUCCESS);
        } else {
            setResult(Command.CommandResult.FAILURE);
        }
        notifyCompleted();
        finish();
    }

    @Override
    public void releaseSources() {
        // Closes every source's descriptor, not only the ones that were copied, before releasing
        // the FileSystem acquired in the constructor.
        for (CopySource source : sources) {
            source.closeDescriptor();
        }
        operator.release();
    }

    /**
     * One item to copy. It is built from text, from a URI alone, or from a URI with an open asset
     * descriptor and its length.
     */
    static public class CopySource {
        public String mimeType;
        public String displayName;
        public Long size;

        public Uri uri;
        public AssetFileDescriptor descriptor;

        public byte[] bytes;
        public String text;

        public CopySource(String text, String displayName) {
            this.text = text;
            // The bytes are fixed here using the platform default charset. getSize and openStream
            // use these bytes.
            this.bytes = text.getBytes(Charset.defaultCharset());
            this.displayName = displayName;
            this.mimeType = "text/plain";
        }

        public CopySource(Uri uri, String mimeType, String displayName) {
            this.uri = uri;
            if (mimeType == null) {
                this.mimeType = "application/octet-stream";
            } else {
                this.mimeType = mimeType;
            }

            this.displayName = displayName;
        }

        public CopySource(Uri uri, AssetFileDescriptor descriptor, String mimeType, String displayName, long size) {
            this(uri, mimeType, displayName);
            this.descriptor = descriptor;
            // An unknown length leaves size null, so getSize works it out later from the
            // descriptor.
            if (size != AssetFileDescriptor.UNKNOWN_LENGTH) {
                this.size = size;
            }
        }

        String getPath() {
            return uri != null ? uri.getPath() : displayName;
        }

        String getName() {
            return displayName;
        }

        long getSize() {
            // The size is worked out once and cached. A URI source uses the descriptor's length,
            // or -1 when it has no descriptor. A text source uses its byte count.
            if (size == null) {
                size = uri != null
                        ? descriptor != null ? descriptor.getLength() : -1L
                        : (long) bytes.length;
            }
            return size;
        }

        InputStream openStream(Context context) throws IOException {
            InputStream in;
            // The returned stream closes the descriptor when it is closed.
            if (descriptor != null) {
                in = new AssetFileDescriptor.AutoCloseInputStream(descriptor);
            } else if (uri != null) {
                throw new IOException("no asset file descriptor");
            } else {
                in = new ByteArrayInputStream(bytes);
            }
            return in;
        }

        boolean isStreamed() {
            // True only on API 21 and above, for a descriptor whose declared length is negative,
            // meaning unknown. These sources are read through their parcel descriptor.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    descriptor != null && descriptor.getDeclaredLength() < 0;
        }

        ParcelFileDescriptor getParcelDescriptor() {
            return isStreamed() ? descriptor.getParcelFileDescriptor() : null;
        }

        void closeDescriptor() {
            if (descriptor != null) {
                // Close errors are ignored so that releaseSources can go on to the other sources
                // and to the FileSystem.
                try {
                    descriptor.close();
                } catch (IOException e) {
                }
            }
        }

        String getMimeType() {
            return mimeType;
        }
    }
}
