/*
 * Represents an entry on a USB mass-storage volume accessed through libaums, wrapping a UsbFile
 * handle that may be null. The constructor normalises the path and copies size and time from the
 * handle, except at the volume root. A null handle marks an entry that does not exist.
 * countChildren prefers the count FileItem holds and otherwise lists the directory, treating I/O
 * errors in light of whether the device is still mounted.
 */
package com.manager.smart.smb;

import android.text.TextUtils;

import com.manager.smart.UsbStorageManager;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.io.IOException;

public class UsbEntry extends FileItem {
	private com.github.mjdev.libaums.fs.UsbFile usbFile;
	private String path;
	private String displayName;
	
	private boolean directory;
	private boolean readable;
	private boolean writable;
	private long size;
	private long lastModified;
	
	/**
	 * Readable and writable are always true; no permission is read from the volume.
	 */
	public UsbEntry(UsbStorage providerInfo, String path, com.github.mjdev.libaums.fs.UsbFile file) {
		super(providerInfo);
		
		this.path = normalizePath(path);
		this.readable = true;
		this.writable = true;
		
		this.size = 0;
		this.lastModified = 0;
		
		if (file != null) {
			this.usbFile = file;
		
			this.directory = file.isDirectory();
			// The volume root keeps size and time at 0, and directories always keep time 0, since
			// only files read lastModified().
			if (!PathUtils.isVolumeRoot(getStoragePath(), path)) {
				this.size = file.getLength();
				
				if (!usbFile.isDirectory())
					this.lastModified = file.lastModified();
			}
		}		
		resolveDisplayName();
	}
	
	/**
	 * Empty or null becomes the root separator; otherwise the text before the first "/" is
	 * dropped, so "usb0/dir/a.txt" becomes "/dir/a.txt" before normalisation.
	 */
	private String normalizePath(String path) {
		return TextUtils.isEmpty(path) ? File.separator :
				PathUtils.normalizePath(path.substring(path.indexOf("/")));
	}
	
	private void resolveDisplayName() { displayName = FileUtils.resolveMimeType(this, ""); }

	@Override
	public boolean isLocal() { return false; }

	@Override
	public boolean isDirectory() { return directory; }
	
	@Override
	public String getAbsolutePath() { return path; }
	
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

	@Override
	public int countChildren(boolean showHiddenFiles) {
		// Result codes: -1000 without a handle, -2 for a file, the held count if it is not -1, the
		// listing length, or -1 if listing fails.
		int numItems = -1;

        if (usbFile == null) {
            numItems = -1000;
        }
        else if (!usbFile.isDirectory()) {
            numItems = -2;
        }
        else if (getChildCount() != -1) {
            numItems = getChildCount();
        }
        else {
            String [] files = null;

            try {
                files = usbFile.list();
            } catch (IOException e) {
                e.printStackTrace();

                // The mount state is refreshed after the error, and the failure is reported only
                // if the device still counts as mounted, so a removed stick is not logged as an
                // error.
                if (UsbStorageManager.getInstance().isMounted()) {
                    UsbStorageManager.getInstance().updateMounted(getContext());
                    if (UsbStorageManager.getInstance().isMounted())
                        Reporter.newReport().error().message("!!USB NUM CHILDREN!!").exception(e).send();
                }
            }

            if (files != null)
                numItems = files.length;
        }

        return numItems;
	}

	@Override
	public boolean canRead() { return readable; }

	@Override
	public boolean canWrite() { return writable; }

	/**
	 * Hidden is derived from a leading dot in the name, not from any volume attribute.
	 */
	@Override
	public boolean isHidden() { return getName().startsWith("."); }

	@Override
	public String getMimeType() { return displayName; }

	@Override
	public boolean isValid() { return usbFile != null; }

	@Override
	public boolean exists() { return isValid(); }

	/** The libaums handle; null when the path has no entry on the volume. */
	com.github.mjdev.libaums.fs.UsbFile getUsbFile() { return usbFile; }

	/**
	 * Same ordering rule as SmbEntry: String comparison of paths, and -1 for any other FileItem
	 * type.
	 */
	public int compareByPath(FileItem rhs) {
        int diff = -1;

        try {
            UsbEntry rhsFile = (UsbEntry) rhs;
            diff = path.compareTo(rhsFile.path);
        } catch (ClassCastException e) {
        }

        return diff;
    }

    @Override
    public int compareTo(Object rhs){
    		return compareByPath((FileItem)rhs);
    }
}
