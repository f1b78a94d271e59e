/*
 * Provides an FTP server as a storage on top of Apache Commons Net's FTPClient. One shared control
 * connection carries lookups, listing, folder creation, rename and delete, and the methods that
 * use it are synchronized on the instance so only one command is in flight on it. Each download or
 * upload opens a separate connection through openTransfer and closes it when the stream or upload
 * ends. FtpConnectTask signs in off the calling thread and, for a viewer, passes its logged-in
 * client and login to setConnection and setInitialPath. That hand-off must come first, since
 * control() and openTransfer fail while no host is saved.
 */
package com.manager.smart.smb;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.manager.smart.cache.FileRecord;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;
import com.manager.smart.util.PriorityAsyncTask;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The FTP storage, over commons-net. One control connection serves stat, listing and the file
 * commands (FTP runs one command at a time, so those are synchronized); every download or upload
 * gets a connection of its own, so a stream can stay open while the list is browsed. Listings
 * are parsed by the parser FtpSystemParser picks from the SYST reply. A dropped control
 * connection is opened again with the saved login on the next command.
 */
public class FtpClient extends FileSource {

    private org.apache.commons.net.ftp.FTPClient ftp;
    private String host;
    private int port;
    private String userName;
    private String password;
    private String displayName;

    /**
     * Opens and logs in a new client, with the listing parser and UTF-8 detection set before
     * connect so they apply to this session. A port of 0 or less falls back to FtpFileSystem's
     * default port, 21. An empty user name logs in as anonymous and a null password is sent as an
     * empty string. Timeouts are in milliseconds: 15 s to connect, 30 s as the default socket
     * timeout, then 60 s for reads after login.
     */
    static org.apache.commons.net.ftp.FTPClient openConnection(String host, int port, String userName,
                                                               String password) throws IOException {
        org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
        client.setParserFactory(new FtpSystemParser());
        client.setAutodetectUTF8(true);
        client.setConnectTimeout(15000);
        client.setDefaultTimeout(30000);
        client.connect(host, port > 0 ? port : FtpFileSystem.getDefaultPort());
        // ok stays false on every failure path, so the finally block closes the half-open client
        // before the exception leaves; on success the caller owns the returned client.
        boolean ok = false;
        try {
            // The greeting reply is checked because connect returns normally even when the server
            // answers with a refusal code.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new IOException("FTP server refused connection: " + client.getReplyString());
            }
            String user = TextUtils.isEmpty(userName) ? "anonymous" : userName;
            if (!client.login(user, password == null ? "" : password)) {
                throw new IOException("FTP login failed: " + client.getReplyString());
            }
            // Passive mode and binary type are set only after login, so data connections are
            // opened from the client side and file bytes pass through without line-ending
            // conversion.
            client.setSoTimeout(60000);
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            ok = true;
            return client;
        } finally {
            if (!ok) {
                close(client);
            }
        }
    }

    /**
     * Accepts null and already disconnected clients, and swallows errors from each step separately
     * so disconnect still runs when logout fails.
     */
    static void close(org.apache.commons.net.ftp.FTPClient client) {
        if (client == null || !client.isConnected()) {
            return;
        }
        try {
            client.logout();
        } catch (IOException ignore) {
        }
        try {
            client.disconnect();
        } catch (IOException ignore) {
        }
    }

    /**
     * Takes over a freshly logged-in client after closing the old one, and keeps the login details
     * that control() and openTransfer use to open further connections.
     */
    void setConnection(org.apache.commons.net.ftp.FTPClient client, String host, int port, String userName,
                       String password) {
        close(this.ftp);
        this.ftp = client;
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    void setInitialPath(String path) {
        // The title shown for the storage: the initial path, or the root path when none is known.
        displayName = TextUtils.isEmpty(path) ? getRootPath() : path;
    }

    /**
     * Returns the shared control connection, reconnecting with the saved login when it was never
     * opened or has dropped. It is synchronized so that two callers cannot both reconnect and
     * replace each other's client.
     */
    private synchronized org.apache.commons.net.ftp.FTPClient control() throws StorageException {
        if (ftp == null || !ftp.isConnected()) {
            if (host == null) {
                throw new StorageException("Not connected to server");
            }
            try {
                ftp = openConnection(host, port, userName, password);
            } catch (IOException e) {
                throw ExceptionMapper.wrapException("ftp connect", e);
            }
        }
        return ftp;
    }

    /**
     * Builds the exception from the client's last reply, so it must be called before any other
     * command runs on that client. 530 and 553 become PermissionException, and every other code
     * becomes a plain StorageException.
     */
    private StorageException replyError(org.apache.commons.net.ftp.FTPClient client, String what) {
        int code = client.getReplyCode();
        String message = what + ": " + client.getReplyString();
        // 530 not logged in, 550 unavailable / no access, 553 name not allowed
        if (code == 530 || code == 553) {
            return new PermissionException(message, null);
        }
        return new StorageException(message);
    }

    @Override
    public boolean isReady() {
        // Reports the state of the control connection only and never opens one.
        return ftp != null && ftp.isConnected();
    }

    @Override
    public synchronized void release() {
        close(ftp);
        ftp = null;
    }

    @Override
    public void requestAccess(Activity activity, Fragment fragment, ActivityCallbacks.LoginCallback callback) {
        try {
            // Signs in again with the saved profile of this source's slot, reporting start and
            // result through the callback. Errors raised while starting the task are only printed.
            new FtpConnectTask(getContext(), this, callback, getIndex()).executeSerial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getTitle() {
        return displayName;
    }

    @Override
    public String getImageUri(FileItem f) {
        // Only image items get a URI, built by FileUtils from the item; every other category
        // returns null.
        if (FileCategory2.IMAGE != f.getCategory()) {
            return null;
        }
        return FileUtils.buildFileUri(f);
    }

    @Override
    public InputStream openStream(String uri, String path) {
        // The uri argument is not used: the path is opened when the control connection is up, and
        // null is returned otherwise.
        if (!isReady()) {
            return null;
        }
        return openStream(path);
    }

    @Override
    public int getOrientation(String uri, String path) {
        // Returns -1 for every item.
        return -1;
    }

    @Override
    public synchronized FileItem getFile(String path) throws StorageException {
        // The root is answered without asking the server.
        if ("/".equals(path)) {
            return new LocalFileNode(this, path);
        }
        // Other paths are found by listing the parent and matching trimmed entry names against the
        // last segment. For example, /pub/a.txt lists /pub and looks for a.txt. When nothing
        // matches, an item built from the path alone is returned rather than an error.
        org.apache.commons.net.ftp.FTPClient client = control();
        String name = PathUtils.getFileName(path);
        try {
            for (FTPFile entry : client.listFiles(PathUtils.getParentPath(path))) {
                if (entry != null && name.equals(entry.getName().trim())) {
                    return new LocalFileNode(this, client, entry, path);
                }
            }
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("ftp getfileinfo", e);
        }
        return new LocalFileNode(this, path);
    }

    @Override
    public synchronized List<FileItem> listChildren(FileItem parent) throws StorageException {
        org.apache.commons.net.ftp.FTPClient client = control();
        String path = parent.getPath();
        try {
            // The reply code is checked after listFiles so that a refused LIST is reported instead
            // of reading as an empty folder.
            FTPFile[] entries = client.listFiles(path);
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw replyError(client, "ftp list " + path);
            }
            List<FileItem> files = new ArrayList<>();
            for (FTPFile entry : entries) {
                // Null entries, which the parser gives for lines it could not read, are skipped,
                // and so are the . and .. entries. Each child's path is the folder path joined
                // with the trimmed name.
                if (entry == null) {
                    continue;
                }
                String name = entry.getName().trim();
                if (name.equals(".") || name.equals("..")) {
                    continue;
                }
                files.add(new LocalFileNode(this, client, entry, PathUtils.joinPath(path, name)));
            }
            return files;
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("ftp listfiles", e);
        }
    }

    @Override
    synchronized void listInto(FileItem folder, String filter, boolean includeHidden, ItemsListener itemsListener,
                               Cancelable cancelable) throws StorageException {
        // The recursive walk runs while this instance's lock is held, so no other command can
        // interleave with it on the control connection.
        listRecursive(folder, filter, includeHidden, itemsListener, cancelable);
    }

    @Override
    public synchronized boolean createDirectory(String path) {
        try {
            // Makes a single folder with MKD; connection and command failures are printed and
            // returned as false.
            return control().makeDirectory(path);
        } catch (IOException | StorageException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean createFile(String path) {
        // Delegated to the FileSource's createEmptyFile.
        return createEmptyFile(path);
    }

    @Override
    public synchronized void move(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException {
        org.apache.commons.net.ftp.FTPClient client = control();
        // The size is read from the source item before the rename, so one progress call can report
        // the whole item as done.
        long size = source.getSize();
        try {
            // A single rename command does the move, so no bytes are copied and only the paths
            // change.
            if (!client.rename(source.getPath(), target.getPath())) {
                throw replyError(client, "ftp rename");
            }
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("ftp rename", e);
        }
        if (listener != null) {
            listener.onProgress(size, size);
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        // A same-server copy is an upload fed by the source's StreamSource, and each transfer uses
        // a connection of its own. As with any writeFile, an existing target is refused.
        writeFile(target, getStreamSource(source), source.getMimeType(), source.getSize(),
                source.getLastModified(), false, cancelable, listener);
    }

    @Override
    public synchronized void deleteFile(FileItem item) throws StorageException {
        org.apache.commons.net.ftp.FTPClient client = control();
        try {
            // RMD is used when the item reports itself as a folder and DELE otherwise; a refused
            // command becomes a replyError exception.
            boolean done = item.isDirectory() ? client.removeDirectory(item.getPath())
                    : client.deleteFile(item.getPath());
            if (!done) {
                throw replyError(client, "ftp delete");
            }
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("ftp delete", e);
        }
    }

    @Override
    public void deleteRecursively(FileItem item) throws StorageException {
        // Always throws, so a folder must be emptied child by child before it is deleted.
        throw new StorageException("FTP cannot delete a folder with its contents in one call");
    }

    /**
     * Opens a separate logged-in connection for one transfer, using the login saved by
     * setConnection; the caller must close it.
     */
    private org.apache.commons.net.ftp.FTPClient openTransfer() throws StorageException {
        if (host == null) {
            throw new StorageException("Not connected to server");
        }
        try {
            return openConnection(host, port, userName, password);
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("ftp connect", e);
        }
    }

    /**
     * The download runs on a connection of its own, closed with the stream.
     */
    @Override
    public InputStream openInputStream(FileItem item, long offset) throws StorageException {
        // The returned stream owns this transfer connection, and every failure path from here on
        // closes it.
        final org.apache.commons.net.ftp.FTPClient transfer = openTransfer();
        try {
            // The restart offset is sent before the retrieve so that the server starts the
            // download at that byte; an offset of 0 reads from the start.
            if (offset > 0) {
                transfer.setRestartOffset(offset);
            }
            InputStream in = transfer.retrieveFileStream(item.getPath());
            // A null stream means the retrieve was refused. The exception is built from the reply
            // before the connection is closed, because the reply is no longer available after
            // closing.
            if (in == null) {
                StorageException e = replyError(transfer, "ftp retrieve " + item.getPath());
                close(transfer);
                throw e;
            }
            // Closing the wrapper closes the data stream, reads the final transfer reply, then
            // closes the connection. The closed flag keeps a second close from repeating these
            // steps.
            return new FilterInputStream(in) {
                boolean closed;

                @Override
                public void close() throws IOException {
                    if (closed) {
                        return;
                    }
                    closed = true;
                    try {
                        super.close();
                        transfer.completePendingCommand();
                    } finally {
                        FtpClient.close(transfer);
                    }
                }
            };
        } catch (IOException e) {
            close(transfer);
            throw ExceptionMapper.wrapException("ftp getinputstream", e);
        }
    }

    /**
     * Uploads on a connection of its own; the target must not exist. A given lastModified is set
     * with MFMT where the server has it.
     */
    @Override
    public void writeFile(FileItem target, StreamSource streamSource, String mimeType, long size, Long lastModified,
                          boolean sync, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        // Uploads only create new files: an existing target is refused before any connection is
        // opened.
        if (target.exists()) {
            throw new StorageException("File exists: " + target.getPath());
        }
        org.apache.commons.net.ftp.FTPClient transfer = openTransfer();
        InputStream in = null;
        try {
            in = streamSource.open();
            OutputStream out = transfer.storeFileStream(target.getPath());
            if (out == null) {
                // A null stream means the store command was refused; the reply is captured here
                // before the finally block closes the connection.
                throw replyError(transfer, "ftp store " + target.getPath());
            }
            try {
                IoUtils.copyWithProgress(in, out, size, cancelable, listener);
            } finally {
                // The data stream must be closed before completePendingCommand, because the server
                // sends its final reply for the store only after the data connection ends.
                out.close();
            }
            if (!transfer.completePendingCommand()) {
                throw replyError(transfer, "ftp store " + target.getPath());
            }
            if (lastModified != null) {
                // The time is sent as UTC in yyyyMMddHHmmss; for example, 0 ms becomes
                // 19700101000000.
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                transfer.setModificationTime(target.getPath(), f.format(new Date(lastModified)));
            }
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("ftp writefile", e);
        } finally {
            // The source stream, when it was opened, and the transfer connection are both closed,
            // whether or not the upload succeeded.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
            close(transfer);
        }
    }

    /**
     * Signs in with a saved profile (for a viewer) or with a record being edited (a connection
     * test only). The result value is the initial path: the profile's, or the server's current
     * folder after login when the profile has none.
     */
    static class FtpConnectTask extends PriorityAsyncTask<Object, Void, Boolean> {
        /**
         * fileSystem stays null when testing a record being edited, in which case the login is
         * only tried and the client closed again.
         */
        FtpClient fileSystem;
        ActivityCallbacks.LoginCallback listener;
        String host;
        int port;
        String userName;
        String password;
        String remotePath;

        /**
         * Used for a connection test: no FtpClient is given, so nothing is handed over.
         */
        FtpConnectTask(FileRecord profile, ActivityCallbacks.LoginCallback listener) {
            super(Priority.HIGHER);
            this.listener = listener;
            loadProfile(profile);
        }

        /**
         * Used for a viewer: the login comes from the profile saved at profileId in
         * FtpFileSystem's store.
         */
        FtpConnectTask(Context context, FtpClient fileSystem, ActivityCallbacks.LoginCallback listener, int profileId) {
            super(Priority.HIGHER);
            this.fileSystem = fileSystem;
            this.listener = listener;
            loadProfile(FtpFileSystem.getStore(context).loadInfo(profileId));
        }

        /**
         * Reads the login from the record's fields, in the same layout FtpFileSystem writes.
         */
        private void loadProfile(FileRecord info) {
            host = info.getPath();
            port = info.getSize();
            userName = info.getMimeType();
            password = info.getOwner();
            remotePath = info.getParent();
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            org.apache.commons.net.ftp.FTPClient client;
            try {
                client = openConnection(host, port, userName, password);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                return false;
            }
            if (fileSystem == null) {
                close(client);
                return true;
            }
            // When the profile has no initial path, the server's working folder after login is
            // used; if that query fails, the path stays empty.
            if (TextUtils.isEmpty(remotePath)) {
                try {
                    remotePath = client.printWorkingDirectory();
                } catch (IOException ignore) {
                }
            }
            // The viewer takes over this already logged-in client as its control connection, so
            // its first command needs no new login.
            fileSystem.setConnection(client, host, port, userName, password);
            fileSystem.setInitialPath(remotePath);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (listener != null) {
                // A non-empty path is normalized before it is reported, and an empty one is passed
                // on as it is.
                if (!TextUtils.isEmpty(remotePath)) {
                    remotePath = PathUtils.normalizePath(remotePath);
                }
                listener.onResult(result, remotePath);
            }
        }
    }
}
