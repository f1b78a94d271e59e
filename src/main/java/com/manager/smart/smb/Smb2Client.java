/*
 * Gives file operations on SMB2 disk shares through smbj: streamed reads and writes, rename within
 * a share, delete, create, metadata lookup and directory or share listing. Every operation first
 * calls getSession, which builds the SMBClient once, takes the current SmbConfig from configSource
 * and either reuses the cached Session or opens a new one. The client and session fields are that
 * shared state. Paths have the form "/share/dir/file"; SmbPath splits them into a share name and a
 * backslash path inside the share. SMBApiException status codes are mapped by translateException
 * to EmptyResultException, PermissionException or a plain StorageException.
 */
package com.manager.smart.smb;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2Packet;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.mssmb2.messages.SMB2Echo;
import com.hierynomus.protocol.commons.concurrent.Futures;
import com.hierynomus.protocol.transport.TransportException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.manager.smart.digest.MD4Digest;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.StorageException;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;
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

public class Smb2Client {

    /**
     * Set by registerProvider so the MD4 provider is added at most once per class load.
     */
    static boolean providerRegistered;

    private static final Logger logger = Logger.getLogger("FileManager.Smb2Client");

    static {
        // registers an MD4 message digest provider
        registerProvider();
    }

    /**
     * Runs from the static initializer, so an MD4 MessageDigest is available before any client is
     * built; Security.addProvider appends to the end of the provider list, so a provider installed
     * earlier that already offers MD4 is still preferred.
     */
    static void registerProvider() {
        if (!providerRegistered) {
            // If a provider named "MYMD4" is already installed, addProvider returns -1 and changes
            // nothing.
            Security.addProvider(new MD4Provider());
            providerRegistered = true;
        }
    }

    /**
     * Created lazily by getSession and kept for every later call.
     */
    SMBClient client;
    /**
     * Cached session that checkConnection probes and getSession replaces when the probe fails.
     */
    Session session;

    /**
     * Builds the client that getSession uses for all connections; the timeout values are passed to
     * smbj as given.
     */
    public static SMBClient createClient() {
        com.hierynomus.smbj.SmbConfig.Builder config = com.hierynomus.smbj.SmbConfig.builder();
        // Lets smbj start with a multi-protocol negotiate request when it agrees on a dialect with
        // the server.
        config.withMultiProtocolNegotiate(true);
        config.withSoTimeout(35000L, TimeUnit.MILLISECONDS);
        config.withTimeout(10000L, TimeUnit.MILLISECONDS);
        config.withReadTimeout(15000L, TimeUnit.MILLISECONDS);
        config.withWriteTimeout(15000L, TimeUnit.MILLISECONDS);
        config.withTransactTimeout(3000L, TimeUnit.MILLISECONDS);

        return new SMBClient(config.build());
    }

    /**
     * A port of zero or less falls back to smbj's default SMB port, 445.
     */
    public static Connection connectShare(SMBClient client, String host, int port)
            throws SMBRuntimeException, IOException {
        try {
        if (port > 0) {
            return client.connect(host, port);
        } else {
            return client.connect(host);
        }
        } catch (NullPointerException e) {
            // A NullPointerException from the connect call is rethrown as IOException, so callers
            // handle it like any other connect failure.
            e.printStackTrace();
            throw new IOException("SMB connect", e);
        }
    }

    public static AuthenticationContext createCredentials(String domain, String username, String password) {
        // A null password becomes an empty char array rather than being passed on as null.
        return new AuthenticationContext(username, password != null ? password.toCharArray() : new char[0], domain);
    }

    /**
     * Connects to host and port, then authenticates with the given credentials, returning the
     * resulting session.
     */
    public static Session openSession(SMBClient client, String host, int port,
                                            AuthenticationContext credentials)
            throws SMBRuntimeException, IOException {
        Connection connection = connectShare(client, host, port);
        Session session = connection.authenticate(credentials);
        return session;
    }

    /**
     * Queried on every getSession call, so host, port or credentials changed there take effect on
     * the next operation.
     */
    SmbFileSystem configSource;

    public Smb2Client(SmbFileSystem configSource) {
        this.configSource = configSource;
    }

    /**
     * Returns true only when a cached session exists, its connection reports connected, its remote
     * hostname equals config.host, and an SMB2 Echo sent over connectShare gets an answer within
     * 3000 ms. Without a session, or with a different host, it returns false without probing or
     * logging.
     */
    private boolean checkConnection(SmbConfig config) {
        if (session != null && session.getConnection().isConnected() && config.host.equals(session.getConnection().getRemoteHostname())) {
            Connection connection = null;
            try {
                connection = connectShare(client, config.host, config.port);
                // send an echo request and wait for the reply to verify the connection
                SMB2Packet r = Futures.get(
                        connection.send(new SMB2Echo(connection.getNegotiatedProtocol().getDialect())),
                        3000L, TimeUnit.MILLISECONDS, TransportException.Wrapper);
                // Reaching this line means the echo reply arrived in time; the reply packet itself
                // is not inspected.
                return true;
            } catch (IOException | SMBRuntimeException e) {
                // Exception suppress
            }
            // After a failed echo, the connection used for the probe is closed with force, and any
            // error from closing is ignored.
            if (connection != null) {
                try {
                    connection.close(true);
                } catch (Exception e) {
                }
            }
            logger.severe("SMB2 connection check failed");
            return false;
        }
        return false;
    }

    /**
     * Each call rereads the config. A failed check clears session, and the next block then opens a
     * new one. The close branch runs only when the check passed but the connection was found
     * disconnected at the next test.
     */
    private Session getSession() throws SMBRuntimeException, IOException {
        SmbConfig config = configSource.getSession();
        if (client == null) {
            client = createClient();
        }

        if (!checkConnection(config)) {
            session = null;
        }

        if (session == null || !session.getConnection().isConnected()) {
            if (session != null) {
                try {
                    session.close();
                } catch (IOException | SMBRuntimeException ignore) {
                }
            }
            // Opens a fresh connection and authenticates with config.credentials; failures
            // propagate as IOException or SMBRuntimeException for the caller to wrap.
            session = openSession(client, config.host, config.port, config.credentials);
        }
        return session;
    }

    /**
     * Not-found statuses become EmptyResultException, access-denied and logon-failure become
     * PermissionException, and any other status becomes StorageException.
     */
    private StorageException translateException(SMBApiException e) {
        if (isNotFound(e.getStatus())) {
            return new EmptyResultException(e);
        } else if (isAccessDenied(e.getStatus())) {
            return new PermissionException(e);
        }
        return new StorageException(e);
    }

    /**
     * Wraps the smbj file stream so that the unchecked SMBRuntimeException surfaces to stream
     * users as IOException. It also keeps the File handle so that closing the stream releases it.
     */
    static class SmbInputStream extends SafeInputStream {
        SmbInputStream(Session session, File fileHandle) {
            super(fileHandle.getInputStream());
            this.fileHandle = fileHandle;
            this.session = session;
        }

        /**
         * Opened by openInputStream and closed only in close().
         */
        File fileHandle;
        Session session;

        @Override
        public int read() throws IOException {
            try {
                return super.read();
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public int read(byte[] b) throws IOException {
            try {
                return super.read(b);
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public int read(byte[] b, int off, int len)
                throws IOException {
            try {
                return super.read(b, off, len);
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
                // The stream is closed before the handle; if super.close() throws, this line is
                // not reached.
                fileHandle.close();
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Example: a FileItem path "/docs/a/b.txt" opens "a\b.txt" on share "docs". FILE_OPEN makes a
     * missing file fail with an SMBApiException, which translateException turns into
     * EmptyResultException.
     */
    public InputStream openInputStream(FileItem file, long seekPosition) throws StorageException {

        try {
            Session session = getSession();
            SmbPath path = SmbPath.parseFile(file);
            // The path is null for "/" and for a bare share such as "/docs", which cannot be read
            // as a file; this case is reported before throwing.
            if (path.path == null) {
                Reporter.newReport().markSevere().message("Invalid SMB File Path").withStackTrace().extra((Object) file.getPath()).submit();
                throw new StorageException("Invalid File Path!!");
            }
            DiskShare shareFileSystem = (DiskShare) session.connectShare(path.share);

            EnumSet<AccessMask> access = EnumSet.of(AccessMask.GENERIC_READ);
            // Other clients may read the file while it is open, but this request does not allow
            // them to write or delete it.
            EnumSet<SMB2ShareAccess> share = EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ);
            File fh =
                    shareFileSystem.openFile(path.path,
                            access,
                            null,
                            share,
            	            SMB2CreateDisposition.FILE_OPEN,
                            EnumSet.of(SMB2CreateOptions.FILE_SEQUENTIAL_ONLY));
        	InputStream in = new SmbInputStream(session, fh);
        	// skip moves the stream forward, so a seekPosition of 1000 starts reading at byte
        	// 1000; 0 reads from the start.
        	if (seekPosition != 0) {
        		in.skip(seekPosition);
        	}
            return in;
        } catch (SMBApiException e) {
            e.printStackTrace();
            throw translateException(e);
        } catch (IOException | SMBRuntimeException e) {
            e.printStackTrace();
            throw new StorageException(e);
        }
    }


    /**
     * Works like SmbInputStream for writing: SMBRuntimeException becomes IOException, and close()
     * also closes the File handle.
     */
    static class SmbOutputStream extends DelegatingOutputStream {

        Session session;
        File fileHandle;

        SmbOutputStream(Session session, File fileHandle) {
            super(fileHandle.getOutputStream());
            this.session = session;
            this.fileHandle = fileHandle;
        }

        @Override
        public void flush() throws IOException {
            try {
                super.flush();
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(byte[] b) throws IOException {
            try {
                super.write(b);
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {

            try {
                super.write(b, off, len);
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(int b) throws IOException {

            try {
                super.write(b);
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                // A runtime failure while closing the stream is reported and rethrown, so the
                // handle close below is skipped in that case.
                super.close();
            } catch (SMBRuntimeException e) {
                Reporter.newReport().message("SMB FILE OUTPUT STREAM CLOSE RUNTIME EXCEPTION").exception(e).submit();
                throw new IOException(e);
            }
            try {
                fileHandle.close();
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * FILE_CREATE fails when the name already exists. That status is neither not-found nor
     * access-denied, so translateException yields a plain StorageException. SMB2ShareAccess.ALL
     * lets other clients read, write and delete while the file is open.
     */
    public OutputStream openOutputStream(FileItem file)
            throws StorageException {

        try {
        	Session session = getSession();
            SmbPath path = SmbPath.parseFile(file);
            if (path.path == null) {
                // cannot write in top-level directory.
                throw new StorageException("SMB Share cannot be target");
            }
            DiskShare shareFileSystem = (DiskShare) session.connectShare(path.share);
            File fh =
                    shareFileSystem.openFile(path.path,
                            EnumSet.of(AccessMask.GENERIC_WRITE),
                            null,
                            SMB2ShareAccess.ALL,
            	            SMB2CreateDisposition.FILE_CREATE,
            	            EnumSet.of(SMB2CreateOptions.FILE_SEQUENTIAL_ONLY));
        	SmbOutputStream out = new SmbOutputStream(session, fh);

            return out;
        } catch (SMBApiException e) {
            e.printStackTrace();
            throw translateException(e);
        } catch (IOException | SMBRuntimeException e) {
            e.printStackTrace();
            throw ExceptionMapper.wrapException("smb2 getoutputstream", e);
        }
    }

    /** rename only works in same share */
    public void moveFile(FileItem source, FileItem target) throws StorageException {

        // The source is opened with FILE_OPEN through open(), which returns a DiskEntry for a file
        // or a directory. The target is checked only after that, so a missing source fails before
        // any target check. The target path is relative to the same share root, and rename is
        // called with replaceIfExists false, so an existing target makes the call fail.
        try {
        	Session session = getSession();
            SmbPath path = SmbPath.parseFile(source);
            if (path.path == null) {
                // cannot write in top-level directory.
                throw new StorageException("SMB Share cannot be moved");
            }
            DiskShare shareFileSystem = (DiskShare) session.connectShare(path.share);
            DiskEntry sourceFile =
                    shareFileSystem.open(path.path,
                            EnumSet.of(AccessMask.GENERIC_WRITE),
                            null,
                            EnumSet.of(SMB2ShareAccess.FILE_SHARE_WRITE),
            	            SMB2CreateDisposition.FILE_OPEN,
                            null);
            // The try/finally closes the source handle even when a target check throws a
            // StorageException.
            try {

                SmbPath targetPath = SmbPath.parseFile(target);
                if (targetPath.path == null) {
                    // cannot write in top-level directory.
                    throw new StorageException("SMB Share cannot be target");
                }
                // Share names are compared with String.equals, so "/Docs/x" and "/docs/y" count as
                // different shares.
                if (!path.share.equals(targetPath.share)) {
                    throw new StorageException("SMB cannot move to different share!");
                }
                sourceFile.rename(targetPath.path, false);
            } finally {
                sourceFile.close();
            }
        } catch (SMBApiException e) {
            throw translateException(e);
        } catch (IOException | SMBRuntimeException e) {
            throw new StorageException(e);
        }
    }

    public void deleteFile(FileItem file) throws StorageException {

        try {
        	Session session = getSession();
            SmbPath path = SmbPath.parseFile(file);
            if (path.path == null) {
                // cannot write in top-level directory.
                throw new StorageException("SMB Share cannot be deleted");
            }
            DiskShare shareFileSystem = (DiskShare) session.connectShare(path.share);
            // The choice between rmdir and rm comes from the FileItem's own isDirectory flag, not
            // from the server.
            if (file.isDirectory()) {
                // Passing false means the directory is not removed recursively, so a non-empty
                // directory makes the server return an error status.
                shareFileSystem.rmdir(path.path, false);
            } else {
                shareFileSystem.rm(path.path);
            }
        } catch (SMBApiException e) {
            throw translateException(e);
        } catch (IOException | SMBRuntimeException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Creates an empty file and closes it at once. A share-root path, or any IOException or
     * SMBRuntimeException caught here, gives false instead of an exception.
     */
    public boolean createFile(String path) {

        try {
        	Session session = getSession();
            SmbPath p = SmbPath.parse(path);
            if (p.path == null) {
                // cannot write in top-level directory.
                return false;
            }
            DiskShare shareFileSystem = (DiskShare) session.connectShare(p.share);
            // FILE_CREATE makes the call fail for an existing name, so the method cannot overwrite
            // a file.
            File fh =
                    shareFileSystem.openFile(p.path,
                            EnumSet.of(AccessMask.GENERIC_WRITE),
                            null,
                            SMB2ShareAccess.ALL,
            	            SMB2CreateDisposition.FILE_CREATE,
            	            EnumSet.of(SMB2CreateOptions.FILE_SEQUENTIAL_ONLY));
            fh.close();
            return true;
        } catch (IOException | SMBRuntimeException e) {
        }
        return false;
    }

    /**
     * Creates one directory through mkdir; a share-root path or a caught failure returns false,
     * with the stack trace printed for failures.
     */
    public boolean createFolder(String path) {
        try {
            Session session = getSession();
            SmbPath p = SmbPath.parse(path);
            if (p.path == null) {
                // cannot delete top-level directory.
                return false;
            }
            DiskShare shareFileSystem = (DiskShare) session.connectShare(p.share);
            shareFileSystem.mkdir(p.path);
            return true;
        } catch (IOException | SMBRuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Example: "a/b/c.txt" becomes "a\b\c.txt", the separator SMB expects within a share.
     */
    private static String toWindowsPath(String path) {

        return path.replace('/', '\\');
    }

    /**
     * The share is the first segment after the leading slash; path is the rest in Windows form, or
     * null when there is no rest.
     */
    private static class SmbPath {
        String share;
        String path;

        static SmbPath parseFile(FileItem file)  {
            String path = file.getPath();
            return parse(path);
        }
        /**
         * Traces: "/" gives share and path both null; "/docs" gives share "docs" and path null;
         * "/docs/" gives "docs" and an empty path; "/docs/a/b" gives "docs" and "a\b". A null
         * argument throws NullPointerException at indexOf.
         */
        static SmbPath parse(String path) {
            if ("/".equals(path)) {
                return new SmbPath(null, null);
            }
            // The search starts at index 1, skipping the leading slash; the first character is
            // dropped in every case, whatever it is.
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
    
    /**
     * A logon failure is classed with access denied, so bad credentials surface as
     * PermissionException.
     */
    private boolean isAccessDenied(NtStatus code) {
        if (code == NtStatus.STATUS_ACCESS_DENIED ||
                code == NtStatus.STATUS_LOGON_FAILURE) {
        	return true;
        } 
        return false;
    }

    /**
     * An invalid object name is treated like a missing one, which maps it to EmptyResultException.
     */
    private boolean isNotFound(NtStatus code) {
        if (code == NtStatus.STATUS_NO_SUCH_FILE ||
                code == NtStatus.STATUS_OBJECT_NAME_INVALID ||
                code == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND ||
                code == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND) {
        	return true;
        }
        return false;
    }
    
    /**
     * "/" gets a folder entry without any server call. A not-found status is not thrown;
     * SmbEntry.forFile is returned for the path instead. Other API errors go through
     * translateException.
     */
    public SmbEntry getFileInfo(String filePath) throws StorageException {
        try {
        	if ("/".equals(filePath)) {
        		return SmbEntry.forFolder(configSource, filePath);
        	}
            Session session = getSession();
            SmbPath path = SmbPath.parse(filePath);
            DiskShare shareFileSystem = (DiskShare) session.connectShare(path.share);

            // Takes the path relative to the share, as produced by SmbPath.parse.
            FileAllInformation info = shareFileSystem.getFileInformation(path.path);
            
    		SmbEntry entry =  new SmbEntry(configSource, filePath, info);

            return entry;
        } catch (SMBApiException e) {
        	e.printStackTrace();
        	
        	if (isNotFound(e.getStatus())) {
        		return SmbEntry.forFile(configSource, filePath);
        	} else { 
                throw translateException(e);
        	}
        } catch (IOException | SMBRuntimeException e) {
            e.printStackTrace();
            throw ExceptionMapper.wrapException("smb2 getfileinfo", e);
        }
    }
    
    /**
     * For "/", share names are fetched with the server service over DCE/RPC on the session's
     * SRVSVC pipe. For any other path, the directory is listed through the share, and each child's
     * path is joined onto dir's path.
     */
    public List<FileItem>	listFiles(FileItem dir) throws StorageException {
        try {
            Session session = getSession();
            List<FileItem> files = new ArrayList<>();
            String path = dir.getPath();
            if ("/".equals(path)) {
                RPCTransport srvsvc = SMBTransportFactories.SRVSVC.getTransport(session);

                ServerService srvsvcShare = new ServerService(srvsvc);
                for (NetShareInfo1 info : srvsvcShare.getShares1()) {
                    // Types with extra flag bits set, such as special administrative shares, are
                    // not equal to 0 and are skipped.
                    if (info.getType() == 0) { // DISKTREE
                        files.add(SmbEntry.forFolder(configSource, "/" + info.getNetName()));
                    }
               }
            } else {
	            SmbPath dirPath = SmbPath.parseFile(dir);
	            DiskShare shareFileSystem = (DiskShare) session.connectShare(dirPath.share);
	            List<FileIdBothDirectoryInformation> lst = shareFileSystem.list(dirPath.path);
	            for (FileIdBothDirectoryInformation info : lst) {
	                // The "." and ".." entries that the server returns are dropped so that only
	                // real children are listed.
	                if (".".equals(info.getFileName())) {
	                    continue;
	                }
	                if ("..".equals(info.getFileName())) {
	                    continue;
	                }
	                String basePath = path;
	                basePath = PathUtils.joinPath(basePath, info.getFileName());
	                SmbEntry ent = new SmbEntry(configSource, basePath, info);
	                files.add(ent);
	            }
            }
            return files;
        } catch (SMBApiException e) {
            // The raw NT status is logged before mapping, because translateException hides it
            // behind the exception type.
            logger.severe("SMBApiException:" + e.getStatus());
	        throw translateException(e);
        } catch (IOException | SMBRuntimeException e) {
            e.printStackTrace();
            throw new StorageException(e);
        }
    }

    /**
     * Lets the JCA resolve MessageDigest "MD4" by class name, so MD4Digest is created by
     * reflection when it is requested.
     */
    public static class MD4Provider extends Provider {
        protected MD4Provider() {
            // Provider name "MYMD4", version 0.1; registerProvider's duplicate check relies on
            // this name being unique.
            super("MYMD4", 0.1, "MD4 provider");
            put("MessageDigest.MD4", MD4Digest.class.getName());
        }
    }
}
