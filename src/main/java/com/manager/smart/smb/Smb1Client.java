package com.manager.smart.smb;

import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.StorageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbSession;

/**
 * SMB1 side of SmbFileSystem, over jcifs. Paths are "/share/dir/name" under the server URL
 * ("smb://host[:port]") that initialize gives; "/" is the server itself, whose children are the
 * shares. jcifs wants folder URLs to end with "/", so folders are addressed that way.
 */
class Smb1Client {

    private final SmbFileSystem fileSystem;
    private NtlmPasswordAuthentication auth;
    private String serverUrl;

    Smb1Client(SmbFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * Must run before any other call, because open builds every URL from serverUrl and auth.
     */
    void initialize(NtlmPasswordAuthentication auth, String serverUrl) {
        this.auth = auth;
        this.serverUrl = serverUrl;
    }

    /**
     * Whether the server answers an SMB1 negotiate; a port of zero or less means the default one.
     */
    static boolean isSmb1Supported(UniAddress address, int port) {
        try {
            // Any failure, including runtime errors from jcifs, counts as no SMB1.
            if (port > 0) {
                SmbSession.getChallenge(address, port);
            } else {
                SmbSession.getChallenge(address);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private SmbFile open(String path, boolean folder) throws MalformedURLException {
        String url = serverUrl + path;
        if (folder && !url.endsWith("/")) {
            url = url + "/";
        }
        return new SmbFile(url, auth);
    }

    private static StorageException wrap(String message, IOException e) {
        // A refused login becomes a permission error so the caller can ask for credentials.
        if (e instanceof SmbAuthException) {
            return new PermissionException(e);
        }
        return ExceptionMapper.wrapException(message, e);
    }

    SmbEntry getFileInfo(String path) throws StorageException {
        try {
            // Only the root is opened as a folder up front, because other paths are not yet known
            // to be folders.
            SmbFile file = open(path, "/".equals(path));
            // a folder only answers as one under its URL with the trailing slash
            if (file.exists() && file.isDirectory() && !file.getPath().endsWith("/")) {
                file = open(path, true);
            }
            // A missing path still yields an entry instead of an error.
            return new SmbEntry(fileSystem, file);
        } catch (IOException e) {
            throw wrap("smb1 getfileinfo", e);
        }
    }

    List<FileItem> listChildren(FileItem dir) throws StorageException {
        try {
            List<FileItem> files = new ArrayList<>();
            for (SmbFile child : open(dir.getPath(), true).listFiles()) {
                files.add(new SmbEntry(fileSystem, child));
            }
            return files;
        } catch (IOException e) {
            throw wrap("smb1 listfiles", e);
        }
    }

    boolean createFolder(String path) {
        try {
            // Any failure gives false, and nothing is thrown.
            open(path, true).mkdir();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates an empty file; false when it already exists or on failure.
     */
    boolean createFile(String path) {
        try {
            SmbFile file = open(path, false);
            // Checked first so an existing file is left as it is and reported as false.
            if (file.exists()) {
                return false;
            }
            file.createNewFile();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    void moveFile(FileItem source, FileItem target) throws StorageException {
        try {
            // Both URLs use the source's folder flag, so a folder keeps the trailing slash on both
            // ends.
            open(source.getPath(), source.isDirectory()).renameTo(open(target.getPath(), source.isDirectory()));
        } catch (IOException e) {
            throw wrap("smb1 rename", e);
        }
    }

    void deleteFile(FileItem file) throws StorageException {
        try {
            // A folder needs its trailing slash here too.
            open(file.getPath(), file.isDirectory()).delete();
        } catch (IOException e) {
            throw wrap("smb1 delete", e);
        }
    }

    InputStream openInputStream(FileItem file, long offset) throws StorageException {
        try {
            InputStream in = new SmbFileInputStream(open(file.getPath(), false));
            if (offset > 0) {
                in.skip(offset);
            }
            return in;
        } catch (IOException e) {
            throw wrap("smb1 getinputstream", e);
        }
    }

    /**
     * Opens a new file for writing; like the SMB2 side it never overwrites an existing one.
     */
    OutputStream openOutputStream(FileItem file) throws StorageException {
        try {
            SmbFile target = open(file.getPath(), false);
            // Refuses to overwrite, so a caller replacing a file must delete it first.
            if (target.exists()) {
                throw new StorageException("File exists: " + file.getPath());
            }
            // false means the stream starts at the beginning instead of appending.
            return new SmbFileOutputStream(target, false);
        } catch (SmbException e) {
            throw wrap("smb1 getoutputstream", e);
        } catch (IOException e) {
            throw wrap("smb1 getoutputstream", e);
        }
    }
}
