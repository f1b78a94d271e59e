/*
 * Wraps a local file with a filename filter so that a category view counts only matching children,
 * and lets callers override the hidden state and attach an alias name. The static
 * isHiddenFromMedia check strips the storage root from a file's path, then consults the .nomedia
 * walk in isInNoMediaFolder and the media scanner's excluded paths. The cache map passed to it is
 * filled as folders are probed, so reusing one map across calls avoids probing the same folders
 * again.
 */
package com.manager.smart.smb;

import com.manager.smart.storage.MediaScanner;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

public class FilteredFileItem extends LocalFileInfo {

	private FilenameFilter filter;
	private Long size2;
	private String alias;
	private Boolean hiddenFlag;
	

	public FilteredFileItem(LibraryFileHelper locationHelper, File file,
			FilenameFilter type, StoragePath root) {
		super(locationHelper, file, root);
		this.filter = type;
	}
	
	public FilteredFileItem(LocalFileHelper helper, LocalFileInfo fileInfo, FilenameFilter type) {
		super(helper, fileInfo);
		this.filter = type;
	}
	
	/**
	 * Equality is by absolute path alone, so two items with different filters or overrides for the
	 * same file compare equal, while any other type, including a plain LocalFileInfo, is unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof FilteredFileItem) {
			return getFile().getAbsolutePath().equals(
					((FilteredFileItem)o).getFile().getAbsolutePath());
		}
		return false;
	}

	public FilenameFilter getFilenameFilter() {
		return filter;
	}



	/**
	 * The count is computed only once: -1 means not yet computed, and it stays -1 when File.list
	 * returns null, as for an unreadable folder or a non-directory. The purge flag decides whether
	 * dot-prefixed names may count; the category filter applies either way.
	 */
	@Override
	public void listChildren(boolean purge) {
		if (getChildCount() == -1) {
			if (purge) {
				String[] names  = file.list(filter);
				setChildCount(names != null ? names.length : -1);
			} else {
				// Without purge, names starting with "." are dropped before the category filter is
				// applied.
				String[] names = file.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (name != null && name.startsWith("."))
							return false;
						return filter.accept(dir, name);
					}
				});
				setChildCount(names != null ? names.length : -1);
			}
		}
	}

	/**
	 * A value given to setHidden takes precedence; until setHidden is called, the inherited answer
	 * is used.
	 */
	@Override
	public boolean isHidden() {
		return hiddenFlag != null ? hiddenFlag.booleanValue() : super.isHidden(); 
	}

	@Override
	public Long getLastModified() {
		return size2 != null ? size2 : super.getLastModified();
	}

	

	public void setSize(long size) {
		size2 = size;
	}

	public void setHidden(boolean isHidden) {
		this.hiddenFlag = isHidden;
	}

	public void setAlias(String value) {
		this.alias = value;
	}

	public String getAlias() {
		return alias;
	}
	

	/**
	 * Returns true for a hidden file, and for a file under /Android/data or in a .nomedia folder
	 * unless its root-relative path is in the scanner's excluded set; otherwise false. Example:
	 * root /storage/sdcard1 and file /storage/sdcard1/DCIM/a.jpg give key /DCIM/a.jpg, which is
	 * the form checked against the excluded paths.
	 */
	public static boolean isHiddenFromMedia(StoragePath root, File file, HashMap<String, Boolean> cachedNoMedia) {
		boolean notMediaVisible = true;
		String key = file.getAbsolutePath();
		String rootPath = root.getRootPath();
		try {   
			if (!file.isHidden()) {
				// Paths outside the root fall back to two common external-storage prefixes;
				// anything else is reported, and its absolute path is kept as the key.
				if (!key.startsWith(rootPath)) {
					//Fallback "/sdcard" external storage
					if(key.startsWith("/sdcard")) {
						key = key.substring("/sdcard".length());
					} 
					// Fallback "/storage/emulated/0" external storage
					else if(key.startsWith("/storage/emulated/0")) {
						key = key.substring("/storage/emulated/0".length());
					} else {
						Reporter.newReport().withTag()
						.message("Invalid Hidden Media Path problem!")
						.data((Object) (key + ":" + rootPath)).send();
					}
				} else {
					key = key.substring(rootPath.length());
				}
				if (!key.startsWith("/Android/data")
						&& !isInNoMediaFolder(file, cachedNoMedia)) {
					notMediaVisible = false;
				} else if(MediaScanner.getExcludedPaths().contains(key)){
					notMediaVisible = false;
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			Reporter.newReport()
					.message("IsHidenMedia Path problem!")
					.data((Object) (key + ":" + rootPath)).send();
			notMediaVisible = false;
		}
		return notMediaVisible;
	}

	/**
	 * Uses the folder itself for a directory, or the parent for a file, and answers from the cache
	 * when it can. Otherwise the folder counts as no-media if it holds a .nomedia file or is
	 * hidden. Failing that, each prefix from the file-system root down is checked, and the first
	 * match is recorded as true for both itself and the original folder. Prefixes that pass are
	 * cached as false so that later calls skip their file probes.
	 */
	private static boolean isInNoMediaFolder(File file,
			HashMap<String, Boolean> cachedNoMedia) {

		boolean cacheContainsNoMedia;
		String path = file.isDirectory() ? file.getAbsolutePath() : file
				.getParent();
		if (cachedNoMedia != null 
				&& cachedNoMedia.containsKey(path)) {
			cacheContainsNoMedia = cachedNoMedia.get(path).booleanValue();

		} else {
			File folder = new File(path);
			boolean containsNoMedia = new File(path,
					".nomedia").exists()
					|| folder.isHidden();
			if (containsNoMedia) {
				cachedNoMedia.put(path, true);
				cacheContainsNoMedia = true;
			} else if (path.equals(File.separator)) {
				cachedNoMedia.put(path, false);
				cacheContainsNoMedia = false;
			} else {
				String[] splittedPath = PathUtils.splitPath(path);
				String currentPath = File.separator; // (root)
				for (String p : splittedPath) {
					currentPath = PathUtils.joinPath(currentPath, p);
					if (cachedNoMedia != null
							&& cachedNoMedia.containsKey(currentPath)) {
						boolean isNoMedia = cachedNoMedia.get(currentPath)
								.booleanValue();
						if (isNoMedia) {
							cachedNoMedia.put(path, true);
							return true;
						}
					} else {
						File folderP = new File(currentPath);
						containsNoMedia = new File(currentPath,
								".nomedia").exists()
								|| folderP.isHidden();

						if (containsNoMedia) {
							cachedNoMedia.put(currentPath, true);
							cachedNoMedia.put(path, true);
							return true;
						}
						cachedNoMedia.put(currentPath, false);
					}
				}
				cacheContainsNoMedia = false;
			}
		}
		return cacheContainsNoMedia;
	}

}
