package com.manager.smart.smb;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.manager.smart.StorageLocation2;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;
import com.smart.file.manager.commander.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The Dropbox client: the files of the account in the location's slot through the SDK's v2 API
 * (DbxClientV2 over the project's HttpRequestor), at the host the setting dropbox_host names. The
 * account's secret from the sign-in is the access token.
 */
public class DropboxClient extends FileSource {

    /**
     * Built lazily by getClient and dropped by refresh, so the next call builds a client from the
     * token and settings as they are then.
     */
    private DbxClientV2 client;

    /**
     * The saved Dropbox accounts.
     */
    public static CloudAccountStore getInstance(Context context) {
        return new CloudAccountStore(context, StorageLocation2.DROPBOX);
    }

    /**
     * Drops the API client after a reconnect; the next call makes a new one.
     */
    public void refresh() {
        client = null;
    }

    /**
     * Synchronized so concurrent callers share one client. A slot whose secret is null has no
     * signed-in account, so this throws PermissionException rather than building a client without
     * a token.
     */
    private synchronized DbxClientV2 getClient() throws StorageException {
        if (client == null) {
            String token = getInstance(getContext()).getAccount(getIndex()).getSecret();
            if (token == null) {
                throw new PermissionException("Not signed in to Dropbox", null);
            }
            // One host serves all four of the SDK's endpoints (api, content, web, notify).
            String host = CloudAccountStore.setting(getContext(), R.string.dropbox_host);
            // The package name is the client identifier the SDK sends with each request.
            DbxRequestConfig config = DbxRequestConfig.newBuilder(getContext().getPackageName())
                    .withHttpRequestor(createRequestor()).build();
            client = new DbxClientV2(config, token, new DbxHost(host, host, host, host));
        }
        return client;
    }

    /**
     * The SDK's pinned certificates, unless the setting dropbox_certificate names the one
     * certificate to trust instead.
     */
    private HttpRequestor createRequestor() throws StorageException {
        String certificate = CloudAccountStore.setting(getContext(), R.string.dropbox_certificate);
        // An empty setting keeps the SDK's default requestor and its pinned certificates.
        if (certificate.isEmpty()) {
            return HttpRequestor.DEFAULT;
        }
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty keystore; setCertificateEntry throws on one
            // that was never loaded.
            trusted.load(null, null);
            // The setting is a file path to one X.509 certificate; the stream is closed once the
            // certificate is read.
            try (InputStream in = new FileInputStream(certificate)) {
                trusted.setCertificateEntry("server",
                        java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            // These trust managers accept only server chains that end at that one certificate.
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            final SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            // Only the HTTPS socket factory is replaced; the rest of the request config is the
            // default.
            return new HttpRequestor(HttpRequestor.RequestConfig.DEFAULT) {
                @Override
                protected void configureHttps(HttpsURLConnection conn) {
                    conn.setSSLSocketFactory(ssl.getSocketFactory());
                }
            };
        } catch (IOException | java.security.GeneralSecurityException e) {
            // A missing file, an unparsable certificate and an unavailable algorithm all surface
            // as a StorageException.
            throw new StorageException("dropbox certificate", e);
        }
    }

    /** The API's name of a path: "" for the root. */
    private static String apiPath(String path) {
        // The v2 API names the root "" rather than "/"; other paths pass through unchanged.
        return "/".equals(path) ? "" : path;
    }

    /**
     * Returns rather than throws, so callers write "throw fail(...)". A cancellation raised inside
     * the upload stream arrives as the cause of the SDK or IO exception. It is rethrown as itself,
     * so a cancel is not reported as a storage error.
     */
    private static StorageException fail(String message, Exception e) throws CancelledException {
        if (e.getCause() instanceof CancelledException) {
            throw (CancelledException) e.getCause();
        }
        return ExceptionMapper.wrapException(message, e);
    }

    @Override
    void listInto(FileItem folder, String filter, boolean includeHidden, ItemsListener itemsListener, Cancelable cancelable)
            throws StorageException {
        listRecursive(folder, filter, includeHidden, itemsListener, cancelable);
    }

    @Override
    public FileItem getFile(String path) throws StorageException {
        // The root is not looked up; an entry holding only the path stands for it.
        if ("/".equals(path)) {
            return new DropboxEntry(this, path);
        }
        try {
            return new DropboxEntry(this, getClient().files().getMetadata(path));
        } catch (GetMetadataErrorException e) {
            // Not there (yet): an entry with the path only.
            return new DropboxEntry(this, path);
        } catch (DbxException e) {
            throw ExceptionMapper.wrapException("dropbox getfile", e);
        }
    }

    @Override
    public List<FileItem> listChildren(FileItem parent) throws StorageException {
        List<FileItem> list = new ArrayList<FileItem>();
        try {
            ListFolderResult result = getClient().files().listFolder(apiPath(parent.getPath()));
            // Listings come in pages. The cursor is followed until hasMore is false, and all pages
            // are collected before returning. An error on a later page throws, and the earlier
            // pages are dropped.
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    list.add(new DropboxEntry(this, metadata));
                }
                if (!result.getHasMore()) {
                    return list;
                }
                result = getClient().files().listFolderContinue(result.getCursor());
            }
        } catch (DbxException e) {
            throw ExceptionMapper.wrapException("dropbox list", e);
        }
    }

    @Override
    public boolean createDirectory(String path) {
        try {
            // Any failure, including a missing sign-in or an existing folder, yields false; the
            // stack trace is the only record of the cause.
            getClient().files().createFolderV2(path);
            return true;
        } catch (DbxException | StorageException e) {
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
            // The move runs on the server. The listener gets a single full-size report after the
            // call returns, and cancelable is not consulted.
            getClient().files().moveV2(source.getPath(), target.getPath());
        } catch (DbxException e) {
            throw ExceptionMapper.wrapException("dropbox move", e);
        }
        if (listener != null) {
            listener.onProgress(source.getSize(), source.getSize());
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException {
        try {
            // A server-side copy, reported the same way as move: once, in full, after it returns.
            getClient().files().copyV2(source.getPath(), target.getPath());
        } catch (DbxException e) {
            throw ExceptionMapper.wrapException("dropbox copy", e);
        }
        if (listener != null) {
            listener.onProgress(source.getSize(), source.getSize());
        }
    }

    @Override
    public void deleteFile(FileItem item) throws StorageException {
        try {
            getClient().files().deleteV2(item.getPath());
        } catch (DbxException e) {
            throw ExceptionMapper.wrapException("dropbox delete", e);
        }
    }

    @Override
    public boolean supportsDirectoryDelete() {
        // Dropbox deletes a folder with its contents in one call, so FileSystem need not delete
        // children first.
        return true;
    }

    @Override
    public void deleteRecursively(FileItem item) throws StorageException {
        deleteFile(item);
    }

    @Override
    public InputStream openInputStream(FileItem item, long offset) throws StorageException {
        try {
            // With a positive offset the download starts at that byte and runs to the end; offset
            // 0 takes the plain download.
            if (offset > 0) {
                return getClient().files().downloadBuilder(item.getPath()).range(offset).start().getInputStream();
            }
            return getClient().files().download(item.getPath()).getInputStream();
        } catch (DbxException e) {
            throw ExceptionMapper.wrapException("dropbox download", e);
        }
    }

    @Override
    public void writeFile(FileItem target, StreamSource source, String mimeType, long size, Long lastModified,
                          boolean sync, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        // Progress and cancellation come from this wrapper counting bytes from 0 up to size as the
        // SDK reads.
        InputStream in = new ProgressInputStream(source.open(), 0, size, cancelable, listener);
        try {
            // WriteMode.ADD never overwrites an existing file at the target path.
            getClient().files().uploadBuilder(target.getPath()).withMode(WriteMode.ADD).uploadAndFinish(in);
        } catch (DbxException | IOException e) {
            throw fail("dropbox upload", e);
        } finally {
            // The stream is closed whether the upload succeeded, failed or was cancelled.
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Ready once the slot holds a signed-in account.
     */
    @Override
    public boolean isReady() {
        // Reads the account store each time; a cached client does not count.
        return getInstance(getContext()).getAccount(getIndex()).getSecret() != null;
    }

    /**
     * A slot with no account first goes through the provider's sign-in.
     */
    @Override
    public void requestAccess(Activity activity, Fragment fragment, LoginCallback callback) {
        // onStart always comes first. onResult follows at once when the slot is signed in;
        // otherwise the store's sign-in activity reports through the callback.
        callback.onStart();
        if (isReady()) {
            callback.onResult(true, null);
        } else {
            activity.startActivity(getInstance(activity).signIn(activity, getIndex(), callback));
        }
    }

    @Override
    public void release() {
        // The last FileSystem user releasing drops the client; the next call builds it again.
        refresh();
    }
}
