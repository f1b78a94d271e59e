/*
 * Represents a file or folder on an SMB share as a FileItem whose attributes are copied into
 * fields once, at construction. There are four sources: an smbj directory-listing record, an smbj
 * all-information record, a jcifs.smb.SmbFile, or plain flags through forFile and forFolder. The
 * getters only return those stored values, except getMimeType, which resolves the display name on
 * first request. Entries sort by comparing their share-relative paths as strings.
 */
package com.manager.smart.smb;

import com.manager.smart.StorageLocation2;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;

/**
 * File or folder on an SMB share; its attributes come from one of several sources, and only the
 * constructor that takes a jcifs.smb.SmbFile keeps that handle.
 */
public class SmbEntry extends FileItem {

	/**
	 * Set only by the jcifs constructor or by setSmbFile, and null otherwise.
	 */
	private jcifs.smb.SmbFile smbFile;
	
	/**
	 * Path on the server, starting at the share (for example "/share/dir"), while url holds the
	 * full address that the file system resolves or that jcifs reports.
	 */
	private String path;
    private String url;
    private String displayName;

    /**
     * Returned by exists(); the smbj and flag constructors set it without asking the server.
     */
    private boolean valid;
    private boolean directory;
    private boolean readable;
    private boolean writable;
    private boolean hidden;
    private long size;
    private long lastModified;
	
	/**
	 * Builds an entry from one smbj directory-listing record; the given path becomes the entry's
	 * own path, and readability is assumed rather than checked.
	 */
	public SmbEntry(SmbFileSystem fileSystem, String parentPath, com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation fileInfo) {
        super(fileSystem);

        this.path = parentPath;
        this.url = fileSystem.resolvePath(parentPath);
        this.valid = true;
        this.readable = true;

        applyAttributes(fileInfo.getFileAttributes());
        this.size = fileInfo.getEndOfFile();
        // The SMB last-write time is converted to milliseconds since the Unix epoch, the same unit
        // as the jcifs constructor's lastModified().
        this.lastModified = fileInfo.getLastWriteTime().toEpochMillis();
    }
	
	/**
	 * Derives three flags from the SMB attribute bit mask, so a mask with only the directory bit
	 * set gives directory=true, writable=true and hidden=false.
	 */
	void applyAttributes(long fileAttributes) {
		this.directory = (fileAttributes & com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
		// Writability is the inverse of the read-only bit; no access rights are queried.
		this.writable = (fileAttributes & com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_READONLY.getValue()) == 0;
		this.hidden = (fileAttributes & com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_HIDDEN.getValue()) != 0;
	}

    public SmbEntry(SmbFileSystem fileSystem, String parentPath, com.hierynomus.msfscc.fileinformation.FileAllInformation fileInfo) throws com.hierynomus.smbj.common.SMBRuntimeException {
        super(fileSystem);

        com.hierynomus.msfscc.fileinformation.FileBasicInformation fileBasicInfo = fileInfo.getBasicInformation();
        this.path = parentPath;
        this.url = fileSystem.resolvePath(parentPath);
        this.valid = true;
        this.readable = true;

        applyAttributes(fileBasicInfo.getFileAttributes());
        if(fileInfo.getStandardInformation() != null)
        	this.size = fileInfo.getStandardInformation().getEndOfFile();
        // Attributes and timestamp come from the basic part of the info record, the size from its
        // standard part, which stays 0 when the record carries none.
        this.lastModified = fileBasicInfo.getLastWriteTime().toEpochMillis();
    }
	
    /**
     * Each getter used on the jcifs file may contact the server, and a failure surfaces as
     * SmbException before the entry is complete.
     */
    public SmbEntry(SmbFileSystem fileSystem, jcifs.smb.SmbFile file) throws jcifs.smb.SmbException {
        super(fileSystem);
        this.smbFile = file;

        this.path = resolvePath(fileSystem, file);
        this.url = file.getURL().toString();
        this.valid = file.exists();

        if (this.valid) {
            this.directory = file.isDirectory();
            this.readable = file.canRead();
            this.writable = file.canWrite();
            this.hidden = file.isHidden();
            this.size = file.length();
            this.lastModified = file.lastModified();
        } else {
            this.directory = false;
            this.readable = this.writable = true;
            this.hidden = false;
            this.size = 0;
            this.lastModified = 0;
        }
        // Only this constructor resolves the display name eagerly.
        resolveDisplayName();
    }
    
    public static SmbEntry forFile(SmbFileSystem fileSystem, String parentPath) {
		// Marks the entry as not existing, so exists() returns false.
		return new SmbEntry(fileSystem, parentPath, false, false, false);
    }
    
	public static SmbEntry forFolder(SmbFileSystem fileSystem, String parentPath) {
		// A name ending in "$", such as "/admin$", is marked hidden.
		boolean hidden = parentPath.endsWith("$");
		return new SmbEntry(fileSystem, parentPath, true, true, hidden);
	}
	
	/**
	 * Size and modification time stay 0, and read and write are both reported as allowed.
	 */
	public SmbEntry(SmbFileSystem fileSystem, String path, boolean valid, boolean directory, boolean hidden){
    		super(fileSystem);
    		this.path = path;
    		this.url = fileSystem.resolvePath(path);
    		this.valid = valid;
        this.directory = directory;
        this.readable = this.writable = true;
        this.hidden = hidden;
        this.size = 0;
        this.lastModified = 0;
    }
    
    public jcifs.smb.SmbFile getSmbFile() {
		return smbFile;
	}

	public void setSmbFile(jcifs.smb.SmbFile smbFile) {
		this.smbFile = smbFile;
	}

	private String resolvePath(SmbFileSystem fileSystem, jcifs.smb.SmbFile smbFile) {            
        String url = smbFile.getPath();
        String prefixScheme = StorageLocation2.SMB.getKey() + "://";        
        String normalizedPath = url.replace(prefixScheme, "");
        if (normalizedPath.isEmpty()) {
            //smb://
            return File.separator;
        }

        int position = normalizedPath.indexOf("/");

        // With no "/" left the text is only a host name; the server's own address maps to the
        // root, and any other host is reported and normalised as it stands.
        if (position == -1) {
            Reporter.newReport().message("INVALID SMB PATH").warning().data("PATH:" + smbFile.getPath()).send();
            if (normalizedPath.equals(fileSystem.getServerAddress()))
                return File.separator;

            return PathUtils.normalizePath(normalizedPath);
        }

        return PathUtils.normalizePath(normalizedPath.substring(position));
    }

    private void resolveDisplayName() {
        displayName = FileUtils.resolveMimeType(this, "");
    }

    @Override
    public boolean isDirectory() { return directory; }

    @Override
    public String getAbsolutePath() { return url; }

    @Override
    public String getName() { return PathUtils.getFileName(path); }

    @Override
    public String getPath() { return path; }

    @Override
    public String getParentPath() { return PathUtils.getParentPath(path); }

    @Override
    public long getSize() { return size; }

    @Override
    public Long getLastModified() { return lastModified; }

    /**
     * showHiddenFiles is not consulted; non-directories return -2, and directories return the
     * count that FileItem holds.
     */
    @Override
    public int countChildren(boolean showHiddenFiles) {
        return isDirectory() ? getChildCount() : -2;
    }

    @Override
    public boolean canRead() { return readable; }

    @Override
    public boolean canWrite() { return writable; }

    @Override
    public boolean isHidden() { return hidden; }

    @Override
    public String getMimeType() {
        // The constructors that do not take a jcifs.smb.SmbFile never set the display name, so it is filled
        // in on first request.
        if (displayName == null)
            resolveDisplayName();

        return displayName;
    }
    
    @Override
    public boolean exists() { return valid; }
    
    @Override
    public boolean isLocal() { return false; }

    /**
     * Orders entries by plain String comparison of their paths; any other FileItem type yields -1,
     * so mixed types always sort this entry first.
     */
    public int compareByPath(FileItem rhs) {
        int diff = -1;

        try {
            SmbEntry rhsFile = (SmbEntry) rhs;
            diff = path.compareTo(rhsFile.path);
        } catch (ClassCastException e) {
        }

        return diff;
    }
    
    @Override
    public int compareTo(Object rhs){
    		// A non-FileItem argument throws ClassCastException here, outside compareByPath's
    		// catch.
    		return compareByPath((FileItem)rhs);
    }
}
