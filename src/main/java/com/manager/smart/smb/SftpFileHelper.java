/*
 * Gives the file manager an SFTP file source built on JSch. A connect task opens the primary
 * session from a saved profile, stores the connection parameters and picks the start path. Later
 * operations reopen either session from those parameters when it has dropped. Each operation
 * borrows a ChannelSftp from that session's pool and hands it back in a finally block or on close:
 * reads, listings, renames and deletes use the primary session, and uploads use the secondary one.
 * SftpProfileStore keeps profiles in shared preferences under index-suffixed keys and can check a
 * profile by connecting before saving it.
 */
package com.manager.smart.smb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.FileRecord;
import com.manager.smart.cache.StorageEntry;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.IoWrapperException;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.DeviceListener;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.smb.ActivityCallbacks.LoginCallback;
import com.manager.smart.util.Cancelable;
import com.manager.smart.util.ObjectPool;
import com.manager.smart.util.PriorityAsyncTask;
import com.sylalor.commons.reporter.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import junit.framework.Assert;

public class SftpFileHelper extends FileSource {
    private static final Logger logger = Logger.getLogger("FileManager.SftpFileHelper");

    /**
     * Created once, from the application context, on the first getStore call and then shared by
     * all callers.
     */
    static SftpProfileStore store;

    public static SftpProfileStore getStore(Context context) {
        if (store == null) {
            store = new SftpProfileStore(context.getApplicationContext());
        }
        return store;
    }

    /**
     * Each session has its own channel pool, and the pool is replaced whenever the session is set.
     */
    private Session primarySession;
    private Session secondarySession;
    private SftpChannelPool primaryPool;
    private SftpChannelPool secondaryPool;

    private String displayName;
    private String hostName;
    private String userName;
    private String password;
    private int port;

    public SftpFileHelper() {
        // disable strict host key checking
        JSch.setConfig("StrictHostKeyChecking", "no");
    }

    @Override
    public void release() {
        // Only the sessions are disconnected; the pools still point at them, and ensureSession
        // replaces both session and pool on the next use because the session is no longer
        // connected.
        if (primarySession != null && primarySession.isConnected()) {
            primarySession.disconnect();
        }
        if (secondarySession != null && secondarySession.isConnected()) {
            secondarySession.disconnect();
        }

    }

    @Override
    public boolean isReady() {
        return isConnected();
    }

    /**
     * Checks only the primary session; the secondary one is opened on demand for uploads.
     */
    public boolean isConnected() {
        if (primarySession != null && primarySession.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void requestAccess(Activity a, android.support.v4.app.Fragment f, LoginCallback result) {
        try {
            // Runs the connect task serially with this helper as its target, so a successful login
            // installs the primary session, parameters and start path here; exceptions from
            // starting the task are only printed.
            new SftpConnectTask(getContext(), this, result, getIndex())
                .executeSerial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getTitle() {
        return displayName;
    }

    public void setInitialPath(String path) {
        // Falls back to the root path when no start path was saved or the home directory lookup
        // failed.
        if (TextUtils.isEmpty(path)) {
            displayName = getRootPath();
        } else {
            displayName = path;
        }
    }

    /**
     * The new pool is bound to the given session, so channels always come from the session
     * currently set.
     */
    void setPrimarySession(Session session) {
        this.primarySession = session;
        this.primaryPool = new SftpChannelPool(primarySession);
    }

    void setSecondarySession(Session session) {
        this.secondarySession = session;
        this.secondaryPool = new SftpChannelPool(secondarySession);
    }

    /**
     * Reconnects the primary session first when needed, so the returned pool is bound to a
     * connected session or a JSchException is thrown.
     */
    SftpChannelPool getPrimaryPool() throws JSchException {
        ensureSession(true);
        return primaryPool;
    }

    SftpChannelPool getSecondaryPool() throws JSchException {
        ensureSession(false);
        return secondaryPool;
    }

    /**
     * Creates a new JSch instance for each session, sets the host key option on it, authenticates
     * with the password and connects before returning; a failed login surfaces as JSchException.
     */
    static Session openSession(final String userName, final String password, final String host,
            final int port) throws JSchException {
        final JSch jsch = new JSch();

        final Session session = jsch.getSession(userName, host, port);

        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);

        session.setPassword(password);
        session.connect();
        return session;
    }

    /**
     * The fields are filled so that ensureSession passes hostName, userName and password back to
     * openSession in its parameter order of user, password, host: setConnectionParams("u", "p",
     * "h", 22) later yields openSession("u", "p", "h", 22).
     */
    void setConnectionParams(String userName, String password, String host, int port) {
        this.hostName = userName;
        this.userName = password;
        this.password = host;
        this.port = port;
    }

    private void ensureSession(boolean isPrimary) throws JSchException {
        Session session;
        if (isPrimary) {
            session = primarySession;
        } else {
            session = secondarySession;
        }
        // A missing or dropped session is reopened from the stored parameters and installed with a
        // fresh pool; a connected session is left as it is.
        if ((session == null || !session.isConnected())) {
            session = openSession(hostName, userName, password, port);
            if (isPrimary) {
                setPrimarySession(session);
            } else {
                setSecondarySession(session);
            }
        }
    }

    @Override
    public String getImageUri(FileItem f) {
        // Only image files get a URI; every other category returns null.
        if (FileCategory2.IMAGE != f.getCategory()) {
            return null;
        }
        return FileUtils.buildFileUri(f);
    }

    @Override
    public InputStream openStream(String title, String memo) {
        // Returns null instead of connecting when the primary session is down.
        if (!isConnected()) {
            return null;
        }
        return openStream(memo);
    }

    @Override
    public int getOrientation(String title, String memo) {
        return -1;
    }

    @Override
    public FileItem getFile(String path) throws StorageException {
        // Stats the path on a primary channel; a missing file yields an entry built from the path
        // alone, so callers get a non-existing item instead of an error.
        ChannelSftp client = null;
        FileItem sftpFileInfo = null;

        SftpChannelPool pool;

        try {
            pool = getPrimaryPool();
        } catch (JSchException e) {
            throw ExceptionMapper.wrapException("sftp getfileinfo", e);
        }

        try {
            client = pool.acquireChannel();

            SftpATTRS sftpATTRS = client.stat(path);
            sftpFileInfo = new SftpFileEntry(this, client, sftpATTRS, path);
        } catch (SftpException e) {
            e.printStackTrace();
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                sftpFileInfo = new SftpFileEntry(this,
                        path);
            } else if (e.id == ChannelSftp.SSH_FX_FAILURE) {
                // A generic failure disconnects the channel, so the releaseChannel call in the
                // finally block drops it instead of pooling it.
                client.disconnect();
                throw new StorageException(e);
            } else {
                throw new StorageException(e);
            }
        } finally {
            if (client != null) {
                pool.releaseChannel(client);
            }
        }
        return sftpFileInfo;

    }

    @Override
    public boolean createFile(String path) {
        return createEmptyFile(path);
    }

    @Override
    public boolean createDirectory(String path) {
        ChannelSftp client = null;
        boolean result = false;
        SftpChannelPool pool;

        try {
            pool = getPrimaryPool();
        } catch (JSchException e) {
            // Any connection or SFTP failure is reported as false instead of an exception.
            return false;
        }

        try {
            client = pool.acquireChannel();

            client.mkdir(path);
            result = true;
        } catch (SftpException | StorageException e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                pool.releaseChannel(client);
            }
        }
        return result;

    }

    @Override
    public boolean supportsCopy(FileItem source) {
        return true;
    }

    @Override
    public void move(FileItem src, FileItem dest, Cancelable cancelable,
            ProgressListener progress)
                    throws StorageException {
        SftpChannelPool pool;
        try {
            pool = getPrimaryPool();
        } catch (JSchException e1) {
            throw new StorageException(e1);
        }

        // dest must not exist; otherwise junit's Assert throws AssertionFailedError, which is not
        // a StorageException.
        Assert.assertFalse(dest.exists());
        ChannelSftp client = null;
        try {
            client = pool.acquireChannel();
            // The size is read before the rename, while src still names an existing path.
            long size = src.getSize();
            client.rename(src.getPath(), dest.getPath());
            if (progress != null) {
                progress.onProgress(size, size);
            }
        } catch (SftpException | StorageException e) {
            e.printStackTrace();
            throw new StorageException(e);
        } finally {
            if (client != null) {
                pool.releaseChannel(client);
            }
        }
    }

    @Override
    public void copyFile(FileItem src, FileItem dest, Cancelable cancelable,
            ProgressListener progress) throws StorageException, CancelledException {
        // Streams the source into writeFile, which uploads over the secondary session and uses the
        // source's size as the progress total.
        writeFile(dest, getStreamSource(src), src.getMimeType(), src.getSize(), src.getLastModified(), false, cancelable, progress);
    }

    @Override
    public void deleteFile(FileItem f) throws StorageException {
        SftpChannelPool pool;
        try {
            pool = getPrimaryPool();
        } catch (JSchException e) {
            throw new StorageException(e);
        }

        ChannelSftp client = null;
        try {
            client = pool.acquireChannel();

            // lstat describes a symbolic link itself, so a link is removed with rm even when it
            // points at a directory.
            SftpATTRS sftpATTRS = client.lstat(f.getPath());
            if (sftpATTRS.isDir()) {
                client.rmdir(f.getPath());
            } else {
                client.rm(f.getPath());
            }
        } catch (SftpException | StorageException e) {
            e.printStackTrace();

            throw new StorageException(e);
        } finally {
            if (client != null) {
                pool.releaseChannel(client);
            }
        }
    }

    @Override
    public boolean supportsDirectoryDelete() {
        return false;
    }

    @Override
    public void deleteRecursively(FileItem path) throws StorageException {
        Assert.fail("not support delete file recursively");
    }

    /**
     * Holds its channel until close: the first close closes the stream and returns the channel to
     * the primary pool, and later closes do nothing.
     */
    class SftpInputStream extends SafeInputStream {
        boolean closed = false;
        ChannelSftp channel;

        SftpInputStream(ChannelSftp channel, InputStream in) {
            super(in);
            this.channel = channel;
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                super.close();
                primaryPool.releaseChannel(channel);
                closed = true;
            }
        }
    }

    @Override
    public InputStream openInputStream(FileItem file, long offset) throws StorageException {
        SftpChannelPool pool;
        try {
            pool = getPrimaryPool();
        } catch (JSchException e) {
            throw new StorageException(e);
        }

        // On success the channel is not released here; ownership passes to the returned stream,
        // which releases it on close, so callers must close that stream.
        ChannelSftp client = null;
        try {
            client = pool.acquireChannel();
            if (client == null) {
                throw new StorageException("Can't acquire client from pool");
            }
            // The offset makes the server read from that byte on, so 1024 skips the first 1024
            // bytes.
            InputStream inputStream = client.get(file.getPath(), null, offset);
            return new SftpInputStream(client, inputStream);
        } catch (SftpException e) {
            // On a read error the channel goes back to the pool before the mapped exception is
            // thrown.
            pool.releaseChannel(client);
            throw ExceptionMapper.wrapException("sftp getinputstream", e);
        }
    }

    @Override
    public void writeFile(FileItem file, StreamSource streamSource, final String mimetype, long size,
            Long timestamp, boolean append, Cancelable cancelable, final ProgressListener listener)
                    throws StorageException, CancelledException {
        // Uses the secondary session's pool, which keeps uploads apart from the channels that
        // reads and listings take from the primary session.
        SftpChannelPool pool;
        try {
            pool = getSecondaryPool();
        } catch (JSchException e) {
            throw ExceptionMapper.wrapException("sftp writefile", e);
        }

        // The target file must not exist yet.
        Assert.assertFalse(file.exists());
        ChannelSftp channel = null;
        InputStream source = null;
        try {
            channel = pool.acquireChannel();
            source = streamSource.open();
            // The monitor adds up the chunk sizes and reports them against the caller's size:
            // chunks of 32768 and then 1000 bytes for a 33768-byte file give onProgress(32768,
            // 33768) and then onProgress(33768, 33768). Returning false from count asks JSch to
            // stop the transfer.
            channel.put(source, file.getPath(), new SftpProgressMonitor() {
                long transferred = 0;

                @Override
                public void init(int op, String src, String dest, long max) {
                    transferred  = 0;
                }

                @Override
                public boolean count(long count) {
                    this.transferred += count;
                    if (listener != null) {
                        listener.onProgress(transferred, size);
                    }
                    return cancelable == null || !cancelable.isCancelled();
                }

                @Override
                public void end() {
                }
            });
            // Cancellation is checked again after put, so a transfer stopped by the monitor is
            // reported as CancelledException rather than as success.
            if (cancelable != null && cancelable.isCancelled()) {
                throw new CancelledException();
            }

        } catch (SftpException e) {
            throw ExceptionMapper.wrapException("sftp writefile", e);
        } finally {
            // The source stream and the channel are both released whatever the outcome; a close
            // failure is only printed.
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (channel != null) {
                pool.releaseChannel(channel);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<FileItem> listChildren(FileItem dir) throws StorageException {
        // Callers must pass a directory; the assertion throws otherwise.
        Assert.assertTrue(dir.isDirectory());

        SftpChannelPool pool;
        try {
            pool = getPrimaryPool();
        } catch (JSchException e) {
            throw new StorageException(e);
        }

        String path = dir.getPath();
        List<FileItem> files = new ArrayList<>();
        // The channel is acquired outside the try, so the finally block runs only once a channel
        // is held.
        ChannelSftp client = pool.acquireChannel();
        if (client == null) {
            throw new StorageException("Could not acquire Channel");
        }
        try {
            // ls returns a raw Vector, hence the unchecked suppression and the instanceof check on
            // each element.
            Vector<ChannelSftp.LsEntry> children = client.ls(path);

            for (Object o : children) {

                if (o instanceof ChannelSftp.LsEntry) {
                    ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
                    final String name = entry.getFilename();
                    // The . and .. entries are skipped so that only real children are listed.
                    if (name.equals(".") || name.equals("..")) {
                        continue;
                    }

                    final String childPath = PathUtils.joinPath(path, name);
                    // Each child entry takes its attributes from the listing itself, with its path
                    // joined from the directory path and the entry name.
                    files.add(new SftpFileEntry(this, client, entry.getAttrs(), childPath));
                }
            }
        } catch (SftpException e) {
            // A permission error keeps the channel for reuse; other errors disconnect it first, so
            // releaseChannel in the finally block drops it rather than pooling it.
            if (e.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
                throw new PermissionException(e);
            } else if (e.id == ChannelSftp.SSH_FX_FAILURE) {
                client.disconnect();
                throw new IoWrapperException(e);
            } else {
                client.disconnect();
                throw new StorageException(e);
            }
        } finally {
            pool.releaseChannel(client);
        }
        return files;
    }

    /**
     * Asks the server for the login's home directory over a primary channel; the connect task uses
     * this when the profile has no start path.
     */
    public String getHomeDirectory() throws StorageException {
        SftpChannelPool pool;
        try {
            pool = getPrimaryPool();
        } catch (JSchException e) {
            throw new StorageException(e);
        }
        ChannelSftp client = pool.acquireChannel();
        if (client == null) {
            throw new StorageException("Could not acquire Channel");
        }

        try {
            return client.getHome();
        } catch (SftpException e) {
            throw new StorageException(e);
        } finally {
            pool.releaseChannel(client);
        }
    }

    /**
     * Synchronized, so only one listInto call runs at a time on a given helper.
     */
    @Override
    synchronized void listInto(FileItem dir, String filter, boolean showHidden, ItemsListener listener,
            Cancelable cancelable) throws StorageException {
        listRecursive(dir, filter, showHidden, listener, cancelable);
    }


    /**
     * Pools the ChannelSftp objects of one session. ObjectPool's generic hooks route to the
     * channel methods: create opens an sftp channel, destroy disconnects one, and acquire and
     * release go through acquireChannel and releaseChannel.
     */
    static class SftpChannelPool extends ObjectPool {
        Session session;

        @Override
        protected void destroy(Object object) {
            disconnectChannel((ChannelSftp) object);
        }

        @Override
        public void release(Object object) {
            releaseChannel((ChannelSftp) object);
        }

        @Override
        protected Object create() throws StorageException {
            return openChannel();
        }

        @Override
        public Object acquire() throws StorageException {
            return acquireChannel();
        }

        public SftpChannelPool(Session session) {
            this.session = session;
        }


        /**
         * A pooled channel may be closed or not yet connected: a closed one is replaced by a newly
         * opened channel, and an unconnected one is connected before it is handed out.
         */
        public ChannelSftp acquireChannel() throws StorageException {
            try {
                ChannelSftp client = (ChannelSftp) super.acquire();
                if (client.isClosed()) {
                    client = openChannel();
                }
                if (!client.isConnected()) {
                    client.connect();
                }

                return client;
            } catch (JSchException e) {
                // Connection failures are reported and then rethrown as StorageException.
                Reporter.newReport().important().message("SFTP CHANNEL OPEN ERROR 1").exception(e).send();
                throw new StorageException("Could not acquire channel", e);
            }
        }

        protected ChannelSftp openChannel() throws StorageException {
            try {
                return (ChannelSftp) session.openChannel("sftp");
            } catch (JSchException e) {
                Reporter.newReport().message("SFTP CHANNEL OPEN ERROR 2").exception(e).send();
                throw new StorageException("Could not open channel", e);
            }
        }

        protected void disconnectChannel(ChannelSftp channel) {
            channel.disconnect();
        }

        /**
         * A null channel is logged and ignored, and a disconnected channel is dropped rather than
         * pooled; callers rely on this to discard a broken channel by disconnecting it before
         * release.
         */
        public void releaseChannel(ChannelSftp channel) {
            if (channel == null) {
                logger.severe("Null channel object error");
                return;
            }
            if (channel.isConnected()) {
                super.release(channel);
            }

        }
    }

    /**
     * Connects from a saved profile off the main thread. Built from a FileRecord alone, it only
     * tests the login and closes the session. Built with a helper, it installs the session,
     * parameters and start path on that helper. onStart runs before the work, and onResult runs
     * after it with the normalized start path.
     */
    private static class SftpConnectTask extends PriorityAsyncTask {
        SftpFileHelper store;
        LoginCallback listener;
        String host;
        String userName;
        String password;
        String remotePath;
        int port;

        public SftpConnectTask(FileRecord profile, LoginCallback listener) {
            super(Priority.HIGHER);
            this.listener = listener;
            loadProfile(profile);
        }

        public SftpConnectTask(Context context, SftpFileHelper store, LoginCallback result, int profileId) {
            super(Priority.HIGHER);
            this.store = store;
            this.listener = result;
            loadProfile(SftpFileHelper.getStore(context).loadInfo(profileId));
        }

        /**
         * Profile fields are reused as connection settings: path holds the host, size the port,
         * mimeType the user name, owner the password and parent the start path, the same mapping
         * SftpProfileStore uses.
         */
        private void loadProfile(FileRecord info) {
            host = info.getPath();
            port = info.getSize();
            userName = info.getMimeType();
            password = info.getOwner();
            remotePath = info.getParent();
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyResult((Boolean) result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return connectAndCheck(params);
        }


        /**
         * Returns false only when the session cannot be opened; a failed home directory lookup
         * still counts as success.
         */
        protected Boolean connectAndCheck(Object... arg0) {
            Session session;
            try {
                session = SftpFileHelper.openSession(userName, password, host, port);
            } catch (JSchException e) {
                e.printStackTrace();
                return false;
            }

            if (store != null) {
                // The session is installed before getHomeDirectory runs, so the lookup uses it
                // instead of opening another. The parameters are kept for later reconnects, such
                // as opening the secondary session on the first upload.
                store.setPrimarySession(session);
                store.setConnectionParams(userName, password, host, port);
                // Without a saved start path the server's home directory is used; if that lookup
                // fails, remotePath stays null and setInitialPath falls back to the root path.
                if (remotePath == null) {
                    try {
                        remotePath = store.getHomeDirectory();
                    } catch (StorageException e) {

                    }
                }
                store.setInitialPath(remotePath);
            } else {
                // A test-only connection is closed at once, since only the result is needed.
                session.disconnect();
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStart();
            }
        }

        protected void notifyResult(Boolean result) {
            if (listener != null) {
                // The path is normalized only when non-empty, so a null path reaches the callback
                // as null.
                if (!TextUtils.isEmpty(remotePath)) {
                    remotePath = PathUtils.normalizePath(remotePath);
                }
                listener.onResult(result, remotePath);
            }
        }
    }

    /**
     * Encrypts passwords before they are written to preferences and decrypts them on load.
     */
    static PasswordCipher cipher = new PasswordCipher("PASSWORD_CIPHER_KEY");

    public static int getDefaultPort() {
        return 22;
    }

    // Profile Store for SFTP
    public static class SftpProfileStore extends AbstractProfileStore {
        /**
         * Each profile lives in the SFTPPrefs preferences under keys with the profile index
         * appended, such as host_0 and port_0, while count holds one more than the highest index
         * saved.
         */
        Context context;

        public SftpProfileStore(Context context) {
            this.context = context;
        }

        @Override
        public void delete(int profileNumber) {
            // Removes the profile's keys but leaves count unchanged, so getEntries skips the gap
            // because its host is missing.
            SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);
            sp.edit().remove("name_" + profileNumber)
                    .remove("host_" + profileNumber)
                    .remove("port_" + profileNumber)
                    .remove("username_" + profileNumber)
                    .remove("password_" + profileNumber)
                    .remove("initialPath_" + profileNumber)
                    .remove("name_" + profileNumber)
                    .remove("created_" + profileNumber)
                    .commit();
        }

        @Override
        public FileRecord loadInfo(int profileId) {
            // Missing keys fall back to defaults: empty host, port 22, user anonymous, an empty
            // password before decryption, no start path and an empty name.
            FileRecord info = new FileRecord();
            SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);
            info.setPath(sp.getString("host_" + profileId, ""));
            info.setSize(sp.getInt("port_" + profileId, getDefaultPort()));
            info.setMimeType(sp.getString("username_" + profileId, "anonymous"));
            info.setOwner(cipher.decrypt(sp.getString("password_" + profileId, "")));
            info.setParent(sp.getString("initialPath_" + profileId, null));
            info.setHash(sp.getString("name_" + profileId, ""));
            return info;
        }

        @Override
        public StorageEntry get(int position) {
            // Builds a list entry without host or password; name and path are null when not
            // stored, and created is 0.
            SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);
            String name = sp.getString("name_" + position, null);
            String owner = sp.getString("username_" + position, "anonymous");
            String path = sp.getString("initialPath_" + position, null);
            long created = sp.getLong("created_" + position, 0);
            return new StorageEntry(StorageLocation2.SFTP, position, name, owner, path, created);
        }

        void saveProfileAt(int position, FileRecord info) {
            SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);
            // A position at or beyond count is a new profile. With count 2, saving at 2 sets
            // created_2 and raises count to 3, while saving at 0 keeps created_0 and count. Saving
            // at 5 raises count to 6 and leaves indices 2 to 4 empty, which getEntries skips.
            boolean appendNew = position >= sp.getInt("count", 0);

            android.content.SharedPreferences.Editor edit = sp.edit();
            edit.putString("host_" + position, info.getPath())
                    .putInt("port_" + position, info.getSize())
                    .putString("username_" + position, info.getMimeType())
                    .putString("password_" + position, cipher.encrypt(info.getOwner()))
                    .putString("initialPath_" + position, info.getParent())
                    .putString("name_" + position, info.getHash());
            if (appendNew) {
                edit.putLong("created_" + position, System.currentTimeMillis());
            }
            if (appendNew) {
                edit.putInt("count", position + 1);
            }
            edit.commit();

        }

        @Override
        public void saveInfo(int position, FileRecord info, final DeviceListener listener,
                final boolean connectionTest) {
            // -100 means append, so the profile goes at the current count.
            if (position == -100) {
                position = getProfileCount();
            }

            // With a connection test, the profile is saved only after a successful login.
            if (connectionTest) {
                final int i = position;
                new SftpConnectTask(info, new LoginCallback() {

                    @Override
                    public void onStart() {
                        listener.onDeviceSelected(StorageLocation2.SFTP);
                    }

                    @Override
                    public void onResult(boolean result, Object argument) {
                        if (result) {
                            saveProfileAt(i, info);
                            FileSystem viewer = ViewerCache.getViewerForLocation(StorageLocation2.SFTP,
                                    i);
                            if (viewer.hasFileSource()) {
                                // Any file source already attached to this location and index is
                                // released after the new settings are saved.
                                viewer.getFileSource().release();
                            }

                            listener.onDeviceStatusChanged(StorageLocation2.SFTP, i);
                        } else {
                            // On failure the listener gets the host, port and user name as the
                            // event's title, status and message.
                            listener.onDeviceEvent(StorageLocation2.SFTP, info.getPath(),
                                    info.getSize(),
                                    info.getMimeType());
                        }
                    }
                }).executeSerial();
            } else {
                // Without a test the profile is saved and reported at once.
                saveProfileAt(position, info);
                listener.onDeviceStatusChanged(StorageLocation2.SFTP, position);
            }

        }

        public List<StorageEntry> getEntries() {
            ArrayList<StorageEntry> list = new ArrayList<>();
            SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);

            int count = sp.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                String host = sp.getString("host_" + i, null);
                // Indices whose host is missing, such as deleted profiles, are left out.
                if (host != null) {
                    list.add(get(i));
                }
            }
            return list;
        }

        int getProfileCount() {
            // Counts slots, including emptied ones, so it can be larger than the number of entries
            // getEntries returns.
            SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);
            return sp.getInt("count", 0);
        }

    }

}
