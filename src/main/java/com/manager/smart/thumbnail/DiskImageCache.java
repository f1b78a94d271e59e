/*
 * Disk cache for thumbnails that uses its own file layout: one subdirectory per URI scheme, and
 * inside it a file named from the authority plus hashes of the parent path, the file name and any
 * fragment. The same getFile mapping serves lookups, saves and the EXIF write after a save, so all
 * three agree on the file. Saving from a stream also copies the source file's orientation into the
 * cached file's EXIF data. Saving a bitmap picks JPEG or PNG per image.
 */
package com.manager.smart.thumbnail;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import com.manager.smart.AppLogger;
import com.manager.smart.StorageLocation2;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.ViewerCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class DiskImageCache extends com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache {

    private static final Logger LOGGER = AppLogger.getLogger(DiskImageCache.class);

    public DiskImageCache(File dir) {
        // The null reserve directory leaves getFile with no fallback when a scheme subdirectory
        // cannot be made; file names come from hashCode values.
        super(dir, null, new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator());
    }

    @Override
    protected File getFile(String imageUri) {
        // uri 를 파일명으로 변환
        Uri uri = Uri.parse(imageUri);
        String path = uri.getPath();

        // Example: authority "2", no fragment and path "/dir/a.jpg" give a file named 2-<hash of
        // parent>-<hash of "a.jpg"> in the scheme's subdirectory.
        String filename = PathUtils.getFileName(path);
        String dirname = PathUtils.getParentPath(path);

        // uri 를 파일명으로 변환
        String accessPath = "";
        String scheme = uri.getScheme();
        String auth = uri.getAuthority();
        String authExtra = uri.getFragment();

        // The fragment, when present, adds a fourth part, so URIs that differ only in it get
        // separate files.
        if (authExtra != null) {
            accessPath = auth + "-" + fileNameGenerator.generate(dirname) + "-" + fileNameGenerator.generate(filename) + "-" + fileNameGenerator.generate(authExtra);
        } else {
            accessPath = auth + "-" + fileNameGenerator.generate(dirname) + "-" + fileNameGenerator.generate(filename);
        }

        // 각 access path 를 디렉토리별로 분리해준다
        File cacheDir = new File(this.cacheDir, scheme);
        // If the scheme directory is missing and cannot be created, the reserve directory is used
        // only when one was given and exists or can be made; otherwise the file points into the
        // uncreated directory.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            if (this.reserveCacheDir != null && (this.reserveCacheDir.exists() || this.reserveCacheDir.mkdirs())) {
                cacheDir = this.reserveCacheDir;
            }
        }
        File f = new File(cacheDir, accessPath);

        // 기존 파일의 마지막 access date 갱신
        if (f.exists()) {
            // The timestamp is refreshed only once it is more than 3 days (259,200,000 ms) old, so
            // frequent lookups do not write to the file system every time.
            long now = System.currentTimeMillis();
            // 3 day cache
            if (f.lastModified() < now - 1000L * 60L * 60L * 24L * 3L) {
                f.setLastModified(now);
            }
        }

        return f;
    }

    // get cached file
    public File getCachedFile(final String imageUri) {
        // get() resolves through getFile above, so a hit also refreshes an old file's timestamp.
        File f = get(imageUri);
        return (f != null && f.exists()) ? f : null;
    }

    // remove all cached files of the given uri
    public void clearUri(final String uri) {
        File cacheDir = new File(this.cacheDir, uri.replace("://", ""));
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    public boolean save(String imageUri, InputStream is, com.nostra13.universalimageloader.utils.IoUtils.CopyListener cl) throws IOException {
        boolean loader_success = false;

        // A null stream is logged and false is returned without touching the cache.
        if (is == null) {
            LOGGER.severe("Image stream is null Uri : " + imageUri);
        } else {
            int orientation = -1;

            Uri uri = Uri.parse(imageUri);
            String scheme = uri.getScheme();
            StorageLocation2 location = StorageLocation2.fromAlias(scheme);
            // Only indexed storage locations are asked for an orientation; for the others it stays
            // -1 and no EXIF tag is written.
            if (StorageLocation2.isIndexed(location)) {
                String path = uri.getPath();
                int index = 0;
                if (!uri.getHost().isEmpty()) {
                    index = Integer.parseInt(uri.getHost());
                }
                FileSystem viewer = ViewerCache.getViewerForLocation(location, index);
                orientation = viewer.getOrientation(scheme, path);
            }
            // The orientation is looked up before the stream is saved but written afterwards,
            // because the cached file must exist first.
            loader_success = super.save(imageUri, is, cl);

            // write the orientation into the cached file
            if (orientation != -1) {
                ExifInterface exifInterface = new ExifInterface(getFile(imageUri).getAbsolutePath());
                exifInterface.setAttribute("Orientation",String.valueOf(orientation));
                exifInterface.saveAttributes();
            }
        }
        return loader_success;
    }

    @Override
    public boolean save(String imageUri, Bitmap bitmap) throws IOException {
        // The format is set on the shared base instance just before each save, so every save sets
        // it again from the bitmap at hand. Opaque bitmaps go to JPEG. Bitmaps with alpha go to
        // PNG unless the feature flag is on and the config is null.
        if (bitmap.hasAlpha()) {
            // transparent is possible
            if (FeatureFlags.useJpegForAlpha() && bitmap.getConfig() == null) {
                setCompressFormat(Bitmap.CompressFormat.JPEG);
            } else {
                setCompressFormat(Bitmap.CompressFormat.PNG);
            }
        } else {
            setCompressFormat(Bitmap.CompressFormat.JPEG);
        }
        return super.save(imageUri, bitmap);
    }
}
