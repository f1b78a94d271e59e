package com.manager.smart.smb;

import com.manager.smart.digest.MD4Digest;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.StorageException;
import com.sylalor.commons.reporter.Reporter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Wraps one SMB2 client and one cached session per instance. The cached client and session fields
 * are never synchronized, so concurrent calls on one instance can race when the session is
 * reopened.
 */
public class Smb2Client {

    /**
     * Guards against adding the MD4 provider twice. It is not synchronized, but the static
     * initializer is its only caller shown here.
     */
    static boolean providerRegistered;

    private static final Logger logger = Logger.getLogger("FileManager.Smb2Client");

    static {
        // registers an MD4 message digest provider
        registerProvider();
    }

    /**
     * Adds the MD4 provider at the lowest priority with Security.addProvider, so any MD4 digest a
     * platform provider already supplies still wins.
     */
    static void registerProvider() {
        if (!providerRegistered) {
            Security.addProvider(new MD4Provider());
            providerRegistered = true;
        }
    }

    com.c.k.b_2 client;
    com.c.k.g.c_2 session;

    /**
     * Builds a client with fixed timeouts between 3 and 35 seconds. Every instance gets the same
     * settings.
     */
    public static com.c.k.b_2 createClient() {
        com.c.k.c_2.a_2 config = com.c.k.c_2.b();
        config.c(true);
        config.f(35000L, TimeUnit.MILLISECONDS);
        config.d(10000L, TimeUnit.MILLISECONDS);
        config.a(15000L, TimeUnit.MILLISECONDS);
        config.b(15000L, TimeUnit.MILLISECONDS);
        config.c(3000L, TimeUnit.MILLISECONDS);

        return new com.c.k.b_2(config.a());
    }

    /**
     * A port of zero or less means the library's default port. A NullPointerException thrown
     * inside the library is turned into an IOException, so callers only have to handle checked I/O
     * failures.
     */
    public static com.c.k.c.a_2 connectShare(com.c.k.b_2 client, String host, int port)
            throws com.c.k.b.c_2, IOException {
        try {
        if (port > 0) {
            return client.a(host, port);
        } else {
            return client.a(host);
        }
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new IOException("SMB connect", e);
        }
    }

    /**
     * A null password becomes an empty char array. The library therefore always receives a
     * non-null password.
     */
    public static com.c.k.a.b_2 createCredentials(String domain, String username, String password) {
        return new com.c.k.a.b_2(username, password != null ? password.toCharArray() : new char[0], domain);
    }

    /**
     * Opens a fresh connection and authenticates on it. The caller owns the returned session.
     */
    public static com.c.k.g.c_2 openSession(com.c.k.b_2 client, String host, int port,
                                            com.c.k.a.b_2 credentials)
            throws com.c.k.b.c_2, IOException {
        com.c.k.c.a_2 connection = connectShare(client, host, port);
        com.c.k.g.c_2 session = connection.a(credentials);
        return session;
    }

    SmbFileSystem configSource;

    public Smb2Client(SmbFileSystem configSource) {
        this.configSource = configSource;
    }

    /**
     * Returns false without any network traffic when the client reports no connection to this host
     * and port. Otherwise it sends an echo with a 3000 ms wait, so a dead connection shows up
     * before the cached session is reused.
     */
    private boolean checkConnection(SmbConfig config) {
        if (client.b(config.host, config.port)) {
            com.c.k.c.a_2 connection = null;
            try {
                connection = connectShare(client, config.host, config.port);
                // send an echo request and wait for the reply to verify the connection
                com.c.f.a.f_2 r = com.c.h.a.b.d_2.a(
                        connection.a(new com.c.f.a.f_2(connection.c().a())),
                        3000L, TimeUnit.MILLISECONDS, com.c.h.b.e_2.a);
                return true;
            } catch (IOException | com.c.k.b.c_2 e) {
                // Exception suppress
            }
            // Only reached after the echo failed. The connection is force-closed so the next
            // connect does not reuse it, and errors from the close are ignored.
            if (connection != null) {
                try {
                    connection.a(true);
                } catch (Exception e) {
                }
            }
            logger.severe("SMB2 connection check failed");
            return false;
        }
        return false;
    }

    /**
     * The config is read again on every call, so host or credential changes take effect the next
     * time a session is opened.
     */
    private com.c.k.g.c_2 getSession() throws com.c.k.b.c_2, IOException {
        SmbConfig config = configSource.getSession();
        if (client == null) {
            client = createClient();
        }

        // A failed connection check drops the cached session without closing it, so the next step
        // always opens a new one.
        if (!checkConnection(config)) {
            session = null;
        }

        // Reopens when there is no session or when either state flag on the session is set. The
        // old session is closed only when c() is false.
        if (session == null || session.d() || session.c()) {
            if (session != null && !session.c()) {
                try {
                    session.close();
                } catch (IOException | com.c.k.b.c_2 ignore) {
                }
            }
            session = openSession(client, config.host, config.port, config.credentials);
        }
        return session;
    }

    /**
     * Maps SMB status codes: not-found variants become EmptyResultException, denied and logon
     * failures become PermissionException, and everything else becomes a generic StorageException.
     */
    private StorageException translateException(com.c.f.p e) {
        if (isNotFound(e.a())) {
            return new EmptyResultException(e);
        } else if (isAccessDenied(e.a())) {
            return new PermissionException(e);
        }
        return new StorageException(e);
    }

    /**
     * Turns the library's runtime exception into an IOException so callers of InputStream see only
     * the declared exception type.
     */
    static class SmbInputStream extends SafeInputStream {
        SmbInputStream(com.c.k.g.c_2 session, com.c.k.h.d_2 fileHandle) {
            super(fileHandle.c());
            this.fileHandle = fileHandle;
            this.session = session;
        }

        com.c.k.h.d_2 fileHandle;
        com.c.k.g.c_2 session;

        @Override
        public int read() throws IOException {
            try {
                return super.read();
            } catch (com.c.k.b.c_2 e) {
                throw new IOException(e);
            }
        }

        @Override
        public int read(byte[] b) throws IOException {
            try {
                return super.read(b);
            } catch (com.c.k.b.c_2 e) {
                throw new IOException(e);
            }
        }

        @Override
        public int read(byte[] b, int off, int len)
                throws IOException {
            try {
                return super.read(b, off, len);
            } catch (com.c.k.b.c_2 e) {
                throw new IOException(e);
            }
        }

        /**
         * Closes the stream before the file handle. If the stream close throws, the handle is not
         * closed.
         */
        @Override
        public void close() throws IOException {
            try {
                super.close();
                fileHandle.close();
            } catch (com.c.k.b.c_2 e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * A root path or a share-only path has no file part and is reported as invalid.
     */
    public InputStream openInputStream(FileItem file, long seekPosition) throws StorageException {

        try {
            com.c.k.g.c_2 session = getSession();
            SmbPath path = SmbPath.parseFile(file);
            if (path.path == null) {
                Reporter.newReport().markSevere().message("Invalid SMB File Path").withStackTrace().extra((Object) file.getPath()).submit();
                throw new StorageException("Invalid File Path!!");
            }
            com.c.k.h.c_2 shareFileSystem = (com.c.k.h.c_2) session.a(path.share);

            // Opens for read only and allows other readers, so other clients can still read the
            // file while it is open here.
            EnumSet<com.c.b.a_2> access = EnumSet.of(com.c.b.a_2.GENERIC_READ);
            EnumSet<com.c.f.n> share = EnumSet.of(com.c.f.n.FILE_SHARE_READ);
            com.c.k.h.d_2 fh =
                    shareFileSystem.c(path.path,
                            access,
                            null,
                            share,
            	            com.c.f.a_2.FILE_OPEN,
                            EnumSet.of(com.c.f.b_2.FILE_SEQUENTIAL_ONLY));
        	InputStream in = new SmbInputStream(session, fh);
        	// Skips the requested bytes before returning the stream. The value skip returns is not
        	// checked, so fewer bytes may have been skipped than asked for.
        	if (seekPosition != 0) {
        		in.skip(seekPosition);
        	}
            return in;
        } catch (com.c.f.p e) {
            e.printStackTrace();
            throw translateException(e);
        } catch (IOException | com.c.k.b.c_2 e) {
            e.printStackTrace();
            throw new StorageException(e);
        }
    }


    /**
     * Same exception translation as SmbInputStream. On close, a failure of the stream close is
     * also reported before it is rethrown.
     */
    static class SmbOutputStream extends DelegatingOutputStream {

        com.c.k.g.c_2 session;
        com.c.k.h.d_2 fileHandle;

        SmbOutputStream(com.c.k.g.c_2 session, com.c.k.h.d_2 fileHandle) {
            super(fileHandle.b());
            this.session = session;
            this.fileHandle = fileHandle;
        }

        @Override
        public void flush() throws IOException {
            try {
                super.flush();
            } catch (com.c.k.b.c_2 e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(byte[] b) throws IOException {
            try {
                super.write(b);
            } catch (com.c.k.b.c_2 e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {

            try {
                super.write(b, off, len);
            } catch (com.c.k.b.c_2 e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(int b) throws IOException {

            try {
                super.write(b);
            } catch (com.c.k.b.c_2 e) {
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } catch (com.c.k.b.c_2 e) {
                Reporter.newReport().message("SMB FILE OUTPUT STREAM CLOSE RUNTIME EXCEPTION").exception(e).submit();
                throw new IOException(e);
            }
            // Runs only if the stream close succeeded.
            try {
                fileHandle.close();
            } catch (com.c.k.b.c_2 e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Opens with FILE_CREATE, which fails if the file already exists, so this never overwrites a
     * file.
     */
    public OutputStream openOutputStream(FileItem file)
            throws StorageException {

        try {
        	com.c.k.g.c_2 session = getSession();
            SmbPath path = SmbPath.parseFile(file);
            if (path.path == null) {
                // cannot write in top-level directory.
                throw new StorageException("SMB Share cannot be target");
            }
            com.c.k.h.c_2 shareFileSystem = (com.c.k.h.c_2) session.a(path.share);
            com.c.k.h.d_2 fh =
                    shareFileSystem.c(path.path,
                            EnumSet.of(com.c.b.a_2.GENERIC_WRITE),
                            null,
                            com.c.f.n.d,
            	            com.c.f.a_2.FILE_CREATE,
            	            EnumSet.of(com.c.f.b_2.FILE_SEQUENTIAL_ONLY));
        	SmbOutputStream out = new SmbOutputStream(session, fh);

            return out;
        } catch (com.c.f.p e) {
            e.printStackTrace();
            throw translateException(e);
        } catch (IOException | com.c.k.b.c_2 e) {
            e.printStackTrace();
            throw ExceptionMapper.wrapException("smb2 getoutputstream", e);
        }
    }

    /** rename only works in same share */
    public void moveFile(FileItem source, FileItem target) throws StorageException {

        try {
        	com.c.k.g.c_2 session = getSession();
            SmbPath path = SmbPath.parseFile(source);
            if (path.path == null) {
                // cannot write in top-level directory.
                throw new StorageException("SMB Share cannot be moved");
            }
            com.c.k.h.c_2 shareFileSystem = (com.c.k.h.c_2) session.a(path.share);
            // The source is opened with write access so it can be renamed. The handle is closed in
            // the finally block even when the target checks fail.
            com.c.k.h.b_2 sourceFile =
                    shareFileSystem.a(path.path,
                            EnumSet.of(com.c.b.a_2.GENERIC_WRITE),
                            null,
                            EnumSet.of(com.c.f.n.FILE_SHARE_WRITE),
            	            com.c.f.a_2.FILE_OPEN,
                            null);
            try {

                SmbPath targetPath = SmbPath.parseFile(target);
                if (targetPath.path == null) {
                    // cannot write in top-level directory.
                    throw new StorageException("SMB Share cannot be target");
                }
                // A rename stays inside one share. Moving across shares is rejected before any
                // change is made.
                if (!path.share.equals(targetPath.share)) {
                    throw new StorageException("SMB cannot move to different share!");
                }
                // The false argument is passed through to the library's rename call unchanged.
                sourceFile.a(targetPath.path, false);
            } finally {
                sourceFile.close();
            }
        } catch (com.c.f.p e) {
            throw translateException(e);
        } catch (IOException | com.c.k.b.c_2 e) {
            throw new StorageException(e);
        }
    }

    public void deleteFile(FileItem file) throws StorageException {

        try {
        	com.c.k.g.c_2 session = getSession();
            SmbPath path = SmbPath.parseFile(file);
            if (path.path == null) {
                // cannot write in top-level directory.
                throw new StorageException("SMB Share cannot be deleted");
            }
            com.c.k.h.c_2 shareFileSystem = (com.c.k.h.c_2) session.a(path.share);
            // Directories are removed with the false argument, while plain files use a file
            // delete.
            if (file.isDirectory()) {
                shareFileSystem.a(path.path, false);
            } else {
                shareFileSystem.d(path.path);
            }
        } catch (com.c.f.p e) {
            throw translateException(e);
        } catch (IOException | com.c.k.b.c_2 e) {
            throw new StorageException(e);
        }
    }

    /**
     * Creates an empty file and reports success as a boolean. It returns false if the file already
     * exists or on any I/O failure.
     */
    public boolean createFile(String path) {

        try {
        	com.c.k.g.c_2 session = getSession();
            SmbPath p = SmbPath.parse(path);
            if (p.path == null) {
                // cannot write in top-level directory.
                return false;
            }
            com.c.k.h.c_2 shareFileSystem = (com.c.k.h.c_2) session.a(p.share);
            com.c.k.h.d_2 fh =
                    shareFileSystem.c(p.path,
                            EnumSet.of(com.c.b.a_2.GENERIC_WRITE),
                            null,
                            com.c.f.n.d,
            	            com.c.f.a_2.FILE_CREATE,
            	            EnumSet.of(com.c.f.b_2.FILE_SEQUENTIAL_ONLY));
            fh.close();
            return true;
        } catch (IOException | com.c.k.b.c_2 e) {
        }
        return false;
    }

    /**
     * Returns false for the root or a share-only path and for any I/O failure, instead of
     * throwing.
     */
    public boolean deletePath(String path) {
        try {
            com.c.k.g.c_2 session = getSession();
            SmbPath p = SmbPath.parse(path);
            if (p.path == null) {
                // cannot delete top-level directory.
                return false;
            }
            com.c.k.h.c_2 shareFileSystem = (com.c.k.h.c_2) session.a(p.share);
            shareFileSystem.b(p.path);
            return true;
        } catch (IOException | com.c.k.b.c_2 e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String toWindowsPath(String path) {

        return path.replace('/', '\\');
    }

    private static class SmbPath {
        String share;
        String path;

        static SmbPath parseFile(FileItem file)  {
            String path = file.getPath();
            return parse(path);
        }
        /**
         * Expects paths of the form "/share/dir/file". For example, "/docs/a/b.txt" gives share
         * "docs" and path "a\b.txt", "/docs" gives share "docs" with a null path, and "/" gives
         * both null.
         */
        static SmbPath parse(String path) {
            if ("/".equals(path)) {
                return new SmbPath(null, null);
            }
            int pos = path.indexOf("/", 1);
            if (pos < 0) {
                String share = path.substring(1);
                return new SmbPath(share, null);
            }
            String share = path.substring(1, pos);
            String filePath = path.substring(pos+1);
            return new SmbPath(share, toWindowsPath(filePath));
        }


        SmbPath(String share,String path) {
            this.share = share;
            this.path = path;
        }
    }
    
    private boolean isAccessDenied(com.c.c.a_2 code) {
        if (code == com.c.c.a_2.STATUS_ACCESS_DENIED ||
                code == com.c.c.a_2.STATUS_LOGON_FAILURE) {
        	return true;
        } 
        return false;
    }

    private boolean isNotFound(com.c.c.a_2 code) {
        if (code == com.c.c.a_2.STATUS_NO_SUCH_FILE ||
                code == com.c.c.a_2.STATUS_OBJECT_NAME_INVALID ||
                code == com.c.c.a_2.STATUS_OBJECT_NAME_NOT_FOUND ||
                code == com.c.c.a_2.STATUS_OBJECT_PATH_NOT_FOUND) {
        	return true;
        }
        return false;
    }
    
    public SmbEntry getFileInfo(String filePath) throws StorageException {
        try {
        	// The root is answered locally as a folder without opening a session.
        	if ("/".equals(filePath)) {
        		return SmbEntry.forFolder(configSource, filePath);
        	}
            com.c.k.g.c_2 session = getSession();
            SmbPath path = SmbPath.parse(filePath);
            com.c.k.h.c_2 shareFileSystem = (com.c.k.h.c_2) session.a(path.share);

            com.c.d.a.c_2 info = shareFileSystem.c(path.path);
            
    		SmbEntry entry =  new SmbEntry(configSource, filePath, info);

            return entry;
        } catch (com.c.f.p e) {
        	e.printStackTrace();
        	
        	// A missing file is not an error here. It yields a file entry built only from
        	// configSource and the path.
        	if (isNotFound(e.a())) {
        		return SmbEntry.forFile(configSource, filePath);
        	} else { 
                throw translateException(e);
        	}
        } catch (IOException | com.c.k.b.c_2 e) {
            e.printStackTrace();
            throw ExceptionMapper.wrapException("smb2 getfileinfo", e);
        }
    }
    
    public List<FileItem>	listFiles(FileItem dir) throws StorageException {
        try {
            com.c.k.g.c_2 session = getSession();
            List<FileItem> files = new ArrayList<>();
            String path = dir.getPath();
            // At the root, shares are listed over the server service RPC. Only entries of type 0
            // are kept and each becomes a folder.
            if ("/".equals(path)) {
                com.f.a.a.g.a_2 srvsvc = com.f.a.a.g.c_2.SRVSVC.a(session);

                com.f.a.a.d.a_2 srvsvcShare = new com.f.a.a.d.a_2(srvsvc);
                for (com.f.a.a.d.a.c_2 info : srvsvcShare.a()) {
                    if (info.b() == 0) { // DISKTREE
                        files.add(SmbEntry.forFolder(configSource, "/" + info.a()));
                    }
               }
            } else {
	            SmbPath dirPath = SmbPath.parseFile(dir);
	            com.c.k.h.c_2 shareFileSystem = (com.c.k.h.c_2) session.a(dirPath.share);
	            List<com.c.d.a.m> lst = shareFileSystem.a(dirPath.path);
	            for (com.c.d.a.m info : lst) {
	                // The "." and ".." entries the server returns are skipped so they never appear
	                // as children.
	                if (".".equals(info.b())) {
	                    continue;
	                }
	                if ("..".equals(info.b())) {
	                    continue;
	                }
	                String basePath = path;
	                basePath = PathUtils.joinPath(basePath, info.b());
	                SmbEntry ent = new SmbEntry(configSource, basePath, info);
	                files.add(ent);
	            }
            }
            return files;
        } catch (com.c.f.p e) {
            logger.severe("SMBApiException:" + e.a());
	        throw translateException(e);
        } catch (IOException | com.c.k.b.c_2 e) {
            e.printStackTrace();
            throw new StorageException(e);
        }
    }

    /**
     * Registers MD4Digest as the MD4 MessageDigest under the provider name "MYMD4".
     */
    public static class MD4Provider extends Provider {
        protected MD4Provider() {
            super("MYMD4", 0.1, "MD4 provider");
            put("MessageDigest.MD4", MD4Digest.class.getName());
        }
    }
}
