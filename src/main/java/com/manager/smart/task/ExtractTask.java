/*
 * Extracts a zip archive into a destination folder through a FileSystem, one entry at a time,
 * either the whole archive or only the named files. The constructor opens the archive with a
 * detected name charset. start() runs CollectEntriesWorker, which fills the pendingEntries queue
 * and the progress totals. extractNext() then polls one entry and runs an ExtractEntryWorker for
 * it. Each worker's onPostExecute either records the result and calls extractNext() again, or
 * shows a FileConflictDialog whose choice retries, skips or cancels. The chain ends in complete()
 * once the queue is empty, and onComplete derives the overall result from the counters.
 */
package com.manager.smart.task;

import android.os.Bundle;

import com.manager.smart.Analytics;
import com.manager.smart.dialog.FileConflictDialog;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.StorageException;
import com.manager.smart.error.UnsupportedEncryptionException;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.IoUtils;
import com.manager.smart.smb.LocalFileHelper;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.task.Command.CommandListener;
import com.manager.smart.task.Command.CommandResult;
import com.manager.smart.task.TransferStats.ItemResult;
import com.manager.smart.util.Cancelable;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ExtractTask extends BaseCommand {

    /**
     * Null when opening the archive failed in the constructor; CollectEntriesWorker then returns
     * false and no entry is extracted.
     */
    private ZipFile zipFile;
    private List<String> names;
    private String destination;
    /**
     * Entries still to extract, filled by collectEntries and consumed by extractNext;
     * releaseSources sets it to null, which extractNext treats like an empty queue.
     */
    private Queue<ZipArchiveEntry> pendingEntries;
    private String archivePath;
    private File archiveFile;
    private FileSystem source;
    /**
     * Local target for the entry being extracted, or null when the entry name leaves the
     * destination or the lookup failed; mode 3 replaces it with a copy target.
     */
    private FileItem currentEntry;
    private CollectEntriesWorker collectWorker;
    private ExtractEntryWorker extractWorker;

    /**
     * Choice from the last conflict dialog, reused as the mode for later entries only while
     * overwriteAll is set.
     */
    private int promptMode;
    /**
     * Last nonzero code from errorCodeOf; the value 10 makes onPostExecute stop the whole
     * extraction after the current entry.
     */
    private int errorCode;

    /**
     * Set from the dialog's apply-to-all flag; start() and releaseSources reset it.
     */
    private boolean overwriteAll;

    public ExtractTask(CommandListener listener, String archivePath, FileSystem source,
                       String destination, List<String> names) {
        super(listener);
        this.source = source;
        this.names = names;
        this.destination = destination;
        this.archivePath = archivePath;
        this.source.acquire();
        // Entry names are decoded with the charset detected from the archive. Any of the three
        // caught exceptions leaves zipFile null instead of failing the constructor, so the failure
        // shows up later when CollectEntriesWorker returns false.
        try {
            archiveFile = new File(archivePath);
            Charset charset = com.manager.smart.util.ZipNameCharset.detect(archiveFile);
            zipFile = new ZipFile(archiveFile, charset.name());
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        setService(this.source.getService());
    }

    @Override
    public String getSourceName() {
        return archivePath == null ? "" : archivePath;
    }

    @Override
    public String getTargetName() {
        return currentEntry == null ? "" : currentEntry.getPath();
    }

    @Override
    public String getDisplayTargetName() {
        return getDisplayTargetText();
    }

    @Override
    public void start() {
        attachService();
        overwriteAll = false;

        collectWorker = new CollectEntriesWorker();
        collectWorker.executeParallel();
    }

    private void collectEntries(Cancelable cancel) throws CancelledException {
        pendingEntries = new LinkedList<>();

        // With a name list, names missing from the archive or naming directories are dropped
        // without a result and count in neither totals nor results; without a list every entry,
        // directories included, is queued.
        if (names != null) {
            for (String name : names) {
                if (cancel.isCancelled()) {
                    throw new CancelledException();
                }
                // Names are looked up without a leading separator, so "/docs/a.txt" is searched as
                // "docs/a.txt".
                name = PathUtils.removeLeadingSeparator(name);
                ZipArchiveEntry entry = zipFile.getEntry(name);
                if (entry != null && !entry.isDirectory()) {
                    pendingEntries.add(entry);
                    // Totals grow as entries are queued, so a cancel in mid-loop leaves totals
                    // covering only the entries collected so far.
                    getProgress().addTotalBytes(entry.getSize());
                    getProgress().addTotalCount(1);
                }
            }
        } else {
            Enumeration<ZipArchiveEntry> en = zipFile.getEntries();
            while (en.hasMoreElements()) {
                if (cancel.isCancelled()) {
                    throw new CancelledException();
                }
                ZipArchiveEntry entry = en.nextElement();
                pendingEntries.add(entry);
                getProgress().addTotalBytes(entry.getSize());
                getProgress().addTotalCount(1);
            }
        }
    }

    private void extractNext() {
        // Each finished entry calls back here, so the queue drives the whole extraction; an empty
        // or dropped queue ends it with complete().
        if (pendingEntries != null && !pendingEntries.isEmpty()) {
            ZipArchiveEntry entry = pendingEntries.poll();

            extractEntry(entry);
        } else {
            complete();
        }
    }

    private void extractEntry(final ZipArchiveEntry entry) {

        // The target path is always built, but it is only looked up when isWithinDestination
        // accepts the raw entry name; otherwise currentEntry stays null and the worker records
        // FAILURE.
        String targetPath = PathUtils.normalizePath(PathUtils.appendPath(destination, entry.getName()));
        currentEntry = null;
        if (isWithinDestination(entry.getName())) {
            try {
                currentEntry = source.getFile(targetPath);
            } catch (StorageException se) {
                // A failed lookup is only printed; with currentEntry still null the entry is
                // counted as FAILURE.
                se.printStackTrace();
            }
        }

        getProgress().setCurrentFileSize(entry.getSize());
        notifyProgress(true);

        // After an apply-to-all choice, later entries start with the remembered mode and get no
        // prompt; mode 0 makes the worker ask when the target exists.
        if (overwriteAll) {
            extractWorker = new ExtractEntryWorker(entry, promptMode);
        } else {
            extractWorker = new ExtractEntryWorker(entry, 0);
        }
        extractWorker.executeParallel();
    }

    /**
     * Tracks how far the path goes below the destination, splitting on both slash and backslash
     * and ignoring empty and "." segments; a ".." must never take the depth below zero.
     * "a/./b/../c" ends at depth 2 and passes, while "a/../../b" reaches -1 at its second ".." and
     * is rejected.
     */
    private static boolean isWithinDestination(String entryName) {
        if (entryName == null) {
            return false;
        }
        int depth = 0;
        for (String segment : entryName.split("[/\\\\]")) {
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return true;
    }

    private void showPrompt(final ZipArchiveEntry entry, int errorCode) {
        FileConflictDialog dialog = new FileConflictDialog();
        Bundle args = new Bundle();
        args.putString("progressTypeString", getProgressText());
        args.putString("fileName", entry.getName());
        // errCode carries the worker's return value: 1 for an existing file, 2 for a file/folder
        // type conflict.
        args.putBoolean("applyToAll", true);
        args.putInt("errCode", errorCode);
        dialog.setArguments(args);
        dialog.setListener((new FileConflictDialog.ConflictChoiceListener() {
            @Override
            public void onChoice(int choice, boolean applyToAll) {
                // overwriteAll and promptMode are stored for every choice, and extractEntry reuses
                // them as the mode of later entries.
                overwriteAll = applyToAll;
                promptMode = choice;
                switch (choice) {
                    // skip
                    case 2:
                        try {
                            if (applyToAll) {
                                // Skip-all counts the current entry plus everything still queued
                                // as SKIPPED and ends at once; with 3 entries queued, 4 skips are
                                // added, and the queue itself is left as is.
                                getProgress().addResult(ItemResult.SKIPPED, pendingEntries.size() + 1);
                                complete();
                            } else {
                                getProgress().addResult(ItemResult.SKIPPED, 1);
                                extractNext();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // keep both or overwrite
                    case 3:
                    case 4:
                        try {
                            // The same entry is retried by a new worker with the chosen mode: 3
                            // writes to a copy target, 4 deletes the existing file first.
                            extractWorker = new ExtractEntryWorker(entry, choice);
                            extractWorker.executeParallel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // cancel
                    case 1:
                        try {
                            cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }));
        // The extraction chain pauses here until onChoice runs.
        getService().showDialog(this, dialog);
    }

    @Override
    protected void onCancel() {
        boolean working = false;
        // Either worker may be running; each cancelled one ends through its onCancelled, which
        // calls finish(), so finish() is called here only when neither was running.
        if (isRunning(collectWorker)) {
            collectWorker.cancel();
            working = true;
        }
        if (isRunning(extractWorker)) {
            extractWorker.cancel();
            working = true;
        }
        setResult(CommandResult.CANCELLED);
        notifyStopped();
        if (!working) {
            finish();
        }

    }

    @Override
    public void releaseSources() {
        source.release();
        // Besides releasing the file system, this clears the apply-to-all state and the queue and
        // closes the archive; a close error is only printed.
        overwriteAll = false;
        if (pendingEntries != null) {
            pendingEntries = null;
        }
        try {
            if (zipFile != null) {
                zipFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onComplete() {
        // doneCount holds the planned total from getTotalCount. Skipped entries count as success,
        // but an empty plan does not: total 5 with 3 successes and 2 skips gives SUCCESS, and
        // total 0 (no archive, or no name matched) gives FAILURE.
        int doneCount = getProgress().getTotalCount();
        int successCount = getProgress().getSuccessCount();
        int skippedCount = getProgress().getSkippedCount();
        if (doneCount != 0 && doneCount == successCount + skippedCount) {
            setResult(CommandResult.SUCCESS);
        } else {
            setResult(CommandResult.FAILURE);
        }
        notifyCompleted();
        finish();
    }

    private class CollectEntriesWorker extends PriorityAsyncTask<Void, Void, Boolean> {

        public CollectEntriesWorker() {
            super(PriorityAsyncTask.Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean result;
            if (zipFile == null) {
                result = false;
            } else {
                try {
                    // A CancelledException only ends collection early; result is still true, and
                    // the queue and totals hold the entries collected so far.
                    collectEntries(this);
                } catch (CancelledException e) {
                }
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only the success path calls detachService before the first entry is extracted; a
            // false result goes straight to complete().
            if (result) {
                detachService();
                extractNext();
            } else {
                complete();
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            finish();
        }
    }

    private class ExtractEntryWorker extends PriorityAsyncTask<Void, Void, Integer> {

        ZipArchiveEntry entry;
        /**
         * 0 means prompt on an existing file; 2, 3 and 4 mean skip, write to a copy, and delete
         * then write.
         */
        int mode;
        /**
         * Per-entry outcome, read by onPostExecute only when doInBackground returns 0.
         */
        ItemResult result;

        public ExtractEntryWorker(ZipArchiveEntry entry, int mode) {
            super(PriorityAsyncTask.Priority.NORMAL);
            this.entry = entry;
            this.mode = mode;
        }

        // Returns 0 when the entry is handled, 1 to ask the user about an existing file,
        // 2 when the target exists with a conflicting type.
        @Override
        protected Integer doInBackground(Void... args) {
            if (currentEntry == null) {
                result = ItemResult.FAILURE;
                return 0;
            } else {
                FileItem parentDir;
                try {
                    // Missing parent folders are created before the entry is written; a failed
                    // creation or lookup marks the entry FAILURE.
                    parentDir = source.getFile(currentEntry.getParentPath());
                    if (parentDir != null && !parentDir.exists()) {
                        if (!source.createFolder(parentDir.getPath(), true)) {
                            result = ItemResult.FAILURE;
                            return 0;
                        }
                    }
                } catch (StorageException se) {
                    result = ItemResult.FAILURE;
                    return 0;
                }
            }

            // Directory entries never prompt: an existing folder counts as success, an existing
            // file of that name returns 2, and a missing folder is created.
            if (entry.isDirectory()) {
                if (currentEntry.exists()) {
                    if (currentEntry.isDirectory()) {
                        result = ItemResult.SUCCESS;
                        return 0;
                    } else {
                        return 2;
                    }
                } else {
                    if (source.createFolder(currentEntry.getPath(), false)) {
                        result = ItemResult.SUCCESS;
                    } else {
                        result = ItemResult.FAILURE;
                    }
                    return 0;
                }
            } else {
                try {
                    if (currentEntry.exists()) {
                        if (currentEntry.isDirectory()) {
                            return 2;
                        } else {
                            // An existing file is handled by mode: 0 asks the user (return 1), 2
                            // skips, 3 switches currentEntry to the target from
                            // FileUtils.createCopyFile, and 4 deletes the old file before the
                            // copy.
                            switch (mode) {
                                case 0:
                                    return 1;
                                case 2:
                                    result = ItemResult.SKIPPED;
                                    return 0;
                                case 3:
                                    currentEntry = FileUtils.createCopyFile(getContext(), source, currentEntry);
                                    break;
                                case 4:
                                    try {
                                        source.deleteFile(currentEntry);
                                    } catch (StorageException se) {
                                        result = ItemResult.FAILURE;
                                        return 0;
                                    }
                                    break;
                            }
                        }
                    }
                    copyEntry(entry, currentEntry, new ProgressListener());
                    result = ItemResult.SUCCESS;
                } catch (CancelledException ce) {
                    // A cancelled copy deletes the partly written target; a failed delete is
                    // ignored.
                    try {
                        source.deleteFile(currentEntry);
                    } catch (StorageException se) {
                    }
                    result = ItemResult.FAILURE;
                } catch (StorageException se) {
                    // Only a nonzero mapped code replaces errorCode;
                    // UnsupportedEncryptionException is not sent to the reporter but still counts
                    // as FAILURE.
                    int errMsg = errorCodeOf(se);
                    if (errMsg != 0) {
                        errorCode = errMsg;
                    }
                    if (!(se instanceof UnsupportedEncryptionException)) {
                        Reporter.newReport().error().message("EXERR:").exception(se).send();
                    }
                    se.printStackTrace();
                    result = ItemResult.FAILURE;
                }
            }

            return 0;
        }

        private void copyEntry(ZipArchiveEntry zipEntry, FileItem targetFile, ProgressListener listener)
                throws StorageException, CancelledException {
            InputStream stream = null;
            OutputStream os = null;
            try {
                try {
                    // The source's file source is cast to LocalFileHelper to open the output, so
                    // the target has to live on storage handled by that helper.
                    os = ((LocalFileHelper) source.getFileSource()).openOutputStream(targetFile.getPath(), false);

                    if (os != null) {
                        stream = zipFile.getInputStream(zipEntry);

                        // The uncompressed size is passed as the expected length, the same size
                        // the totals were built from.
                        IoUtils.copyWithProgress(
                                stream, os, zipEntry.getSize(),
                                this, listener);
                    } else {
                        throw new StorageException("get outputstream failed");
                    }
                } catch (IllegalStateException e) {
                    // IllegalStateException is reported with the command result and whether the
                    // queue was already dropped, then rethrown as a StorageException so
                    // doInBackground handles it like any storage error.
                    Reporter.newReport().message("EXWRITE:").detail(e.getMessage() + ":" + getResult().name()
                            + ":" + (pendingEntries == null)).send();
                    throw new StorageException(e);
                } catch (IOException e) {
                    throw ExceptionMapper.fromException("extract write error", e);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Reporter.newReport().message("EOWF:").detail(zipEntry.getSize() + ":" + zipEntry.getName()).send();
                    throw new StorageException(e);
                }
            } finally {
                // The output is closed before the input, and close errors are swallowed so they
                // never replace an exception already in flight.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case 0:
                    // this.result is the per-entry outcome, not the Integer parameter of the same
                    // name; failed entries also get their name listed.
                    getProgress().addResult(this.result, 1);
                    if (this.result == ItemResult.FAILURE) {
                        getProgress().addFailedItem(entry.getName());
                    }
                    notifyProgress(true);

                    // errorCode 10 ends the extraction after this entry, and the remaining queued
                    // entries get no result.
                    if(errorCode == 10) {
                        complete();
                    } else {
                        extractNext();
                    }

                    break;
                case 1:
                case 2:
                    // Returns 1 and 2 both open the conflict dialog without counting the entry;
                    // the choice decides whether it is retried, skipped or the command cancelled.
                    showPrompt(entry, result);
                    break;
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            finish();
        }

    }

    @Override
    public int getCommandType() {
        return 3;
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.progress_extracting);
    }

    @Override
    public String getResultMessage() {
        String message = null;
        switch (getResult()) {
            case SUCCESS:
                // The success count is both the plural quantity and the first format argument,
                // followed by the destination.
                message = getContext().getResources().getQuantityString(
                        R.plurals.msg_extracted_items_plurals,
                        getProgress().getSuccessCount(),
                        getProgress().getSuccessCount(),
                        destination);
                break;
            case CANCELLED:
                message = getContext().getResources().getString(R.string.cancelled);
                break;
            case FAILURE:
                message = getContext().getResources().getString(R.string.msg_extract_failed, PathUtils.getFileName(archivePath));
                break;
        }
        return message;
    }

    @Override
    protected String getErrorMessage() {
        String message = "";
        switch (getResult()) {
            case FAILURE:
                // Text only for FAILURE, and only when errorMessageRes maps errorCode to a
                // resource.
                int errMsg =  errorMessageRes(errorCode);
                if (errMsg != 0) {
                    message = getContext().getResources().getString(errMsg);
                }
                break;
        }
        return message;
    }

    @Override
    public void recordResult() {
        String result = Analytics.OperationStatus.nameOf(getResult());
        // putCount sends the number of recorded results, not the planned total.
        Analytics.event().put("command", "file_extract")
                .put("result", result)
                .put("loc", source.getLocation().getLabel())
                .putCount(getProgress().getDoneCount())
                .send();
    }
}
