/*
 * Maps path-based file operations onto Drive's id-based API. One lazily built Drive service
 * carries the slot's token on each request. getFile resolves a path by walking its parent chain
 * down from "root" and matching titles in each folder's listing. The DriveFileNode it returns
 * supplies the file and parent ids that create, copy, move, delete, download and upload need, so
 * those calls expect items from getFile or listChildren. IOExceptions are wrapped by
 * ExceptionMapper with a tag naming the operation, and release drops the service so the next call
 * rebuilds it.
 */
package com.manager.smart.smb;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.manager.smart.StorageLocation2;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;
import com.smart.file.manager.commander.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Google Drive client: the files of the account in the location's slot through the Drive v2
 * API (google-api-services-drive), at the root URL the setting drive_root_url names. The account's
 * secret from the sign-in is the access token. Drive finds items by id, so a path is looked up
 * folder by folder from the root.
 */
public class GoogleDriveClient extends FileSource {
    /**
     * Drive marks a folder by this MIME type rather than by a flag; createDirectory inserts an
     * empty File carrying it.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";

    /**
     * Built on first use by getDrive and reused by later calls; release clears it.
     */
    private Drive drive;

    /**
     * The saved Google Drive accounts.
     */
    public static CloudAccountStore getInstance(Context context) {
        return new CloudAccountStore(context, StorageLocation2.GOOGLEDRIVE);
    }

    /**
     * The name a Drive file is shown under: its title.
     */
    public static String getFileName(File file) {
        return file.getTitle();
    }

    /**
     * Synchronized so concurrent first calls build a single service. The token is read once and
     * captured by the initializer that adds it as a Bearer header to each request, so a newer
     * token is used only after release.
     */
    private synchronized Drive getDrive() throws StorageException {
        if (drive == null) {
            final String token = getInstance(getContext()).getAccount(getIndex()).getSecret();
            // A slot without a signed-in account has no secret, so this fails as a permission
            // error instead of sending requests with no credentials.
            if (token == null) {
                throw new PermissionException("Not signed in to Google Drive", null);
            }
            drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                    new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest request) {
                            request.getHeaders().setAuthorization("Bearer " + token);
                        }
                    })
                    .setRootUrl(CloudAccountStore.setting(getContext(), R.string.drive_root_url))
                    .setApplicationName(getContext().getPackageName())
                    .build();
        }
        return drive;
    }

    /**
     * Drive places an item by parent id, so the parent is the id of the node's parent node; the
     * item must be a DriveFileNode that has a parent.
     */
    private static List<ParentReference> parentOf(FileItem item) {
        return Collections.singletonList(new ParentReference().setId(((DriveFileNode) item).getParent().getFileId()));
    }

    @Override
    void listInto(FileItem folder, String filter, boolean includeHidden, ItemsListener itemsListener, Cancelable cancelable)
            throws StorageException {
        listRecursive(folder, filter, includeHidden, itemsListener, cancelable);
    }

    @Override
    public FileItem getFile(String path) throws StorageException {
        // The root is fetched through Drive's "root" alias because its real id is not known
        // beforehand; this ends the recursion below.
        if ("/".equals(path)) {
            try {
                return new DriveFileNode(this, null, getDrive().files().get("root").execute(), path);
            } catch (IOException e) {
                throw ExceptionMapper.wrapException("drive root", e);
            }
        }
        // Recurses up to "/", then lists one folder per level on the way back: for "/a/b", root is
        // fetched, root is listed to find "a", then "a" is listed to find "b".
        DriveFileNode parent = (DriveFileNode) getFile(PathUtils.getParentPath(path));
        if (parent.exists()) {
            String name = PathUtils.getFileName(path);
            for (FileItem child : listChildren(parent)) {
                // Drive titles need not be unique; when several children share the name, the first
                // in listing order is returned.
                if (child.getName().equals(name)) {
                    return child;
                }
            }
        }
        // With no match, or a missing parent, the node has no Drive file behind it but keeps its
        // parent, so parentOf can still place a new item there.
        return new DriveFileNode(this, parent, null, path);
    }

    @Override
    public List<FileItem> listChildren(FileItem parent) throws StorageException {
        DriveFileNode folder = (DriveFileNode) parent;
        List<FileItem> list = new ArrayList<FileItem>();
        try {
            Drive.Files.List request = getDrive().files().list()
                    .setQ("'" + folder.getFileId() + "' in parents and trashed = false");
            do {
                FileList page = request.execute();
                for (File file : page.getItems()) {
                    list.add(new DriveFileNode(this, folder, file, PathUtils.joinPath(folder.getPath(), getFileName(file))));
                }
                // Each page carries a token for the next; the loop stops when it is null or empty,
                // so large folders are read in full.
                request.setPageToken(page.getNextPageToken());
            } while (request.getPageToken() != null && !request.getPageToken().isEmpty());
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("drive list", e);
        }
        return list;
    }

    @Override
    public boolean createDirectory(String path) {
        try {
            FileItem folder = getFile(path);
            // getFile resolves the path first, so the folder gets the last path segment as its
            // title and its parent's id.
            getDrive().files().insert(new File().setTitle(folder.getName()).setMimeType(FOLDER)
                    .setParents(parentOf(folder))).execute();
            return true;
        } catch (IOException | StorageException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean createFile(String path) {
        return createEmptyFile(path);
    }

    @Override
    public void move(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException {
        try {
            // A rename and a move are one update: the new title always, plus a parent swap only
            // when the target lies in another folder.
            Drive.Files.Update update = getDrive().files().update(source.getFileId(), new File().setTitle(target.getName()));
            String from = ((DriveFileNode) source).getParent().getFileId();
            String to = ((DriveFileNode) target).getParent().getFileId();
            if (!from.equals(to)) {
                update.setAddParents(to).setRemoveParents(from);
            }
            update.execute();
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("drive move", e);
        }
        // The listener gets a single report, with the whole size done, after the request returns.
        if (listener != null) {
            listener.onProgress(source.getSize(), source.getSize());
        }
    }

    /**
     * Drive copies files, not folders.
     */
    @Override
    public boolean supportsCopy(FileItem item) {
        return !item.isDirectory();
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException {
        try {
            // The copy is made on the server under the target's title and parent; no bytes pass
            // through the device.
            getDrive().files().copy(source.getFileId(),
                    new File().setTitle(target.getName()).setParents(parentOf(target))).execute();
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("drive copy", e);
        }
        if (listener != null) {
            listener.onProgress(source.getSize(), source.getSize());
        }
    }

    @Override
    public void deleteFile(FileItem item) throws StorageException {
        try {
            getDrive().files().delete(item.getFileId()).execute();
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("drive delete", e);
        }
    }

    @Override
    public boolean supportsDirectoryDelete() {
        return true;
    }

    @Override
    public void deleteRecursively(FileItem item) throws StorageException {
        // Folders are removed with the same single delete request as files, with no walk over
        // their contents.
        deleteFile(item);
    }

    @Override
    public InputStream openInputStream(FileItem item, long offset) throws StorageException {
        try {
            Drive.Files.Get get = getDrive().files().get(item.getFileId());
            if (offset > 0) {
                // A Range header resumes the download: offset 1024 sends "bytes=1024-", asking for
                // everything from that byte on. Offset 0 or less downloads from the start.
                get.getRequestHeaders().setRange("bytes=" + offset + "-");
            }
            return get.executeMediaAsInputStream();
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("drive download", e);
        }
    }

    @Override
    public void writeFile(FileItem target, StreamSource source, String mimeType, long size, Long lastModified,
                          boolean sync, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        String type = mimeType != null ? mimeType : "application/octet-stream";
        InputStreamContent content = new InputStreamContent(type,
                new ProgressInputStream(source.open(), 0, size, cancelable, listener));
        content.setLength(size);
        try {
            Drive.Files.Insert insert = getDrive().files().insert(
                    new File().setTitle(target.getName()).setMimeType(type).setParents(parentOf(target)), content);
            // One request with the metadata and the bytes.
            insert.getMediaHttpUploader().setDirectUploadEnabled(true);
            insert.execute();
        } catch (IOException e) {
            // A cancel that reaches here as the cause of an IOException is rethrown as the
            // CancelledException itself, so callers see a cancel and not an upload error.
            if (e.getCause() instanceof CancelledException) {
                throw (CancelledException) e.getCause();
            }
            throw ExceptionMapper.wrapException("drive upload", e);
        }
    }

    /**
     * Ready once the slot holds a signed-in account.
     */
    @Override
    public boolean isReady() {
        return getInstance(getContext()).getAccount(getIndex()).getSecret() != null;
    }

    /**
     * A slot with no account answers with the provider's sign-in screen, which GoogleDriveFragment
     * starts (request code 11); once it returns, the fragment asks again.
     */
    @Override
    public void requestAccess(Activity activity, Fragment fragment, LoginCallback callback) {
        callback.onStart();
        if (isReady()) {
            callback.onResult(true, null);
        } else {
            // When the slot is not ready, the result of starting sign-in for it goes to the
            // callback as the second argument.
            callback.onResult(false, getInstance(activity).signIn(activity, getIndex(), null));
        }
    }

    @Override
    public void release() {
        // The next getDrive reads the slot's secret again and rebuilds the service, picking up a
        // new token.
        drive = null;
    }
}
