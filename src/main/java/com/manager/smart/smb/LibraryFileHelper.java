/*
 * Supplies file access for a single-category library view on local storage, wrapping the items it
 * creates in a FilteredFileItem that carries the category's extension filter. The view's root is
 * built by running the media scanner and reading its result from FileListCache; deeper folders are
 * listed by the parent helper and then filtered. Delete and rename keep that cached root list in
 * step. Thumbnails and orientation for a folder come from a cover file chosen inside it.
 */
package com.manager.smart.smb;

import android.annotation.SuppressLint;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.FileListCache;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.storage.MediaScanner;
import com.manager.smart.thumbnail.ContentImageLoader;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

public class LibraryFileHelper extends LocalFileHelper {

	private final static Logger logger2 = Logger
			.getLogger("FileManager.LibraryFileHelper");
	static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy:MM:dd HH:mm:ss", Locale.US);

	/**
	 * One shared filter per category, built once; a category without an entry gets a null filter,
	 * which listChildren here treats as accepting every name.
	 */
	private static final Map<FileCategory2, FilenameFilter> filters = new HashMap<FileCategory2, FilenameFilter>();

	static {
		filters.put(FileCategory2.IMAGE,
				new CategoryFilter(FileCategory2.IMAGE));
		filters.put(FileCategory2.VIDEO,
				new CategoryFilter(FileCategory2.VIDEO));
		filters.put(FileCategory2.AUDIO,
				new CategoryFilter(FileCategory2.AUDIO));
		filters.put(FileCategory2.TEXT, new CategoryFilter(FileCategory2.TEXT));
		filters.put(FileCategory2.PRESENTATION,
				new CategoryFilter(FileCategory2.PRESENTATION));
		filters.put(FileCategory2.SPREADSHEET,
				new CategoryFilter(FileCategory2.SPREADSHEET));
		filters.put(FileCategory2.ARCHIVE,
				new CategoryFilter(FileCategory2.ARCHIVE));
		filters.put(FileCategory2.GROUP_DOCUMENT,
				new CategoryFilter(FileCategory2.GROUP_DOCUMENT));
	}

	static class CategoryFilter implements FilenameFilter {

		FileCategory2 category;

		public CategoryFilter(FileCategory2 category) {
			this.category = category;
		}

		/**
		 * Rejects anything that is not a bare file name, then matches the extension against the
		 * category; for example, with IMAGE, "a.jpg" passes only if FileTypes lists that extension
		 * under IMAGE.
		 */
		@Override
		@SuppressLint("DefaultLocale")
		public boolean accept(File dir, String name) {
			if (!PathUtils.isFileNameOnly(name)) {
				return false;
			}
			String ext = PathUtils.getFileExtensionChecked(name);
			return FileTypes.hasExtension(ext, category);
		}
	}

	private FileCategory2 category;

	/**
	 * The storage folder the media scan indexes: the main storage's root.
	 */
	File getRootDir() {
		// Falls back to the platform's external storage directory when the main storage reports no
		// root path.
		String root = StoragePath.mainStorage.getRootPath();
		return root != null ? new File(root) : android.os.Environment.getExternalStorageDirectory();
	}

	/**
	 * Resolved lazily from the storage location and then kept for the helper's lifetime.
	 */
	public FileCategory2 getLibraryCategory() {
		if (this.category == null) {
			this.category = FileTypes.getCategoryForLocation(getStorage());
		}
		return this.category;
	}

	@Override
	public FileItem getFile(String location) {
		return new FilteredFileItem(this, new File(location), filters.get(getLibraryCategory()),null);
	}

	public FileItem fromFile(File file,StoragePath root) {
		return new FilteredFileItem(this, file, filters.get(getLibraryCategory()),root);

	}

	/**
	 * An empty directory may still sit in the cached root list left by the media scan, so before
	 * the actual delete it is removed, matched by path through FilteredFileItem.equals, from a
	 * copy of that list. The copy is stored back only if an entry was removed.
	 */
	@Override
	public void deleteFile(FileItem fileInfo) throws StorageException {
		if (fileInfo.isDirectory()
				&& listChildren(fileInfo).size() == 0) {
			FileItem parent = getFile(getRootPath());
			List<FileItem> items = FileListCache.getInstance().getFileList(
					parent);
			if (items != null) {
				List<FileItem> modifiedItems = new ArrayList<FileItem>(items);
				if (modifiedItems.remove(fileInfo)) {
					FileListCache.getInstance()
							.putFileList(parent, modifiedItems);
				}
			}
		}

		super.deleteFile(fileInfo);
	}

	@Override
	public void move(FileItem fileSrc, FileItem fileDest, Cancelable c,
			ProgressListener listener) throws StorageException,
			CancelledException {
		super.move(fileSrc, fileDest, c, listener);

		// A shared parent means a rename: the old entry is swapped for a fresh item at the new
		// path in a copy of the cached root list, and the copy replaces the cached one.
		if (fileSrc.getParentPath().equals(fileDest.getParentPath())) {
			FileItem parent = getFile(getRootPath());
			List<FileItem> items = FileListCache.getInstance().getFileList(
					parent);
			if (items != null && items.contains(fileSrc) ) {
				List<FileItem> modifiedItems = new ArrayList<FileItem>(items);
				modifiedItems.remove(fileSrc);
				modifiedItems.add(getFile(fileDest.getPath()));
				FileListCache.getInstance().putFileList(parent, modifiedItems);
			}
		}

	}

	/**
	 * At the root, this blocks until the media scan of the main storage completes and returns the
	 * list the scan left in the cache; an interruption or scan failure is printed and leaves the
	 * empty list. Elsewhere, children from the local listing are kept only if the folder's filter
	 * accepts their name, and each is rewrapped with that filter.
	 */
	@Override
	public List<FileItem> listChildren(FileItem fileInfo)
			throws StorageException {
		FilteredFileItem folder = (FilteredFileItem) fileInfo;
		List<FileItem> fileInfos = new ArrayList<FileItem>();

		if (PathUtils.isRootFile(fileInfo)) {
			try {
				MediaScanner.scan(getRootDir(), null).await();
				fileInfos = FileListCache.getInstance().getFileList(fileInfo);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

		} else {
			List<FileItem> children = super.listChildren(folder);
			if (children != null) {
				for (FileItem info : children) {
					FilenameFilter type = folder.getFilenameFilter();
					if (type == null
							|| type.accept(folder.getFile(), info.getName())) {
						fileInfos.add(new FilteredFileItem(this, (LocalFileInfo) info, type));
					}
				}
			}
		}

		return fileInfos;
	}

	/**
	 * Only media locations get image URIs; folders use a media URI and files a local one.
	 */
	@Override
	public String getImageUri(FileItem fileInfo) {
		if (!StorageLocation2.isMediaType(getStorage())) /* Only Media */
			return null;
		if (fileInfo.isDirectory()) {
			return FileUtils.buildMediaUri(fileInfo);
		}
		return FileUtils.buildLocalUri(fileInfo);
	}

	/**
	 * For a directory key, the stream is the cover file's content. The cached root entry, which
	 * can carry an alias and root, is preferred over a freshly built item. With no cover file, an
	 * empty stream is returned.
	 */
	@Override
	public InputStream openStream(String resource, String path) {
		InputStream is;
		if (resource != null && FileUtils.isDirectoryKey(resource)) {
			// A directory is represented by one of its child files
			FilteredFileItem file = findCachedItem(path);
			if (file == null) {
				file = (FilteredFileItem) getFile(path);
			}

			FileItem child = findCoverFile(file);

			if (child != null) {
				return super.openStream(resource, child.getPath());
			} else {
				return ContentImageLoader.createEmptyStream();
			}

		} else {
			is = super.openStream(resource, path);
		}

		return is;
	}

	@Override
	public int getOrientation(String resource, String path) {
		int orientation;
		// Mirrors openStream: a directory reports its cover file's orientation, or 0 when it has
		// none.
		if (resource != null && FileUtils.isDirectoryKey(resource)) {
			// A directory is represented by one of its child files
			FilteredFileItem file = findCachedItem(path);
			if (file == null) {
				file = (FilteredFileItem) getFile(path);
			}
			FileItem child = findCoverFile(file);

			if (child != null) {
				orientation = super.getOrientation(resource, child.getPath());
			} else {
				orientation = 0;
			}

		} else {
			orientation = super.getOrientation(resource, path);
		}

		return orientation;
	}

	/**
	 * Linear search by path in the cached root list; returns null when nothing is cached or no
	 * entry matches.
	 */
	private FilteredFileItem findCachedItem(String path) {
		FilteredFileItem cachedFile = null;
		FilteredFileItem parent = (FilteredFileItem) getFile(getRootPath());
		List<FileItem> cachedList = FileListCache.getInstance()
				.getFileList(parent);
		if (cachedList == null) {
			return null;
		}
		for (FileItem cached : cachedList) {
			if (cached.getPath().equals(path)) {
				cachedFile = (FilteredFileItem) cached;
				break;
			}
		}
		return cachedFile;
	}

	/**
	 * Returns the file that represents the given directory. For audio
	 * folders whose representative file cannot be opened, the first image
	 * in the directory is used instead.
	 */
	public FileItem findCoverFile(FileItem info) {
		FileItem childInfo = findNewestChild(info);
		if(this.getStorage() == StorageLocation2.AUDIO && childInfo != null) {
			// The stream only tests whether the audio file can be opened, so it is closed at once
			// when it opens.
			InputStream is = openAudioStream(childInfo.getPath());
			if(is == null) {
				childInfo = findFirstImage(info);	
			} else {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			
		}
		return childInfo;
	}

	/**
	 * An alias naming an existing file in the folder wins. Otherwise, all category-matching files
	 * are listed and sorted newest first, and the first one is taken, or null when none match.
	 */
	private FileItem findNewestChild(FileItem info) {
		FilenameFilter filter = filters.get(getLibraryCategory());
		FilteredFileItem fileInfo = (FilteredFileItem)  info;

	
		String alias =  ((FilteredFileItem)  info).getAlias();
		StoragePath root = ((FilteredFileItem) info).getRoot();

		if (alias != null) {
			File infile = new File(fileInfo.getFile(), alias);
			if (infile.exists()) {
				return new FilteredFileItem(this, infile, filter, root);
			}
		}

		logger2.fine("WARN : GetFirstFileInfoFromDirectory ListFiles");

		File[] lastModifiedFile = (((FilteredFileItem) info).getFile())
				.listFiles(filter);

		List<FileItem> childs = new ArrayList<FileItem>();
		for (File infile : lastModifiedFile) {
			childs.add(new FilteredFileItem(this, infile, filter, root));
		}
		// Sort by date, descending
		List<FileItem> fileInfos = FileUtils.sortFiles(childs,
				SortOrder.fromName("DateDown"));
		FileItem mediaFile = fileInfos != null && fileInfos.size() > 0 ? fileInfos
				.get(0) : null;
		return mediaFile;
	}

	/**
	 * Returns the first image in File.listFiles order, which is unsorted, or null when the folder
	 * has none.
	 */
	private FileItem findFirstImage(FileItem info) {
		FilenameFilter filter = filters.get(FileCategory2.IMAGE);

		File[] fileInfos = ((FilteredFileItem) info).getFile()
				.listFiles(filter);
		if (fileInfos.length > 0) {
			return new FilteredFileItem(this, fileInfos[0], filter, ((FilteredFileItem) info).getRoot());
		}
		return null;

	}


}
