/*
 * Exposes a WebDAV account as a FileSource by turning file operations into DAV requests on a
 * shared DavSession. A ConnectTask first probes the server with a plain HTTP read and a PROPFIND,
 * then stores the base URL, the root path prefix and the session here, which marks the source
 * online. After that, buildUrl turns app paths into encoded server URLs, and decodePath turns
 * returned hrefs back into app paths by stripping the root prefix. WebDavAccountStore keeps
 * account settings in indexed SharedPreferences keys, and its save path can test the connection
 * before storing.
 */
package com.manager.smart.smb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.FileRecord;
import com.manager.smart.cache.StorageEntry;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.DeviceListener;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.smb.ActivityCallbacks.LoginCallback;
import com.manager.smart.util.Cancelable;
import com.manager.smart.util.PriorityAsyncTask;
import com.sylalor.commons.reporter.Reporter;
import com.sylalor.dav.DavResource;
import com.sylalor.dav.DavSession;
import com.sylalor.dav.DavSessionFactory;
import com.sylalor.dav.exception.DavException;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import network.HttpReader;

public class WebDavFileSystem extends FileSource {
    static PasswordCipher cipher = new PasswordCipher("File Manager WebDAV Cipher");
    /**
     * Created lazily by getStore with the application context and shared by all instances.
     */
    static WebDavAccountStore store;

    boolean online;
    /**
     * Null until a successful ConnectTask calls setClient, so operations that use it depend on
     * requestAccess having succeeded.
     */
    DavSession client;
    FileItem rootFile;
    String basePath;
    /**
     * Normalized root path that decodePath strips from returned hrefs; null when the account has
     * no initial path.
     */
    String rootPath;
    protected PriorityAsyncTask task;

    public static int defaultPort() {
        return 443;
    }

    public static WebDavAccountStore getStore(Context context) {
        if (store == null) {
            store = new WebDavAccountStore(context.getApplicationContext());

        }

        return store;
    }

    @Override
    public FileItem getFile(String path) throws StorageException {

        // Only the root lookup is cached, in rootFile, so later root requests skip the server
        // call.
        boolean isRoot = path.equals("/");
        if (isRoot && rootFile != null) {
            return rootFile;
        }

        try {

            // Depth 0 asks only for the resource itself, so the first entry describes this path.
            List<DavResource> entries = listEntries(getClient(), path, 0);
            if (entries.size() == 0) {
                // An empty listing or a 404 both give a path-only WebDavFile, which reports
                // exists() false, so callers can test for absence without catching.
                return new WebDavFile(this, path);
            }

            DavResource entry = entries.get(0);
            WebDavFile file = new WebDavFile(this, entry);
            if (isRoot) {
                rootFile = file;
            }

            return file;

        } catch (DavException e) {

            final int e_status = e.getStatusCode();

            switch (e_status) {
                case 404: {
                    return new WebDavFile(this, path);
                }

            }

            throw ExceptionMapper.wrapException("webdav getfileinfo", e);
        }

    }

    protected List<DavResource> listEntries(DavSession client, String path, int depth) throws DavException {
        return client.list(buildUrl(path), depth, false);
    }

    @Override
    public boolean isReady() {
        return isOnline();
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public void release() {
    }

    @Override
    public void requestAccess(final Activity activity, final Fragment fm, final ActivityCallbacks.LoginCallback callback) {

        try {

            // A still-running connect attempt is cancelled so only the newest one goes on to set
            // the client.
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
            task = createConnectTask(activity, fm, this, getIndex(), callback);
            task.executeSerial(new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected PriorityAsyncTask createConnectTask(Activity activity, Fragment fm, WebDavFileSystem fileSystem, int index, final LoginCallback callback) {
        // The task is bound to this instance and the index from getIndex(), so it loads that
        // account's saved settings and sets the session here on success.
        return new ConnectTask(activity, this, getIndex(), callback);
    }

    @Override
    public void writeFile(FileItem target, StreamSource source, String mimeType, long size, Long lastModified, boolean sync, Cancelable cancelOn, ProgressListener progressListener) throws StorageException, CancelledException {
        // Uploads only create new resources; an existing target fails the assertion.
        Assert.assertFalse(target.exists());

        try {

            InputStream input = source.open();
            DavSession client = getClient();
            // Wrapping the stream from offset 0 up to size reports progress as bytes are read and
            // lets cancelOn stop the upload.
            ProgressInputStream is = new ProgressInputStream(input, 0, size, cancelOn, progressListener);
            client.put(buildUrl(target.getPath()), is, mimeType, true, size);

        } catch (DavException e) {

            // A cancellation raised inside the progress stream arrives wrapped in a DavException
            // and is unwrapped so callers see CancelledException, not a storage error.
            if (e.getCause() instanceof CancelledException) {
                throw (CancelledException) e.getCause();
            }

            throw ExceptionMapper.wrapException("webdav writefile", e);
        }

    }

    @Override
    public InputStream openInputStream(FileItem fileItem, long startAt) throws StorageException {
        String url = buildUrl(fileItem.getPath());
        return openStreamAt(url, startAt);
    }

    protected InputStream openStreamAt(String url, long startAt) throws StorageException {
        Map<String, String> hdrs = null;

        // A non-zero start sends an open-ended Range header, for example startAt 1024 gives
        // "bytes=1024-", to resume from that byte; 0 makes a plain GET.
        if (startAt != 0) {
            hdrs = new HashMap<String, String>();
            hdrs.put("Range", "bytes=" + Long.toString(startAt) + "-");
        }
        DavSession client = getClient();

        try {

            if (hdrs != null) {
                return client.getWithHeaders(url, hdrs);
            }
            return client.get(url);

        } catch (DavException e) {
            throw ExceptionMapper.wrapException("webdav getinputstream", e);
        }
    }

    @Override
    public void deleteFile(FileItem fileItem) throws StorageException {

        try {
            getClient().delete(buildUrl(fileItem.getPath()));
        } catch (DavException e) {
            e.printStackTrace();
            throw new StorageException(e);
        }

    }

    @Override
    public boolean isWritable(FileItem fileItem) {
        return true;
    }

    @Override
    public void deleteRecursively(FileItem fileItem) throws StorageException {
        // A single WebDAV DELETE on a collection also removes its members, so no walk over
        // children is made.
        deleteFile(fileItem);
    }

    @Override
    public void copyFile(FileItem fileItem, FileItem newFile, Cancelable cancelOn, ProgressListener progressListener) throws StorageException, CancelledException {
        Assert.assertFalse(newFile.exists());

        try {

            // The size is read before the server-side copy so progress can be reported as complete
            // in one step afterwards.
            long size = fileItem.getSize();

            // The copy runs on the server, so no file data passes through the device.
            getClient().copy(buildUrl(fileItem.getPath()), buildUrl(newFile.getPath()), false);

            if (progressListener != null) {
                progressListener.onProgress(size, size);
            }

        } catch (DavException e) {
            throw new StorageException(e);
        }

    }

    @Override
    void listInto(FileItem dir, String mimeType, boolean showHidden, ItemsListener result, Cancelable cancelOn) throws StorageException {
        listRecursive(dir, mimeType, showHidden, result, cancelOn);
    }

    @Override
    public boolean supportsCopy(FileItem fileItem) {
        return true;
    }

    @Override
    public void move(FileItem fileItem, FileItem newFile, Cancelable cancelOn, ProgressListener progressListener) throws StorageException {
        Assert.assertFalse(newFile.exists());

        try {

            // As with copy, progress is reported once with the full size after the server-side
            // MOVE returns.
            long size = fileItem.getSize();

            getClient().move(buildUrl(fileItem.getPath()), buildUrl(newFile.getPath()), false);

            if (progressListener != null) {
                progressListener.onProgress(size, size);
            }

        } catch (DavException e) {
            throw new StorageException(e);
        }

    }

    @Override
    public boolean createDirectory(String path) {

        try {
            // MKCOL creates one collection level; any DAV error is printed and reported as false,
            // not thrown.
            getClient().mkcol(buildUrl(path));
            return true;

        } catch (DavException e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public boolean createFile(String path) {
        return createEmptyFile(path);
    }

    @Override
    public List<FileItem> listChildren(FileItem dir) throws StorageException {
        Assert.assertTrue(dir.isDirectory());
        try {
            ArrayList<FileItem> list = new ArrayList<FileItem>();
            // Depth 1 returns the directory itself together with its direct children.
            List<DavResource> entries = listEntries(getClient(), dir.getPath(), 1);

            for (DavResource entry : entries) {

                String path = decodePath(entry.getHref());
                // The directory's own entry is dropped by comparing its decoded path with the
                // listed path.
                if (dir.getPath().equals(path)) {
                    continue;
                }
                try {

                    WebDavFile elem = new WebDavFile(this, entry);
                    list.add(elem);

                } catch (StorageException ignore) {

                }
            }

            return list;

        } catch (DavException e) {

            final int e_status = e.getStatusCode();
            switch (e_status) {
                // Status codes are mapped to typed errors: 404 gives an empty result, 401 to 403 a
                // permission error, and anything else a general StorageException.
                case 404: {
                    throw new EmptyResultException(e);
                }
                case 401:
                case 402:
                case 403:
                    throw new PermissionException(e);
            }

            throw new StorageException(e);
        }

    }

    @Override
    public int getOrientation(String q, String name) {
        return -1;
    }

    @Override
    public String getImageUri(FileItem fileItem) {
        if (FileCategory2.IMAGE != fileItem.getCategory()) {
            return null;
        }
        return FileUtils.buildFileUri(fileItem);
    }

    @Override
    public InputStream openStream(String path, String thumbnail) {
        // Returns null while offline and never opens a connection.
        if (!isOnline()) {
            return null;
        }
        return openStream(thumbnail);
    }

    private int findPathStart(String url) {
        // Skips past "://" and finds the first slash after the authority, which is where the path
        // part starts.
        int protoEnd = url.indexOf("://") + 3;
        int basePathStart = url.indexOf("/", protoEnd);
        return basePathStart;
    }

    protected String buildUrl(String path) {

        // Expects path to begin with "/", so a slash always follows the authority and
        // findPathStart finds it.
        String url = basePath + path;

        int basePathStart = findPathStart(url);
        String prefix = url.substring(0, basePathStart);
        String basePath = url.substring(basePathStart);

        // rebuild the URL so that the path part gets encoded
        Uri uri = Uri.parse(prefix);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        builder.encodedAuthority(uri.getEncodedAuthority());
        builder.path(basePath);
        uri = builder.build();

        return uri.toString();

    }

    protected String decodePath(String url) throws StorageException {

        String path;
        try {
            // java.net.URI is tried first; hrefs it rejects, such as those with unencoded spaces,
            // fall back to the more lenient android Uri parser.
            URI uri = new URI(url);
            path = uri.getPath();
        } catch (URISyntaxException e) {
            Uri uri = Uri.parse(url);
            path = uri.getPath();
        }

        // remove path prefix
        if (!TextUtils.isEmpty(rootPath)) {

            // With rootPath "/dav", an href of "/dav/docs" becomes "/docs"; an href outside the
            // root is reported and rejected, not guessed at.
            if (!path.startsWith(rootPath)) {
                Reporter.newReport()
                        .newEvent()
                        .title("WEBDAV PATH ERROR")
                        .send((Object) ("url:"+url+",prefix:"+rootPath+",rawPath:"+path));
                throw new StorageException("Unknown URL");
            }

            path = path.substring(rootPath.length());
        }

        return PathUtils.normalizePath(path);
    }

    protected DavSession getClient() {
        return client;
    }

    void setClient(DavSession client) {
        // Storing a session is what marks the source online, so isReady turns true only after a
        // successful connect.
        setOnline(true);
        this.client = client;
    }

    void setOnline(boolean isOnline) {
        this.online = isOnline;
    }

    void setBasePath(String url, String rootPath) {
        this.basePath = url;
        this.rootPath = rootPath;
    }

    public static class WebDavAccountStore extends AbstractProfileStore {

        Context context;
        ConnectTask connectTask;

        public WebDavAccountStore(Context context) {
            this.context = context;
        }

        /**
         * Slot indices run from 0 to count minus 1, and delete removes a slot's keys without
         * lowering count. Slots with no saved host are therefore skipped, which keeps the indices
         * of later accounts stable.
         */
        public List<StorageEntry> getEntries() {
            List<StorageEntry> result = new ArrayList<StorageEntry>();
            SharedPreferences pref = context.getSharedPreferences("WebDAVPrefs", 0);
            int count = pref.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                String host = pref.getString("host_" + i, null);
                if (host == null) {
                    continue;
                }

                result.add(get(i));
            }

            return result;
        }

        @Override
        public StorageEntry get(int index) {
            SharedPreferences pref = context.getSharedPreferences("WebDAVPrefs", 0);
            String name = pref.getString("name_" + index, null);
            // The saved username, defaulting to "anonymous", is passed into the entry's fourth
            // field.
            String host = pref.getString("username_" + index, "anonymous");
            long created = pref.getLong("created_" + index, 0);

            return new StorageEntry(StorageLocation2.WEBDAV, index, name, host, null, created);
        }

        @Override
        public void delete(int index) {
            SharedPreferences pref = context.getSharedPreferences("WebDAVPrefs", 0);
            pref.edit()
                    .remove("name_" + index)
                    .remove("host_" + index)
                    .remove("port_" + index)
                    .remove("username_" + index)
                    .remove("password_" + index)
                    .remove("initialPath_" + index)
                    .remove("encryption_" + index)
                    .remove("ignorecert_" + index)
                    .remove("created_" + index)
                    .commit();
        }

        @Override
        public FileRecord loadInfo(int index) {
            // FileRecord's generic fields carry the account settings. Path holds the host, size
            // the port, mime type the username, owner the decrypted password, parent the initial
            // path, writable the SSL flag, directory the ignore-certificate flag, and hash the
            // display name. saveConfig and ConnectTask.loadConfig use the same mapping.
            FileRecord record = new FileRecord();

            SharedPreferences pref = context.getSharedPreferences("WebDAVPrefs", 0);
            record.setPath(pref.getString("host_" + index, ""));
            record.setSize(pref.getInt("port_" + index, 443));
            record.setMimeType(pref.getString("username_" + index, "anonymous"));
            record.setOwner(cipher.decrypt(pref.getString("password_" + index, "")));
            record.setParent(pref.getString("initialPath_" + index, null));
            // Encryption is stored as an int, with 1 or a missing key meaning SSL on, which
            // becomes the writable flag.
            int encryption = pref.getInt("encryption_" + index, 1);
            if (encryption == 1)
                record.setWritable(true);
            else
                record.setWritable(false);
            boolean ignorecert = pref.getBoolean("ignorecert_" + index, false);
            record.setDirectory(ignorecert);
            String name = pref.getString("name_" + index, "");
            record.setHash(name);

            return record;
        }

        void saveConfig(int index, FileRecord record) {
            SharedPreferences pref = context.getSharedPreferences("WebDAVPrefs", 0);
            // An index at or past the stored count is a new slot, which gets a creation time and
            // raises count to index plus 1.
            boolean isNew = (index >= pref.getInt("count", 0));
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("host_" + index, record.getPath())
                    .putInt("port_" + index, record.getSize())
                    .putString("username_" + index, record.getMimeType())
                    .putString("password_" + index, cipher.encrypt(record.getOwner()))
                    .putString("name_" + index, record.getHash())
                    .putString("initialPath_" + index, record.getParent())
                    .putInt("encryption_" + index, record.isWritable() == true ? 1 : 0)
                    .putBoolean("ignorecert_" + index, record.isDirectory());
            if (isNew) {
                editor.putLong("created_" + index, System.currentTimeMillis());
            }

            if (isNew) {
                editor.putInt("count", index + 1);
            }

            editor.commit();
        }

        int getCount() {
            return context.getSharedPreferences("WebDAVPrefs", 0).getInt("count", 0);
        }

        int resolveIndex(int index) {
            // The value -100 resolves to the current count, which is the next unused slot, so
            // saving appends a new account.
            if (index == -100) {
                return getCount();
            }

            return index;
        }

        @Override
        public void saveInfo(final int index2, final FileRecord record, final DeviceListener listener, boolean checkExists) {
            final int index = resolveIndex(index2);

            boolean verify = checkExists;
            if (verify) {
                // When checkExists is set, settings are saved only after a test connection with
                // the unsaved record succeeds.
                connectTask = new ConnectTask(context, record, new ActivityCallbacks.LoginCallback() {
                    @Override
                    public void onStart() {
                        listener.onDeviceSelected(StorageLocation2.WEBDAV);
                    }

                    @Override
                    public void onResult(boolean success, Object error) {
                        if (success) {
                            saveConfig(index, record);
                            // An already-open file source for this slot is marked offline, so
                            // isReady returns false until it connects again.
                            FileSystem fs = ViewerCache.getViewerForLocation(StorageLocation2.WEBDAV, index);
                            if (fs.hasFileSource()) {
                                ((WebDavFileSystem) fs.getFileSource()).setOnline(false);
                            }
                            listener.onDeviceStatusChanged(StorageLocation2.WEBDAV, index);
                        } else {
                            // On failure nothing is saved; the listener gets the host, port and
                            // username that failed.
                            listener.onDeviceEvent(StorageLocation2.WEBDAV, record.getPath(), record.getSize(), record.getMimeType());
                        }
                    }
                });
                connectTask.executeSerial(new Object[0]);
            } else {
                saveConfig(index, record);
                listener.onDeviceStatusChanged(StorageLocation2.WEBDAV, index);
            }
        }

    }

    static class ConnectTask extends PriorityAsyncTask {
        WebDavFileSystem fileSystem;
        LoginCallback listener;

        boolean useSsl;
        boolean ignoreCert;
        String host;
        int port;
        String username;
        String password;
        String path;
        Context context;

        @Override
        protected Object doInBackground(Object[] params) {
            // Returns only true or false, which onPostExecute hands to the listener with a null
            // error.
            Boolean result = testConnection(params);

            if (!result) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyResult((Boolean) result);
        }

        public ConnectTask(Context context, WebDavFileSystem fs, int index, LoginCallback callback) {
            super(Priority.HIGHER);
            this.fileSystem = fs;
            this.listener = callback;
            WebDavAccountStore store = WebDavFileSystem.getStore(context);
            loadConfig(store.loadInfo(index));
            this.context = context;
        }

        /**
         * Built from an unsaved record with no file system attached, this task only tests the
         * settings and sets no session.
         */
        public ConnectTask(Context context, FileRecord record, LoginCallback listener) {
            super(Priority.HIGHER);
            this.listener = listener;
            loadConfig(record);
            this.context = context;
        }

        private void loadConfig(FileRecord record) {
            host = record.getPath();
            port = record.getSize();
            username = record.getMimeType();
            password = record.getOwner();
            path = record.getParent();
            useSsl = record.isWritable();
            ignoreCert = record.isDirectory();
        }

        protected Boolean testConnection(Object... params) {
            // Init DAV Session
            DavSession c = DavSessionFactory.create(username, password, ignoreCert);
            // Credentials are sent with the first request without waiting for an authentication
            // challenge.
            c.setPreemptiveAuth(true);

            String url = null;
            if (useSsl) {
                url = "https://" + host + ":" + port;
            } else {
                url = "http://" + host + ":" + port;
            }

            // Test connection with DAV Session
            String pathPrefix = null;
            boolean result = false;
            // An initial path is normalized and appended to the base URL; it also becomes the
            // rootPath prefix that decodePath strips.
            if (!TextUtils.isEmpty(path)) {
                pathPrefix = PathUtils.normalizePath(path);
                url = url + pathPrefix;
            }
            String testUrl = url + "/";

            try {

                // A plain HTTP read of the URL with a trailing slash must return content before
                // the PROPFIND at depth 0 is tried.
                String readerFrom = HttpReader.read(testUrl);
                if (null == readerFrom) {
                    result = false;
                } else {
                    c.propfind(testUrl, 0);
                    result = true;
                }

            } catch (DavException e) {
                e.printStackTrace();
                return false;

            }

            // The base URL and session are handed over only on success and only when a file system
            // is attached, so a failed test leaves the previous session in place.
            if (result && fileSystem != null) {
                fileSystem.setBasePath(url, pathPrefix);
                fileSystem.setClient(c);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onStart();
            }
        }

        protected void notifyResult(Boolean result) {
            if (listener != null) {
                listener.onResult(result, null);
            }
        }

    }
}
