package com.manager.smart.smb;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.manager.smart.error.NetworkException;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;

import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for the file access of a cloud service (Dropbox, Google Drive, OneDrive, Yandex Disk,
 * Box). The real clients sign in with the provider and call its API; sign-in with the providers is
 * not rebuilt, so this source never contacts any host: access is refused the way a failed sign-in
 * or network error is (onResult(false, null), which the screens show as "connection failed"), and
 * every file operation throws NetworkException.
 */
abstract class CloudFileSource extends FileSource {

    private StorageException notSignedIn() {
        return new NetworkException("Not signed in to " + getStorage(), null);
    }

    @Override
    void listInto(FileItem folder, String filter, boolean includeHidden, ItemsListener itemsListener, Cancelable cancelable)
            throws StorageException {
        throw notSignedIn();
    }

    @Override
    public FileItem getFile(String path) throws StorageException {
        throw notSignedIn();
    }

    @Override
    public List<FileItem> listChildren(FileItem parent) throws StorageException {
        throw notSignedIn();
    }

    @Override
    public boolean createDirectory(String path) {
        return false;
    }

    @Override
    public boolean createFile(String path) {
        return false;
    }

    @Override
    public void move(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException {
        throw notSignedIn();
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException {
        throw notSignedIn();
    }

    @Override
    public void deleteFile(FileItem item) throws StorageException {
        throw notSignedIn();
    }

    @Override
    public void deleteRecursively(FileItem item) throws StorageException {
        throw notSignedIn();
    }

    @Override
    public InputStream openInputStream(FileItem item, long offset) throws StorageException {
        throw notSignedIn();
    }

    @Override
    public void writeFile(FileItem target, StreamSource source, String mimeType, long size, Long lastModified,
                          boolean sync, Cancelable cancelable, ProgressListener listener) throws StorageException {
        throw notSignedIn();
    }

    /**
     * Never signed in.
     */
    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * The sign-in fails; like a real one, the answer comes later on the main thread.
     */
    @Override
    public void requestAccess(Activity activity, Fragment fragment, final LoginCallback callback) {
        callback.onStart();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(false, null);
            }
        });
    }

    @Override
    public void release() {
        // No connection is held.
    }
}
