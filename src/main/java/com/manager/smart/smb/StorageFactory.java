/*
 * Maps a StorageLocation2 to the object that serves it: cloud providers come from their
 * getInstance accessors, and FTP, SFTP, SMB and WebDAV come from their profile stores. Other
 * locations give null. Two further helpers fetch each store or provider and concatenate their
 * entries into one new list. Subclasses supply index-based get, rename and delete on their own
 * entries.
 */
package com.manager.smart.smb;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class StorageFactory {
	/**
	 * The index points into the subclass's own list of entries, the same kind of object that
	 * getNetworkFiles and getCloudFiles gather.
	 */
	public abstract com.manager.smart.cache.StorageEntry get(int index);

	public abstract void rename(int index, String newFileName);

	public abstract void delete(int index);

	public static StorageFactory getCloudProvider(Context context, com.manager.smart.StorageLocation2 connection) {
		if (connection == com.manager.smart.StorageLocation2.DROPBOX)
			return DropboxClient.getInstance(context);

		if (connection == com.manager.smart.StorageLocation2.GOOGLEDRIVE)
			return GoogleDriveClient.getInstance(context);

		if (connection == com.manager.smart.StorageLocation2.ONEDRIVE)
			return OneDriveStorage.getInstance(context);

		if (connection == com.manager.smart.StorageLocation2.YANDEX)
			return YandexStorage.getInstance(context);

		if (connection == com.manager.smart.StorageLocation2.BOX)
			return BoxFileHelper.getInstance(context);

		// Network locations and any unlisted value end here, so callers must handle null.
		return null;
	}
	
	public static AbstractProfileStore getRemoteStorage(Context context, com.manager.smart.StorageLocation2 connection) {
		if (connection == com.manager.smart.StorageLocation2.FTP)
			return FtpFileSystem.getStore(context);

		if (connection == com.manager.smart.StorageLocation2.SFTP)
			return SftpFileHelper.getStore(context);

		if (connection == com.manager.smart.StorageLocation2.SMB)
			return SmbFileSystem.getServerStore(context);

		if (connection == com.manager.smart.StorageLocation2.WEBDAV)
			return WebDavFileSystem.getStore(context);

		// Cloud locations and any unlisted value return null here.
		return null;
	}
	
	/**
	 * Gathers saved server profiles from the FTP, SFTP, SMB and WebDAV stores, in that order.
	 */
	public static List<com.manager.smart.cache.StorageEntry> getNetworkFiles(Context context) {
		// Each call builds a new list and keeps duplicates across stores, since entries are
		// appended without checks.
		List<com.manager.smart.cache.StorageEntry> files = new ArrayList<com.manager.smart.cache.StorageEntry>();
		files.addAll(FtpFileSystem.getStore(context).getEntries());
		files.addAll(SftpFileHelper.getStore(context).getEntries());
		files.addAll(SmbFileSystem.getServerStore(context).getEntries());
		files.addAll(WebDavFileSystem.getStore(context).getEntries());

		return files;
	}
	
	/**
	 * Gathers the entries of the cloud providers, in the same order as getCloudProvider checks
	 * them.
	 */
	public static List<com.manager.smart.cache.StorageEntry> getCloudFiles(Context context) {
		// Every provider's getInstance is called even if the user uses none of them.
		List<com.manager.smart.cache.StorageEntry> files = new ArrayList<com.manager.smart.cache.StorageEntry>();
		files.addAll(DropboxClient.getInstance(context).getEntries());
		files.addAll(GoogleDriveClient.getInstance(context).getEntries());
		files.addAll(OneDriveStorage.getInstance(context).getEntries());
		files.addAll(YandexStorage.getInstance(context).getEntries());
		files.addAll(BoxFileHelper.getInstance(context).getEntries());

		return files;
	}
}
