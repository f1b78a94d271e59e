/*
 * Keeps one shared clipboard for file operations: either a copy or move of files from a source
 * file system, or a save request carrying an intent and its entries. A destination folder set
 * through setSingleSource fills the command. createCommand then turns the clipboard into a
 * CopyCommand for saves or a FileTransferTask otherwise, and clears it. File systems are acquired
 * when set and released by clearState.
 */
package com.manager.smart.task;

import android.content.Intent;

import java.util.List;

import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import junit.framework.Assert;

public class PasteManager extends Command {

    private static PasteManager instance;

    private PasteMode mode;
    private boolean consumed;
    private FileSystem fileOps;
    private List<FileItem> sourceFiles;
    private Intent clipboardIntent;
    private List<CopyCommand.CopySource> clipEntries;
    private FileItem sourceFile;
    private FileSystem targetOps;
    private boolean selectionLocked;

    /**
     * One instance is shared by all callers and created on first use.
     */
    public static PasteManager getInstance() {
        if (instance == null) {
            instance = new PasteManager();
        }
        return instance;
    }

    public void setTransferFiles(FileSystem fileOps, List<FileItem> sources, boolean move) {
        // Clearing first releases any file system and unconsumed descriptors from an earlier
        // clipboard before the new one is taken.
        clearState();
        this.fileOps = fileOps;
        this.fileOps.acquire();
        this.sourceFiles = sources;
        if (move) {
            mode = PasteMode.MOVE;
        } else {
            mode = PasteMode.COPY;
        }
        consumed = false;
    }

    public void setSaveRequest(Intent intent, List<CopyCommand.CopySource> entries) {
        clearState();
        clipboardIntent = intent;
        clipEntries = entries;
        mode = PasteMode.SAVE;
        consumed = false;
    }

    public boolean canPaste() {
        // Pasting is blocked once a destination has been set, until clearState unlocks it.
        return hasClipboardData() && !selectionLocked;
    }

    public boolean hasClipboardData() {
        // The clipboard counts as filled by a save intent or a non-empty source list.
        return clipboardIntent != null || (sourceFiles != null && sourceFiles.size() > 0);
    }

    public boolean isMoveMode() {
        return mode == PasteMode.MOVE;
    }

    public boolean isSaveMode() {
        return mode == PasteMode.SAVE;
    }

    public List<FileItem> getSourceFiles() {
        return sourceFiles;
    }

    public void setSingleSource(FileSystem targetFs, FileItem source, CommandListener listener) {
        // The destination must be a directory; the assertion fails otherwise.
        Assert.assertTrue(source.isDirectory());
        this.targetOps = targetFs;
        this.targetOps.acquire();
        this.sourceFile = source;
        setListener(listener);
        selectionLocked = true;
        setState(CommandState.FILLED);
    }

    @Override
    public BaseCommand createCommand() {
        BaseCommand command;
        if (mode == PasteMode.SAVE) {
            command = new CopyCommand(getListener(), clipboardIntent, clipEntries, targetOps, sourceFile);
        } else {
            command = new FileTransferTask(getListener(), sourceFiles, fileOps, targetOps, sourceFile, isMoveMode());
        }
        // Marking the clipboard consumed before clearState stops clearState from closing the
        // entries' descriptors, since they were passed to the new command. clearState then resets
        // the flag and releases both file systems.
        consumed = true;
        clearState();
        return command;
    }

    public void clearState() {
        // The mode is not reset here, so isMoveMode and isSaveMode still report the last
        // clipboard's mode after clearing.
        clipboardIntent = null;
        if (clipEntries != null && !consumed) {
            for (CopyCommand.CopySource item : clipEntries) {
                item.closeDescriptor();
            }
        }
        consumed = false;
        clipEntries = null;
        sourceFiles = null;
        sourceFile = null;
        selectionLocked = false;
        if (fileOps != null) {
            fileOps.release();
            fileOps = null;
        }
        if (targetOps != null) {
            targetOps.release();
            targetOps = null;
        }
    }

    public enum PasteMode {
        COPY, MOVE, SAVE
    }
}
