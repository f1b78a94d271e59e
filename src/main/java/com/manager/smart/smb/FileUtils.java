/*
 * Static helpers for a file manager. They build string URIs for storage locations, files, apps and
 * recycle-bin entries from a scheme, authority, path and fragment, look up MIME types, sort and
 * filter FileItem lists, pick unused names for temp and copy files, and decide whether two items
 * can be transferred directly. Local directory trees are walked to count and size files, and
 * content providers are queried for a display name and size. The only shared state is the
 * mimeTypes table, filled once in the static initializer and then only read. Several builders put
 * the last-modified time in the fragment, so a change to a file's content yields a different URI
 * string.
 */
package com.manager.smart.smb;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.PatternMatcher;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.manager.smart.StorageLocation2;
import com.manager.smart.appinfo.AppInfo;
import com.manager.smart.appinfo.AppInfoRegistry;
import com.manager.smart.error.StorageException;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import junit.framework.Assert;

public class FileUtils {
	/**
	 * Overrides consulted before Android's MimeTypeMap; the lookup uses the extension exactly as
	 * given, so "MKV" misses this table and falls through to the platform map in lowercase.
	 */
	private static HashMap<String, String> mimeTypes = new HashMap<String, String>();
	static{
		mimeTypes.put("mkv", "video/x-matroska");
		mimeTypes.put("flv", "video/x-flv");
		mimeTypes.put("m2ts", "video/MP2P");
		mimeTypes.put("mts", "video/MP2P");
		mimeTypes.put("md", "text/markdown");
		mimeTypes.put("fountain", "text/fountain");
		mimeTypes.put("opus", "audio/opus");
	}


    public static String buildLocationUri(StoragePath path, String value) {
        if(!PathUtils.isNormalizedPath(value)) {
        	Reporter.newReport().title("MAKE LOCATION URI INVALID PATH").severe().important()
        	.extra("location:" + path.getType().getLabel() + ",path:" + value).send();
        }
        final Uri.Builder b = new Uri.Builder();
        b.scheme(path.getType().getLabel());
        b.authority(String.valueOf(path.getIndex()));
        b.path(value);
        return b.build().toString();
    }

	/**
	 * Uri.Builder puts the parts in standard order at build time, so the order of these setter
	 * calls does not change the result.
	 */
	public static String buildFileUri(final FileItem f) {
        final Uri.Builder b = new Uri.Builder();
        b.path(f.getPath());
        b.scheme(f.getLocation().getKey());
        b.authority(String.valueOf(f.getLocationIndex())); // data = index
        b.fragment(String.valueOf(f.getLastModified())); // lastModified to deal with file
                                            // content changes.
        return b.build().toString();
    }

    /**
     * Assert.assertTrue throws AssertionFailedError for anything that is not a LocalFileInfo; the
     * authority is always "0" here, unlike buildFileUri, which uses the item's location index.
     */
    public static String buildLocalUri(final FileItem f) {
    	Assert.assertTrue(isLocalFile(f));
        final Uri.Builder b = new Uri.Builder();
        b.path(f.getPath());
        b.scheme("local");
        b.authority(String.valueOf(0));
        b.fragment(String.valueOf(f.getLastModified())); // lastModified to deal with file
                                            // content changes.
        return b.build().toString();
    }

	/**
	 * The item's path, made relative to the storage path, is turned into a package name, so the
	 * scheme, authority and path match what buildAppItemUri gives for an installed app with that
	 * package.
	 */
	public static String buildAppUri(StoragePath item, FileItem f) {
    	String key = AppInfoRegistry.toPackageName(PathUtils.toRelativePath(item, f.getPath(), true));
        final Uri.Builder b = new Uri.Builder();
        b.scheme(StorageLocation2.APP.getKey());
        b.authority("app");
        b.path("/" + key);
        b.fragment(String.valueOf(f.getLastModified()));
        return b.build().toString();
	}

	/**
	 * Throws ClassCastException unless f is a RecycleBinFileInfo; the URI path is the entry's
	 * index file path, not getPath().
	 */
	public static String buildRemoteUri(final FileItem f) {
		final RecycleBinFileInfo ff = (RecycleBinFileInfo)f;
        final Uri.Builder b = new Uri.Builder();
        b.path(ff.getIndexFilePath());
        b.scheme(ff.getLocation().getKey());
        b.authority(String.valueOf(ff.getLocationIndex()));
        b.fragment(String.valueOf(f.getLastModified()));
        return b.build().toString();

	}

	/**
	 * A non-media location is reported but not rejected. With a null location, the getKey
	 * call below throws after the report is sent.
	 */
	public static String buildMediaUri(final FileItem f) {
		if(!StorageLocation2.isMediaType(f.getLocation())){
			if(f.getLocation() != null) {
				Reporter.newReport().severe().message("NO MEDIA FILE INFO?").important().extra(f.getLocation().getLabel()).send();
			} else {
				Reporter.newReport().severe().message("NO MEDIA FILE INFO?").important().extra("null").send();

			}
		}
        final Uri.Builder b = new Uri.Builder();
        b.path(f.getPath());
        b.scheme(f.getLocation().getKey());
        b.authority(String.valueOf(f.getLocationIndex()));
        b.fragment(String.valueOf(f.getLastModified()));
        return b.build().toString();
    }

    /**
     * APKs loaded from a file are keyed by authority "apk" and their absolute path; installed apps
     * by "app" and "/" plus the package name. The fragment is the last update time.
     */
    public static String buildAppItemUri(AppInfo f) {
        final Uri.Builder b = new Uri.Builder();
        b.scheme(StorageLocation2.APP.getKey());
        if(f.isFromFile()) {
            b.authority("apk");
            b.path(f.getApkFile().getAbsolutePath());
        } else {
            b.authority("app");
            b.path("/" + f.getPackageName());
        }
        b.fragment(String.valueOf(f.getLastUpdateTime()));
        return b.build().toString();
    }

	/**
	 * A null key throws NullPointerException.
	 */
	public static boolean isDirectoryKey(String key) {
		return key.startsWith("dir_");
	}

	/**
	 * Returns null when neither table knows the extension. A null extension misses the HashMap and
	 * then throws NullPointerException at toLowerCase.
	 */
	public static String getMimeType(String extension) {
		String type = mimeTypes.get(extension);
		if(type == null) {
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			type = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
		}
		return type;
	}

	public static String getMimeTypeForPath(String path) {
		String name = PathUtils.getFileName(path);
		String ext = PathUtils.getExtension(name);
		return getMimeType(ext);
	}

	/**
	 * Directories always get "application/x-directory"; for files the extension lookup wins, and
	 * mimeType is returned only when the extension is null or unknown.
	 */
	public static String resolveMimeType(FileItem f, String mimeType) {
		if(f.isDirectory()) {
			return "application/x-directory";
		} else {
			String ext = f.getExtension();
			if(ext != null) {
				String t = getMimeType(ext);
				if(t != null) {
					return t;
				}
			}
		}
		return mimeType;
	}

	/**
	 * Returns null for null input and the same list for a null order; otherwise a new list is
	 * returned and the input is left unchanged.
	 */
	public static List<FileItem> sortFiles(List<FileItem> files, SortOrder sortOrder) {
		if(files == null) {
			return null;
		}
		if(sortOrder == null) {
			return files;
		}
		Comparator<FileItem> c = sortOrder.getComparator();

		// Partitioning keeps the input order within each group, so with a null comparator the
		// result is just directories then files in their original order.
		if(sortOrder.isSeparate()) {
			List<FileItem> directories = new ArrayList<>();
			List<FileItem> otherFiles = new ArrayList<>();

			for(FileItem file: files) {
				if(file.isDirectory()) {
					directories.add(file);
				} else {
					otherFiles.add(file);
				}
			}
			List<FileItem> sorted = new ArrayList<>();

			if(c != null) {
	            try {
	                Collections.sort(directories, c);
	                Collections.sort(otherFiles, c);
	            } catch(IllegalArgumentException e) {
	            	if(files.size() > 0) {
		            	FileItem f = files.get(0);
		                Reporter.newReport().message("FUSORT1!!!:").severe().exception(e)
		                .extra(f.getLocation().getLabel() + ":" + c.getClass().getName() + ":" + e.getMessage()).send();
	            	} else {
		                Reporter.newReport().message("FUSORT2!!!:")
		                .extra(c.getClass().getName() + ":" + e.getMessage()).send();
	            	}
	            }
			}
			// directories first, then the other files
			sorted.addAll(directories);
			sorted.addAll(otherFiles);
			files = sorted;
		} else {
			List<FileItem> sortedFiles = new ArrayList<>(files);
			if(c != null) {
				try {
					Collections.sort(sortedFiles, c);
				} catch(IllegalArgumentException e) {
			            Reporter.newReport().message("FUSORT3!!!:")
			            .extra(c.getClass().getName() + ":" + e.getMessage()).send();
				}
			}
			files = sortedFiles;
		}
		return files;
	}


	/**
	 * Only picks a name; nothing is created, so another writer can take the same name before the
	 * caller uses it.
	 */
	public static FileItem createUniqueTempFile(FileSystem fs, FileItem f) throws StorageException {
		FileItem r;
		int seq = 0;
		// tries <path>.0.tmp, <path>.1.tmp, ... until one does not exist
		while(true) {
			r = fs.getFile(f.getPath() + "." + seq++ + ".tmp");
			if(!r.exists()) {
				break;
			}
		}
		return r;
	}

	/**
	 * Example: "report.pdf" becomes "report" + copy_postfix + ".pdf"; if that exists, the same
	 * base with " (2)", then " (3)", before ".pdf". A name without a dot gets an empty extension,
	 * and ".bashrc" splits at index 0 into an empty base and extension ".bashrc". The returned
	 * item is not created.
	 */
	public static FileItem createCopyFile(Context c, FileSystem fs, FileItem f) throws StorageException {
		String parent = f.getParentPath();
		String name = f.getName();
		String basename = name;
		String ext = "";
		int dot = name.lastIndexOf('.');
		if(dot >= 0) {
			basename = name.substring(0, dot);
			ext = name.substring(dot);
		}
		basename += c.getString(R.string.copy_postfix);
		FileItem target = fs.getFile(PathUtils.joinPath(parent, basename + ext));
		int postfix = 2;
		while(target.exists()) {
			target = fs.getFile(PathUtils.joinPath(parent, basename + " (" + postfix + ")" + ext));
			postfix++;
		}
		return target;
	}

	public static boolean canTransfer(FileItem source, FileItem dest) {
		// Checked before isSameStorage, so for two local items the answer comes from
		// LocalFileHelper alone. Otherwise a different location or index rules out a transfer, SMB
		// also needs the same server, and any other pair on the same storage is accepted.
		if(isLocalFile(source) && isLocalFile(dest)) {
			// local to local
			return LocalFileHelper.isSameLocation(source, dest);
		} else if(!FileUtils.isSameStorage(source, dest)) {
			return false;
		} else if(isLocalFile(source)) {
			return LocalFileHelper.isSameLocation(source, dest);
		} else if(source.getLocation() ==  StorageLocation2.SMB) {
			return SmbFileSystem.isSameServer(source, dest);
		} else {
			return true;
		}
	}

	public static boolean isSameStorage(FileItem source, FileItem dest) {
		return source.getLocation() ==  dest.getLocation() && source.getLocationIndex() == dest.getLocationIndex();
	}

	/**
	 * Counts slashes in the path relative to its storage root and subtracts one, e.g. "/docs/x"
	 * has two slashes and gives 1; a null relative path gives -1.
	 */
	public static int getDepth(FileItem dir) {
		int r = -1;
		String path = PathUtils.toRelativePath(dir.getStoragePath(), dir.getPath(), dir.isDirectory());
		if(path != null) {
			for(int i = 0 ; i < path.length(); i++) {
				if(path.charAt(i) == '/') {
					r++;
				}
			}
			return r;
		}
		return -1;
	}

	/**
	 * init selects the short format for both methods below.
	 */
	public static String formatFreeSize(Context context, long l, boolean init) {
		return context.getString(R.string.free_size, init ? formatShortSize(context, l) : formatSize(context, l));
	}
	public static String formatUsedTotal(Context context, long totalSize, long usedSize, boolean init) {
		return init ? String.format("%s / %s", formatShortSize(context, usedSize), formatShortSize(context, totalSize)) : 
			String.format("%s / %s", formatSize(context, usedSize), formatSize(context, totalSize));
	}

	public static String formatSize(Context c, long size){
	    return Formatter.formatFileSize(c, size);
	}

	public static String formatShortSize(Context c, long size){
	    return Formatter.formatShortFileSize(c, size);
	}

	/**
	 * Used space is total minus usable space; e.g. total 100 and usable 25 give (75*100)/100 = 75,
	 * with integer division truncating. A total of 0, which File reports for a path that does not
	 * exist, gives -1.
	 */
	public static int getUsedPercent(String path) {
		File p = new File(path);
    	long total = p.getTotalSpace();
    	long used = total - p.getUsableSpace();
    	if(total != 0) {
        	return (int)((used * 100)/total);
    	} else {
    		return -1;
    	}
	}
	
	public static boolean isLocalFile(FileItem f) {
		return f instanceof LocalFileInfo;
	}

	public static boolean isArchiveFile(FileItem f) {
		return f instanceof ArchiveFileItem;
	}

	/**
	 * An empty list returns true.
	 */
	public static boolean allLocal(List<FileItem> fileList) {
		for(FileItem f: fileList) {
			if(!(f instanceof LocalFileInfo)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * "image/png" gives "image"; a type without a slash is returned whole.
	 */
	private static String getFirstSegment(String t) {
		if(t.contains("/")) {
			return t.substring(0, t.indexOf('/'));
		}
		return t;
	}
	public static String commonMimeType(List<FileItem> files) {
		// returns application/octet-stream as default.
		String result = null;
		for(FileItem  f: files) {
			String type = f.getMimeType();
			if(TextUtils.isEmpty(type)) {
				return "application/octet-stream";
			}
			if(result != null) {
				if(!result.equals(type)) {
					String resultType = getFirstSegment(result);
					if(!resultType.equals(getFirstSegment(type))) {
						return "application/octet-stream";
					} else {
						type = resultType + "/*";
					}
				}
			}
			result = type;
		}
		return result == null? "application/octet-stream" : result;
		
	}

	public static boolean containsDirectory(List<FileItem> fileList) {
		for(FileItem f: fileList) {
			if(f.isDirectory()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The name filter is a case-insensitive substring test, and a null or empty filter keeps every
	 * name. Non-hidden items that pass it are always kept; hidden ones only with showHidden.
	 */
	@SuppressLint("DefaultLocale")
	public static List<FileItem> filterFiles(List<FileItem> files, String filter, boolean showHidden, boolean skipAndroidFolder) {
		if(files == null) {
			return null;
		}
		List<FileItem> result = new ArrayList<>();
		for(FileItem file: files) {
			if(!TextUtils.isEmpty(filter) && !file.getName().toLowerCase().contains(filter.toLowerCase())) {
				continue;
			}
			if(file.isHidden()) {
				if(showHidden) {
					if(!skipAndroidFolder) {
						result.add(file);
					} else {
						// With skipAndroidFolder set, hidden items are kept only if
						// RecycleBin.isRecycledItem returns false for them and they are not
						// named ".android_secure".
						if(!RecycleBin.isRecycledItem(file) && !".android_secure".equals(file.getName())) {
							result.add(file);
						}
					}
				}
			} else {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * Up to date means same length and a strictly newer modification time than the item.
	 */
	public static boolean isUpToDate(File dest, FileItem f) {
		return dest.exists() && dest.length() == f.getSize() && dest.lastModified() > f.getLastModified();
	}

	// counts non-hidden files below the given directory
	public static int countFiles(File file, FilenameFilter f) {
		// A plain file counts as 1 even if it is hidden or the filter would reject it.
		if(!file.isDirectory()) {
			return 1;
		}
		// An explicit stack keeps deep trees from growing the call stack. The FilenameFilter also
		// applies to directories, so a rejected directory is not descended, and hidden directories
		// are skipped with their whole subtree.
		Stack<File> stack = new Stack<>();
		stack.push(file);
		int result = 0;

		while(stack.size() > 0) {
			File dir = stack.pop();
			File[] files = dir.listFiles(f);
			// listFiles returns null for unreadable directories; they add nothing.
			if(files != null) {
				for(File current: files) {
					if(current.getName().startsWith(".")) {
						continue;
					}
					if(current.isDirectory()) {
						stack.push(current);
					} else {
						result++;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Same walk as countFiles, but it sums lengths; a plain file returns its own length even if
	 * hidden.
	 */
	public static long calculateSize(File file, FilenameFilter f) {
		if(!file.isDirectory()) {
			return file.length();
		}
		Stack<File> stack = new Stack<>();
		stack.push(file);
		long result = 0;

		while(stack.size() > 0) {
			File dir = stack.pop();
			File[] files = dir.listFiles(f);
			if(files != null) {
				for(File current: files) {
					if(current.getName().startsWith(".")) {
						continue;
					}
					if(current.isDirectory()) {
						stack.push(current);
					} else {
						result += current.length();
					}
				}
			}
		}
		return result;
	}

	public static boolean isWritable(String path) {
		File file = new File(path, ".filemanger_wite_test");
		boolean result = false;
		// The result is what delete returns, and any exception, such as an IOException from
		// createNewFile, gives false.
		try {
			file.createNewFile();
			result = file.delete();
		} catch(Exception e) {
			result = false;
		}
		return result;
	}


	public static boolean hasViewer(Context context, FileItem f) {
		final PackageManager packageManager = context.getPackageManager();
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String ext = f.getExtension();
		// Items without an extension count as having no viewer, and no query is made.
		if(TextUtils.isEmpty(ext)) {
			return false;
		}
		intent.setDataAndType(IntentHelper.fileUri(context, f.getFile()), f.getMimeType());
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
		// true if any matching activity declares a path pattern containing the extension
		if (list != null && list.size() > 0) {
			ResolveInfo resolveInfo = null;
			IntentFilter filter = null;
			// Only activities whose intent filter has a path pattern containing the extension
			// count, e.g. extension "pdf" matches a pattern ending in ".pdf". Activities that
			// match by MIME type alone return false.
			for(ResolveInfo r: list) {
				resolveInfo = r;
				filter = resolveInfo.filter;
				if(filter != null) {
					Iterator<PatternMatcher> it = filter.pathsIterator();
					if(it != null) {
						while(it.hasNext()){
							PatternMatcher pm = it.next();
							String pattern = pm.getPath();
							if(pattern != null && pattern.contains(ext)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * With a null default, a missing extension is derived from the provider's MIME type.
	 */
	public static NameAndSize resolveFileInfo(Context context, Uri uri) {
		return resolveFileInfo(context, uri, null);
	}


	private static String getExtension(String mimeType) {
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}

	public static NameAndSize resolveFileInfo(Context context, Uri uri, String defExt) {
		String displayName = null;
		long displaySize = -1;
		
		// Column indexes 0 and 1 below follow this projection order.
		String[] projection = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		ContentResolver contentResolver = context.getContentResolver();
		try {
			Cursor cursor = contentResolver.query(uri, projection, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					displayName = cursor.getString(0);

					// A provider name without a dot gets an extension: the explicit defExt first,
					// else the one MimeTypeMap gives for the provider's type. For example, "IMG_1"
					// with type image/png becomes "IMG_1.png".
					if(!TextUtils.isEmpty(displayName) && !displayName.contains(".")) {
						if(defExt == null) {
							// defExt is kept, so the fallback below reuses it instead of asking
							// the provider again.
							defExt = getExtension(contentResolver.getType(uri));
						}
						if(defExt != null) {
							displayName = displayName + "." + defExt;
						}
					}
					// Names containing "/" are reduced to their last part.
					if(displayName != null && displayName.contains("/")) {
						displayName = PathUtils.getBaseName(displayName);
					}


					// Size stays -1 when the column is null, no row is found or the query fails.
					if(!cursor.isNull(1)) {
						displaySize = cursor.getLong(1);
					}
				}
				cursor.close();
			}
		} catch(RuntimeException e) {
		}
		// fall back to the last path segment of the uri
		if(TextUtils.isEmpty(displayName)) {
			String p = uri.getPath();
			// The last path segment of the URI is used as the name; it gets the default or
			// provider-derived extension only when it has none.
			displayName = PathUtils.getFileName(p);
			String ext = PathUtils.getExtension(displayName);
			if(TextUtils.isEmpty(ext)) {
				if(defExt == null) {
					defExt = getExtension(contentResolver.getType(uri));
				}
				if(defExt != null) {
					displayName = displayName + "." + defExt;
				}
			}
		}
		return new NameAndSize(displayName, displaySize);
	}
}
