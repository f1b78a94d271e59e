/*
 * Catalogs every place the app can browse as enum constants: local volumes, media libraries,
 * remote protocols, cloud services, USB, analysis and recycle views. Each constant carries a
 * display fragment class, a FileSource class, a root path, a preference key, a parent group and a
 * default sort. Constants with a null parent are group heads or stand alone, and children point at
 * their head. Fixed static lists back the membership tests, and lookups go by label or through a
 * lazily built alias map. Mount and availability checks ask LocalManager and StorageVolumes about
 * MAINSTORAGE, SDCARD and the USB kinds.
 */
package com.manager.smart;

import android.content.Context;
import android.os.Environment;

import com.manager.smart.cache.LocalManager;
import com.manager.smart.fragment.AppCacheFragment;
import com.manager.smart.fragment.AppTabsFragment;
import com.manager.smart.fragment.ArchiveFragment;
import com.manager.smart.fragment.BaseFileFragment;
import com.manager.smart.fragment.BoxFragment;
import com.manager.smart.fragment.CloudListFragment;
import com.manager.smart.fragment.DropboxFragment;
import com.manager.smart.fragment.FtpFragment;
import com.manager.smart.fragment.FtpServerFragment;
import com.manager.smart.fragment.GoogleDriveFragment;
import com.manager.smart.fragment.LargeFilesFragment;
import com.manager.smart.fragment.LargeFoldersFragment;
import com.manager.smart.fragment.LibraryFragment;
import com.manager.smart.fragment.NewFilesFragment;
import com.manager.smart.fragment.OneDriveFragment;
import com.manager.smart.fragment.RecycleBinCardFragment;
import com.manager.smart.fragment.RecycleBinFragment;
import com.manager.smart.fragment.RemoteFragment;
import com.manager.smart.fragment.SftpFragment;
import com.manager.smart.fragment.SmbFragment;
import com.manager.smart.fragment.StorageAnalysisFragment;
import com.manager.smart.fragment.StorageFragment;
import com.manager.smart.fragment.UsbDocumentFragment;
import com.manager.smart.fragment.UsbFragment;
import com.manager.smart.fragment.UsbStorageFragment;
import com.manager.smart.fragment.WebDavFragment;
import com.manager.smart.fragment.YandexFragment;
import com.manager.smart.icon.LocationIcons;
import com.manager.smart.smb.ArchiveViewerStorage;
import com.manager.smart.smb.BoxFileHelper;
import com.manager.smart.smb.CachedFileProvider;
import com.manager.smart.smb.CachedFolderProvider;
import com.manager.smart.smb.DriveCacheProvider;
import com.manager.smart.smb.DropboxClient;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSource;
import com.manager.smart.smb.FilteredFileItem;
import com.manager.smart.smb.FtpClient;
import com.manager.smart.smb.GoogleDriveClient;
import com.manager.smart.smb.LibraryFileHelper;
import com.manager.smart.smb.LocalFileHelper;
import com.manager.smart.smb.LocalFileSource;
import com.manager.smart.smb.OneDriveStorage;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.RecycleBin;
import com.manager.smart.smb.SftpFileHelper;
import com.manager.smart.smb.SmbFileSystem;
import com.manager.smart.smb.StorageFactory;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.StorageRoot;
import com.manager.smart.smb.UsbStorage;
import com.manager.smart.smb.WebDavFileSystem;
import com.manager.smart.smb.YandexStorage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public enum StorageLocation2 {
	// home
    HOME("home", StorageFragment.class, null, null, null,null,true,false,false,null),
    
    // local
    LOCAL("local", null, null, null, null,null,false,false,false,null),
    /**
     * Main storage and SD card leave rootPath null and are the only entries with hasAnalysis set.
     */
    MAINSTORAGE("main", UsbFragment.class, LocalFileHelper.class, null, "local", LOCAL, false, true,true,"NameUp"),
    SDCARD("sdcard", UsbFragment.class, LocalFileHelper.class, null, "local", LOCAL, false, true,true,"NameUp"),
    /**
     * The Downloads path is read from Environment once, when the enum class initializes, and kept
     * as this constant's root path.
     */
    DOWNLOAD("download", UsbFragment.class, LocalFileHelper.class, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "local", LOCAL, false, true,false,"DateDown"),
    SYSTEM("system", UsbFragment.class, LocalFileHelper.class, "/", "local", LOCAL, false, true,false,"NameUp"),
    USBMOUNT("usbmount", UsbFragment.class, LocalFileHelper.class, null, "local", LOCAL, false, true,false,"NameUp"),
    USBVOLUME("usbvolume", UsbFragment.class, LocalFileHelper.class, null, "local", LOCAL, false, true,false,"NameUp"),
    
    // library
    LIBRARY("library", null, null, null, null, null,false,false,false,null),
    IMAGE("image", LibraryFragment.class, LibraryFileHelper.class, "/", "image", LIBRARY, false, true,false,"DateDown"),
    AUDIO("audio", LibraryFragment.class, LibraryFileHelper.class, "/", "audio", LIBRARY, false, true,false,"DateDown"),
    VIDEO("video", LibraryFragment.class, LibraryFileHelper.class, "/", "video", LIBRARY, false, true,false,"DateDown"),
    /**
     * DOCUMENT and ARCHIVE share the key "local", which fromAlias forces to SYSTEM, so no alias
     * resolves to them.
     */
    DOCUMENT("document", LibraryFragment.class, LibraryFileHelper.class, "/", "local", LIBRARY, false, true,false,"DateDown"),
    ARCHIVE("archive", LibraryFragment.class, LibraryFileHelper.class, "/", "local", LIBRARY, false, true,false,"DateDown"),    
    FAVORITE("favorite", null, null, null, null, null, false, false,false,"NameUp"),
    /**
     * NEW_FILES has no parent and requires permission, so isAccessibleBy accepts any item for it.
     */
    NEW_FILES("new_files", NewFilesFragment.class, LocalFileSource.class, "/", "new_files", null, true, false,false,"TypeUp"),
    // remote
    REMOTE("remote", RemoteFragment.class, null, null, null, null,false,false,false,null),
    /**
     * Remote protocols sit under REMOTE but also appear in cloudTypes, so isCloudProvider is true
     * for them while isUnderCloud is false.
     */
    FTP("FTP", FtpFragment.class, FtpClient.class, "/", "ftp", REMOTE, true, true, false,"NameUp"),
    SFTP("SFTP", SftpFragment.class, SftpFileHelper.class, "/", "sftp", REMOTE, true, true, false,"NameUp"),
    SMB("SMB", SmbFragment.class, SmbFileSystem.class, "/", "smb", REMOTE, true, true, false,"NameUp"),
    WEBDAV("webdav", WebDavFragment.class, WebDavFileSystem.class, "/", "webdav", REMOTE, true, true, false,"NameUp"),

    // cloud
    CLOUD("cloud", CloudListFragment.class, null, null, null, null,false,false,false,null),
    DROPBOX("dropbox", DropboxFragment.class, DropboxClient.class, "/", "dropbox", CLOUD, true, true,false,"NameUp"),
    GOOGLEDRIVE("googledrive", GoogleDriveFragment.class, GoogleDriveClient.class, "/", "googledrive", CLOUD, true, true,false,"NameUp"),
    ONEDRIVE("onedrive", OneDriveFragment.class, OneDriveStorage.class, "/", "onedrive", CLOUD, true, true,false,"NameUp"),
    /**
     * The label "yandexdisk" differs from the key "yandex", so fromLabel and fromAlias need
     * different strings for this entry.
     */
    YANDEX("yandexdisk", YandexFragment.class, YandexStorage.class, "/", "yandex", CLOUD, true, true,false,"NameUp"),
    BOX("box", BoxFragment.class, BoxFileHelper.class, "/", "box", CLOUD, true, true,false,"NameUp"),

    // tab
    APP("app", AppTabsFragment.class, null, null, "apps", null, false, true, false,"NameUp"),

    // services
    SERVER("server", FtpServerFragment.class, null, null, null, null,false,false, false,null), 
    /**
     * resolveViewId maps every ARCHIVE_VIEWER id to 0, so all archive views share one settings
     * file.
     */
    ARCHIVE_VIEWER("archiveviewer", ArchiveFragment.class, ArchiveViewerStorage.class, "/", "archiveviewer", null, false, true, false,"NameUp"),

    // debug
    ADD_NETWORK("add_network", null, null, null, null, null,false, false, false,null),
    DEBUG("debug", null, null, null, null, null,false, false, false,null),

	// raw usb
    USBSTORAGE("usb", UsbStorageFragment.class, UsbStorage.class, "/", "usb", null, false, true, false,"NameUp"),

    // usb documents
    USBDOCUMENT("usbdocument", UsbDocumentFragment.class, StorageRoot.class, "/", "usbdoc", null, false, true,false,"NameUp"),

	// storage analysis
	STORAGE_ANALYSIS("storage_analysis",StorageAnalysisFragment.class,null,null,null,null,false,false,false,null),
	/**
	 * These three children of STORAGE_ANALYSIS are hidden, sort by "SizeDown", and are the entries
	 * isStorageAnalysis accepts.
	 */
	LARGE_FILES("large_files",LargeFilesFragment.class,CachedFolderProvider.class,"/","local",STORAGE_ANALYSIS, false,false,false,"SizeDown"),
	LARGE_FOLDERS("large_folders",LargeFoldersFragment.class,CachedFileProvider.class,"/","local",STORAGE_ANALYSIS, false,false,false,"SizeDown"),
	APP_CACHES("app_cache",AppCacheFragment.class,DriveCacheProvider.class,"/","local",STORAGE_ANALYSIS,false,false,false,"SizeDown"),

	// recycle
	RECYCLE_BIN("recycle_bin",RecycleBinFragment.class,RecycleBin.class,"/","recyclebin",null,false,false,false,"DateDown"),
	RECYCLE_BIN_CARD("reycle_bin_card",RecycleBinCardFragment.class,null,null,null,null,false,false,false,null),

	// internal
	LAST("",null,null,null,null,null,false,false,false,null);


    /**
     * Identifier returned by toString and matched by fromLabel and fromName; every constant here
     * has a distinct one.
     */
    private final String label;
    /**
     * Group head this entry belongs to, or null for heads and standalone entries.
     */
    private StorageLocation2 parent;
    private String rootPath;
    /**
     * Read only by isAccessibleBy, where true accepts every item.
     */
    private boolean permissionRequired;
    private boolean visible;
    /**
     * Preference and alias key; several entries share "local" and some are null, and a null key
     * makes getDirKey return "dir_null".
     */
    private String key;
    /**
     * Sort name ViewSettings.getSortType uses when nothing is stored; null for group heads and
     * several other entries.
     */
    private String defaultSort;
    /**
     * Fragment that displays the location and FileSource implementation that reads it; both are
     * null for group heads.
     */
    private Class<? extends BaseFileFragment> browserClass;
    private Class<? extends FileSource> storageClass;
	private boolean hasAnalysis;

	/**
	 * Lists from Arrays.asList are fixed-size; the tests below use contains, which scans linearly
	 * and returns false for null.
	 */
	static final List<StorageLocation2> cloudTypes = Arrays.asList(new StorageLocation2[]{
            FTP, SFTP, SMB,WEBDAV,DROPBOX,GOOGLEDRIVE,ONEDRIVE,YANDEX,BOX
    });
	static final List<StorageLocation2> remoteTypes = Arrays.asList(new StorageLocation2[]{
            FTP, SFTP, SMB,WEBDAV
    });
	static final List<StorageLocation2> localTypes = Arrays.asList(new StorageLocation2[]{
			MAINSTORAGE,SDCARD,DOWNLOAD,SYSTEM,USBMOUNT,USBVOLUME
    });
	/**
	 * SDCARD counts as removable here, while the instance isRemovable asks the volume status for
	 * it instead.
	 */
	static final List<StorageLocation2> removableTypes = Arrays.asList(new StorageLocation2[]{
			SDCARD,USBMOUNT,USBVOLUME
	});
	static final List<StorageLocation2> usbTypes = Arrays.asList(new StorageLocation2[]{
			USBDOCUMENT
	});
	static final List<StorageLocation2> libraryTypes = Arrays.asList(new StorageLocation2[]{
			IMAGE,VIDEO,AUDIO,DOCUMENT,ARCHIVE
	});
	/**
	 * Backs isFileBrowsable: the two primary volumes, Downloads, new files and the five libraries.
	 */
	static final List<StorageLocation2> mediaTypes = Arrays.asList(new StorageLocation2[]{
			MAINSTORAGE, SDCARD, DOWNLOAD, NEW_FILES,
			IMAGE, VIDEO, AUDIO, DOCUMENT, ARCHIVE
	});

	static final List<StorageLocation2> analysisTypes = Arrays.asList(new StorageLocation2[]{
			REMOTE, CLOUD, STORAGE_ANALYSIS, LARGE_FILES,
			LARGE_FOLDERS, APP_CACHES, RECYCLE_BIN_CARD,
			RECYCLE_BIN,
	});

	/**
	 * Arguments follow the enum table's columns: label, fragment, storage class, root path, key,
	 * parent, permission flag, visibility, analysis flag, default sort.
	 */
	StorageLocation2(String label, Class<? extends BaseFileFragment> browserClass, Class<? extends FileSource> storageClass,String rootPath, String key, StorageLocation2 parent, boolean permissionRequired, boolean visible,boolean hasAnalysis,String defaultSort) {
        this.label = label;
        this.rootPath = rootPath;
        this.parent = parent;
        this.permissionRequired = permissionRequired;
        this.visible = visible;
        this.key = key;
        this.defaultSort = defaultSort;
        this.browserClass = browserClass;
        this.storageClass = storageClass;
        this.hasAnalysis = hasAnalysis;
    }

    public String getLabel() {
        return label;
    }

    public int getTitleResId() {
        return LocationIcons.getLocationNameRes(this);
    }

    public String getTitle(Context context) {
        return context.getString(getTitleResId());
    }

    public Class<? extends BaseFileFragment> getBrowserClass() {
        if(  HOME == this ) {
        }
        return browserClass;
    }

    public Class<? extends FileSource> getStorageClass() {
        return storageClass;
    }

    public String getRootPath() {
        return rootPath;
    }

    public StorageLocation2 getParent() {
        return parent;
    }

    public String getKey() {
        return key;
    }
    /**
     * Used with the bare key as a second alias in fromAlias, e.g. FTP gives "dir_ftp".
     */
    public String getDirKey() {
        return "dir_"+key;
    }
    public boolean isVisible() {
    	return visible;
    }
    
    public String getDefaultSort() {
    	return defaultSort;
    }

    @Override
    public String toString() {
        return this.label;
    }

    private boolean isPermissionRequired() {
        return permissionRequired;
    }

    //
    // Static utility methods
    //
    public static boolean isPrimaryStorage(StorageLocation2 location) {
        return location == MAINSTORAGE || location == SDCARD ;
    }
    /**
     * True only for the children of STORAGE_ANALYSIS, not for the head itself.
     */
    public static boolean isStorageAnalysis(StorageLocation2 location) {
        return location.getParent() == STORAGE_ANALYSIS;
    }

    public static boolean isCloudProvider(StorageLocation2 location) {
    	return cloudTypes.contains(location);
    }

    public static boolean isUnderCloud(StorageLocation2 location) {
    	return location.getParent() == CLOUD;
    }
    
    public static boolean isRemoteProtocol(StorageLocation2 location) {
    	return remoteTypes.contains(location);
    }
    
    public static boolean isLocalStorage(StorageLocation2 location) {
    	return localTypes.contains(location);
    }
    
    public static boolean isRemovable(StorageLocation2 location) {
    	return removableTypes.contains(location);
    }
    
    /**
     * Removable local volumes and USB documents pass through unchanged, MAINSTORAGE, DOWNLOAD and
     * SYSTEM paths become StoragePath.sdCard, and any other type yields null. For example, a
     * DOWNLOAD path returns StoragePath.sdCard and an FTP path returns null.
     */
    public static StoragePath filterAccessible(StoragePath path) {
    	StorageLocation2 type = path.getType();    	
    	if( isLocalStorage(type)) {
    		if( isRemovable(type) ) {
    			return path;
    		}
    		return StoragePath.sdCard;
    	}
		if( isUsbDocument(type) ) {
			return path;
		}
    	return null;
    }

	/**
	 * Covers SDCARD, USBMOUNT, USBVOLUME and USBDOCUMENT but not USBSTORAGE; isAnyUsb is the test
	 * that includes USBSTORAGE.
	 */
	public static boolean isUsbStorage(StorageLocation2 location) {
		return isRemovable(location) || location == USBDOCUMENT;
	}

	public static boolean isRemovableSource(StorageLocation2 location) {
		return isUsbStorage(location);
	}

	public static boolean isUsbDocument(StorageLocation2 location) {
    	return usbTypes.contains(location);
    }
    
    public static boolean isLibrary(StorageLocation2 location) {
    	return libraryTypes.contains(location);
    }

    public static boolean isFileBrowsable(StorageLocation2 location) {
    	return mediaTypes.contains(location);
    }
    
    /**
     * Returns the shared list itself: add and remove throw UnsupportedOperationException, but set
     * would change it for every caller.
     */
    public static List<StorageLocation2> getLibraryTypes() {
    	return libraryTypes;
    }

	public static List<StorageLocation2> getAnalysisTypes() {
		return analysisTypes;
	}

    /**
     * Case-sensitive linear scan: "FTP" returns FTP, while "ftp" and null return null.
     */
    public static synchronized StorageLocation2 fromLabel(String label) {
    	for(StorageLocation2 type: values() ) {
    		if( type.getLabel().equals(label)) {
    			return type;
    		}
    	}
    	return null;
    }

    /**
     * Built on the first fromAlias call, under that method's lock.
     */
    static HashMap<String, StorageLocation2> lookupByAlias = null;
    public static synchronized StorageLocation2 fromAlias(String alias) {
    	if( lookupByAlias == null ) {
	    	lookupByAlias = new HashMap<String,StorageLocation2>();
	    	// Each non-null key is mapped bare and with "dir_"; when keys repeat, the constant
	    	// later in values() order overwrites the earlier one.
	    	for(StorageLocation2 type: values() ) {
	    		if( type.getKey()!=null){
	    			lookupByAlias.put(type.getKey(), type);
	    			lookupByAlias.put(type.getDirKey(), type);
	    		}
	    	}
	    	// alias
			lookupByAlias.put("local", SYSTEM);
			lookupByAlias.put(SYSTEM.getDirKey(), SYSTEM);
	    }
    	return lookupByAlias.get(alias);
    }

	public static boolean isMediaType(StorageLocation2 location) {
		return location == IMAGE || location == VIDEO || location == AUDIO;
	}

	public static StorageLocation2 fromName(String text) {
		for(StorageLocation2 type: values() ) {
			if( type.getLabel().equals(text) ) {
				return type;
			}
		}
		return null;
	}

	/**
	 * If StorageFactory has remote storage for this type, the title comes from account id;
	 * otherwise it is the localized location name.
	 */
	public static String getTitle(Context context, StorageLocation2 location, int id) {
		StorageFactory sf = StorageFactory.getRemoteStorage(context,location);
		if( sf!=null)  {
			return sf.get(id).getTitle();
		}
		return location.getTitle(context);
	}

	/**
	 * Only a provider returned by StorageFactory.getCloudProvider supplies a subtitle, taken from
	 * account id's summary; otherwise null.
	 */
	public static String getSubtitle(Context context, StorageLocation2 location, int id) {
		StorageFactory sf = StorageFactory.getCloudProvider(context,location);
		if( sf!=null)  {
			return sf.get(id).getSummary();
		}
		return null;
	}

	/**
	 * Entries flagged permissionRequired accept any item; otherwise only a root item of a library
	 * is accepted. For example, IMAGE with its root item is true, and MAINSTORAGE with any item is
	 * false.
	 */
	public static boolean isAccessibleBy(StorageLocation2 type,FileItem item) {
		if( type.isPermissionRequired() ) {
			return true;
		}
		if ( PathUtils.isRootFile(item) && isLibrary(type) ) {
			return true;
		}
		return false;
	}

	public static boolean isConnectable(StorageLocation2 type) {
		return isCloudProvider(type) || type ==  USBDOCUMENT;
	}
	public static boolean isConnectableExceptOneDrive(StorageLocation2 type) {
		return isConnectable(type) && type != ONEDRIVE;
	}

	/**
	 * Only the two primary volumes report mounted, based on LocalManager's writability; every
	 * other location returns false.
	 */
	public boolean isMounted() {
		if( this == MAINSTORAGE) {
			return LocalManager.getInstance().isPrimaryWritable();
		}
		if ( this == SDCARD) {
			return LocalManager.getInstance().isSecondaryWritable();
		}
		return false;
	}

	/**
	 * Whether the volume behind this location is removable: main storage and the SD card ask the
	 * volume status, every other location answers by its type.
	 */
	public boolean isRemovable() {
		if (this == MAINSTORAGE) {
			return StorageVolumes.getPrimaryStorage().removable;
		}
		if (this == SDCARD) {
			return StorageVolumes.getSecondaryStorage().removable;
		}
		return isRemovable(this);
	}

	/**
	 * True for DROPBOX, every indexed location and the four isUsbStorage types; the other cloud
	 * and remote entries return false.
	 */
	public boolean isNetworkBacked() {
		return this == DROPBOX || isIndexed(this) || isUsbStorage(this);
	}
	public static int resolveViewId(StorageLocation2 type,int id) {
		return type == ARCHIVE_VIEWER? 0:id;
	}
	public static boolean isUsbVolume(StorageLocation2 type) {
		return type == StorageLocation2.USBMOUNT || type == StorageLocation2.USBVOLUME || type == StorageLocation2.USBDOCUMENT;
	}
	public static boolean isAnyUsb(StorageLocation2 type) {
		return   type== StorageLocation2.USBMOUNT  ||
				 type == StorageLocation2.USBVOLUME ||
				 type == StorageLocation2.USBDOCUMENT ||
				 type == StorageLocation2.USBSTORAGE;
	}

	public static boolean isFileTransferProtocol(StorageLocation2 type) {
		return type == StorageLocation2.FTP || type == StorageLocation2.SFTP;
	}
	/**
	 * Items that are not FilteredFileItem are always false; filtered items are true only when they
	 * are root files.
	 */
	public static boolean isAccessibleFile(FileItem item) {
		return item instanceof FilteredFileItem ? PathUtils.isRootFile(item) : false;
	}
	public static boolean isIndexed(StorageLocation2 type) {
		return isLocalStorage(type) || isLibrary(type) || type==NEW_FILES || type == LARGE_FILES|| type==LARGE_FOLDERS || type==RECYCLE_BIN|| type==APP_CACHES;
	}
	/**
	 * Types not named in the switch count as available. MAINSTORAGE is checked only when
	 * disableIfNotMounted is set, the other cases ask LocalManager, and a null type throws
	 * NullPointerException from the switch.
	 */
	public static boolean isAvailable(StoragePath path, boolean disableIfNotMounted) {
		boolean b = true;
		switch(path.getType()) {
			case MAINSTORAGE:
				if( disableIfNotMounted ) {
					b = StorageVolumes.isPrimaryStorageMounted();
				}
				break;
			case SDCARD:
				b = LocalManager.getInstance().isSecondaryAvailable();
				break;
			case USBSTORAGE:
				b = LocalManager.getInstance().isUsbRawMode();
				break;
			case USBMOUNT:
				b = LocalManager.getInstance().isUsbMountAvailable();
				break;
			case USBDOCUMENT:
				b =  LocalManager.getInstance().isUsbDocumentAvailable(path);
				break;
			case USBVOLUME:
				b = LocalManager.getInstance().isUsbVolumeAvailable(path);
				break;
		}
		return b;
	}
}
