/*
 * Represents one Dropbox item for the file browser, built either from a bare path or from SDK
 * metadata whose subtype decides whether it is a file, a folder or neither. Queries answer from
 * the metadata when it is present and otherwise from the path, so a path-only entry knows only
 * whether it is the root "/". Size and modification time come only from file metadata.
 * Modification time and MIME type are worked out on first use and cached in fields, and ordering
 * compares display paths.
 */
package com.manager.smart.smb;

import java.io.File;

public class DropboxEntry 
	extends FileItem {
	
	/**
	 * Null for entries built from a path; getName, exists and hashCode test it before falling back
	 * to the path.
	 */
	private com.dropbox.core.v2.files.Metadata metadata;
	private String path;
    private Long lastModified;
    private String alternatePath;
    private String mimeType;
    private boolean directory;
    private com.dropbox.core.v2.files.FolderMetadata folderMetadata;
    private com.dropbox.core.v2.files.FileMetadata fileMetadata;
    
    /**
     * Without metadata only the exact string "/" counts as a directory, so an entry for "/Photos"
     * built here is treated as a file.
     */
    public DropboxEntry(DropboxClient dropboxcleint, String path) {
        super(dropboxcleint);
        this.path = path;
        if ("/".equals(path)) {
        	directory = true;
        } else {
        	directory = false;
        }
    }

    public DropboxEntry(DropboxClient dropboxcleint, com.dropbox.core.v2.files.Metadata metadata) {
        super(dropboxcleint);
        this.metadata = metadata;
        // The display path keeps its letter case and is what getPath, getParentPath and ordering
        // use; the lowercased form goes to alternatePath.
        path = metadata.getPathDisplay();
        alternatePath = this.metadata.getPathLower();
        if (metadata instanceof com.dropbox.core.v2.files.FileMetadata) {
        	directory = false;
            fileMetadata = (com.dropbox.core.v2.files.FileMetadata) metadata;
        } else if (metadata instanceof com.dropbox.core.v2.files.FolderMetadata) {
        	directory = true;
            folderMetadata = (com.dropbox.core.v2.files.FolderMetadata) metadata;
        } else {
        	// Any other subtype, such as the deleted kind tested in exists(), is neither file nor
        	// folder and has no size or time.
        	directory = false;
        }
    }

	@Override
	public boolean isDirectory() {
		return directory;
	}
	

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getName() {
		if (metadata != null) {
        	return metadata.getName();
        }
        // Takes the text after the last separator, e.g. "/docs/a.txt" gives "a.txt" where the
        // separator is "/", and "/" itself gives an empty name.
        return path.substring(path.lastIndexOf(File.separator) + 1);
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public String getParentPath() {
        return PathUtils.getParentPath(path);
	}

	@Override
	public Long getLastModified() {
		// Null marks a value not yet computed; the 0 given to folders and path-only entries is
		// cached the same way.
		if (lastModified == null) {
            if (isDirectory() || fileMetadata == null) {
            	lastModified = 0L;
            } else {
                // File metadata is present here. An entry made from a non-root path, or from
                // metadata of another type, has no file metadata and reports 0 above.
                lastModified = fileMetadata.getClientModified().getTime();
            }
        }
		return lastModified;
	}

	@Override
	public long getSize() {
        return fileMetadata != null ? fileMetadata.getSize() : 0L;
	}
	
	@Override
	public boolean isSymlink() {
		return false;
	}
	
	@Override
	public int getSortKey(boolean nameOnly) {
		// Files share the fixed key -2 whatever nameOnly says, while folders take their key from
		// getFolderSortKey.
		if (!directory) {
			return -2;
		}
		return getFolderSortKey();
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public String getMimeType() {
		if (mimeType == null) {
			mimeType =FileUtils.resolveMimeType (this, "application/octet-stream");
		}
		return mimeType;
	}
	
	
	// the root always counts; entries without metadata or deleted ones do not
	@Override
    public boolean exists() {
    	if ("/".equals(path)) {
    		return true;
    	}
        if (metadata == null) {
            return false;
        }
        if (metadata instanceof com.dropbox.core.v2.files.DeletedMetadata) {
            return false;
        }
        
        return true;
    }
	
	@Override
	public int hashCode() {
        // Uses the metadata hash when present, else the path hash.
        return metadata != null ? metadata.hashCode() : path.hashCode();
	}
	
	@Override
	public int compareTo(Object another) {
		return comparePath((FileItem) another);
	}
	
	public int comparePath(FileItem another) {
		try {
			// Case-sensitive String comparison of display paths, so "/B" sorts before "/a"; any
			// FileItem that is not a DropboxEntry compares as -1.
			return path.compareTo(((DropboxEntry) another).path);
		} catch (ClassCastException e) {
			return -1;
		}
	}
}
