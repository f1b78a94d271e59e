/*
 * Displays and caches file and app thumbnails through one process-wide Universal Image Loader
 * instance. Static methods own the library setup: getLoader initializes it lazily with this
 * package's memory cache, disk cache, downloader and decoder. A mount-change broadcast tears the
 * setup down and rebuilds it, so the disk cache follows the current cache directory. Instances map
 * a FileItem to an image URI through the FileSystem given at construction, then load into views,
 * check memory or disk, or evict stale entries. Every static entry point goes through getLoader,
 * so callers need no setup call first.
 */
package com.manager.smart.thumbnail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.manager.smart.AppLogger;
import com.manager.smart.StorageVolumes;
import com.manager.smart.appinfo.AppInfo;
import com.manager.smart.appinfo.AppInfoRegistry;
import com.manager.smart.config.DeviceProfile;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.util.ExecutorProvider;
import com.manager.smart.util.LocalBroadcast;

import java.io.File;
import java.util.logging.Logger;

public class ThumbnailLoader {
    private static final Logger LOGGER = AppLogger.getLogger(ThumbnailLoader.class);
    /**
     * Thumbnail size in pixels, computed once from display density; it is 0 until the first
     * initLoader.
     */
    private static int thumbWidth = 0;
    private static int thumbHeight = 0;
    /**
     * Loader callbacks are delivered through this main-thread handler, so the view updates in the
     * listeners below run on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null means the library singleton has been initialized with this configuration.
     */
    private static com.nostra13.universalimageloader.core.ImageLoaderConfiguration imageLoader;
    private static com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private static BroadcastReceiver mountReceiver;
    /**
     * True when an external cache dir exists; disk caching of displayed images is turned on only
     * then.
     */
    private static boolean externalCache;

    /**
     * Display step that drops 1×1 bitmaps, the size of ContentImageLoader's empty image, instead
     * of showing them.
     */
    static class ValidBitmapListener implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {

        @Override
        public void display(Bitmap loadedImage, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, LoadedFrom loadedFrom) {
            if (loadedImage.getHeight() == 1 && loadedImage.getWidth() == 1) {
                LOGGER.severe("Bitmap not loaded");
            } else {
                imageAware.setImageBitmap(loadedImage);
            }
        }
    }

    /**
     * destroy() shuts down the library singleton so it can be initialized again. Nulling the
     * fields makes initLoader build a fresh configuration, e.g. after storage is mounted or
     * unmounted.
     */
    private static synchronized void resetLoader(final Context context) {
        if (imageLoader != null) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
            // clear loader
            imageLoader = null;
            displayOptions = null;
        }
        initLoader(context.getApplicationContext());
    }

    private static synchronized void initLoader(Context context) {
        // reset loader on mount changes
        if (mountReceiver == null) {
            // Registered only once, since mountReceiver is never cleared; each MOUNT_CHANGED
            // broadcast calls resetLoader.
            mountReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    resetLoader(context);
                }
            };
            LocalBroadcast.getInstance().registerReceiver("local.intent.action.MOUNT_CHANGED", mountReceiver);
        }

        if (imageLoader == null) {
            computeThumbSize(context);

            File cacheDir;
            // Prefers the external cache dir; without one the internal cache dir is used and disk
            // caching is turned off in the display options.
            if (StorageVolumes.getExternalCacheDir(context) == null) {
                externalCache = false;
                cacheDir = context.getCacheDir();
            } else {
                externalCache = true;
                cacheDir = StorageVolumes.getExternalCacheDir(context);
            }
            imageLoader = thumbnailLoader(context, cacheDir);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(imageLoader);

            // Devices whose profile prefers ARGB_8888 get full-color bitmaps; the others use
            // RGB_565, which takes half the memory per pixel.
            Bitmap.Config config = DeviceProfile.prefersArgb8888() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

            // Memory caching is always on, bitmaps are subsampled by powers of two toward the
            // target size, and EXIF orientation is honored, which pairs with the orientation
            // DiskImageCache writes.
            displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().resetViewBeforeLoading(false)
                    .cacheInMemory(true)
                    .cacheOnDisk(externalCache)
                    .considerExifParams(true)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(config)
                    .displayer(new ValidBitmapListener())
                    .handler(mainHandler)
                    .build();
        }
    }

    private static synchronized com.nostra13.universalimageloader.core.ImageLoader getLoader(Context context) {
        // initLoader does nothing when the receiver and configuration already exist, so every
        // caller can safely come through here first.
        initLoader(context.getApplicationContext());
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    private static com.nostra13.universalimageloader.core.DisplayImageOptions getDisplayOptions() {
        return displayOptions;
    }

    private static void computeThumbSize(Context context) {
        // Computed only once; later resets reuse the same size, so the disk cache directory name
        // stays the same.
        if (thumbWidth == 0) {
            float density = context.getResources().getDisplayMetrics().density;
            // Example: density 2.0 gives 128 × 128 px; density 1.5 gives 96 × 96.
            thumbWidth = (int) (64 * density);
            thumbHeight = (int) (64 * density);
        }
    }

    private static com.nostra13.universalimageloader.core.ImageLoaderConfiguration thumbnailLoader(Context context, File imageCacheDir) {
        int thumbnailWidth = getThumbnailWidth();
        int thumbnailHeight = getThumbnailHeight();
        // The size is part of the directory name, e.g. "thumbnail128x128", so thumbnails of
        // another size never share files.
        File cacheDir = new File(imageCacheDir, "thumbnail" + thumbnailWidth + "x" + thumbnailHeight);
        cacheDir.mkdirs();
        // The memory cache gets a tenth of the maximum heap; e.g. a 256 MB heap gives about 25.6
        // MB.
        int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() * 0.1f);

        // Both memory and disk copies are limited to the thumbnail size, and cached and uncached
        // loads share one executor.
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration imageLoaderConfiguration = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context).memoryCacheExtraOptions(
                thumbnailWidth, thumbnailHeight).diskCacheExtraOptions(thumbnailWidth, thumbnailHeight, null)
                .taskExecutor(ExecutorProvider.getImageLoaderExecutor())
                .taskExecutorForCachedImages(ExecutorProvider.getImageLoaderExecutor())
                .memoryCache(new MemoryImageCache(memoryCacheSize))
                .diskCache(new DiskImageCache(cacheDir))
                .imageDownloader(new ContentImageLoader(context))
                .imageDecoder(new BitmapDecoder(false))
                .defaultDisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions.createSimple())
                .build();
        return imageLoaderConfiguration;
    }

    public static synchronized void clearEntry(Context context, String uri) {
        // Removes the entries for this URI from both caches; the disk side resolves the file
        // through DiskImageCache.getFile.
        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(uri, getLoader(context).getDiskCache());
        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(uri, getLoader(context).getMemoryCache());
    }

    public static synchronized void removeEntry(Context context, String uri) {
        // Prefix-based and wider than clearEntry: the disk side empties a whole scheme directory
        // and the memory side drops every key starting with uri. The casts rely on the caches
        // installed in thumbnailLoader.
        DiskImageCache file_cache = (DiskImageCache) getLoader(context).getDiskCache();
        file_cache.clearUri(uri);

        MemoryImageCache memory_cache = (MemoryImageCache) getLoader(context).getMemoryCache();
        memory_cache.removeByPrefix(uri);
    }

    public static synchronized File getCachedFile(Context context, String uri) {
        DiskImageCache file_cache = (DiskImageCache) getLoader(context).getDiskCache();
        // Returns the disk file only if it exists, and the lookup also refreshes an old file's
        // timestamp.
        return file_cache.getCachedFile(uri);
    }

    private FileSystem pathResolver;

    private Context context;

    public ThumbnailLoader(Context context, FileSystem defaultViewer) {
        this.context = context.getApplicationContext();
        this.pathResolver = defaultViewer;
    }

    public void evictPath(String uri) {
        removeEntry(context, uri);
    }

    public void refreshItem(FileItem item) {
        // getImageUri may return null for items without a thumbnail, and evictIfStale then does
        // nothing.
        String uri = pathResolver.getImageUri(item);
        evictIfStale(uri, item.getLastModified().longValue());
    }

    public void preloadThumb(AppInfo app) {
        AppInfoRegistry.getInstance(context);
        String uri = AppInfoRegistry.getThumbnailUri(app);
        evictIfStale(uri, app.getLastUpdateTime());
    }

    /**
     * Clears the cached entry when the disk file is older than the source's stamp. Example: a file
     * modified at 1,000 with a stamp of 2,000 is evicted, so the next display loads it again.
     */
    private void evictIfStale(String uri, long stamp) {
        if (uri != null) {
            File file = getCachedFile(context, uri);
            if (file != null && file.lastModified() < stamp) {
                clearEntry(context, uri);
            }
        }
    }

    public void cancelDisplay(ImageView view) {
        com.nostra13.universalimageloader.core.ImageLoader loader = getLoader(context);
        if (loader != null) {
            loader.cancelDisplayTask(view);
        }
    }

    public void displayThumb(AppInfo app, ImageView view) {
        // Cancelling first keeps a reused view from receiving an image still loading for its
        // previous item.
        getLoader(context).cancelDisplayTask(view);
        AppInfoRegistry.getInstance(context);
        String uri = AppInfoRegistry.getThumbnailUri(app);
        if (uri != null) {
            // Stale entries are evicted before the memory check, so an outdated bitmap is not
            // shown.
            preloadThumb(app);
            // The memory lookup ignores the size suffix. A 1×1 hit shows nothing and starts no
            // load, and a miss makes the loader fetch asynchronously.
            Bitmap loadedImage = ((MemoryImageCache) getLoader(context).getMemoryCache()).getByKey(uri);
            if (loadedImage != null) {
                if (loadedImage.getHeight() != 1 || loadedImage.getWidth() != 1) {
                    view.setImageBitmap(loadedImage);
                }
            } else {
                getLoader(context).displayImage(uri, view, getDisplayOptions());
            }
        }
    }

    public void preloadItem(FileItem item) {
        String uri = pathResolver.getImageUri(item);

        if (uri != null) {
            // No view is involved: the load only fills the caches, and the listener ignores every
            // outcome.
            getLoader(context).loadImage(uri, getDisplayOptions(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    public void loadThumbnailInto(FileItem item, final android.support.v7.app.AlertDialog target, final int size) {
        String uri = pathResolver.getImageUri(item);
        if (uri != null) {
            getLoader(context).loadImage(uri, getDisplayOptions(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // check bitmap is valid
                    if (loadedImage != null) {
                        // Bitmaps with a height or width of 1 are skipped; the others are
                        // center-cropped to size × size and set as the dialog icon.
                        if (loadedImage.getHeight() != 1 && loadedImage.getWidth() != 1) {
                            Bitmap bitmap = ThumbnailUtils.extractThumbnail(loadedImage, size, size);
                            target.setIcon(new BitmapDrawable(context.getResources(), bitmap));
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    public void loadWithBadge(final FileItem item, final ImageView view, final ImageView video_badge) {
        String uri = pathResolver.getImageUri(item);
        if (uri != null) {
            // prevent previous image
            getLoader(context).cancelDisplayTask(view);
            // load
            getLoader(context).displayImage(uri, view, getDisplayOptions(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View loadedView) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View loadedView, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                    // The badge and tag are set only when loading completes; a failed or cancelled
                    // load leaves them as they were.
                    applyVideoBadge(view, video_badge, item);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View loadedView) {
                }
            });
        }
    }

    /**
     * Synchronous, memory-only path that returns true only when a real bitmap was set, so the
     * caller can fall back to loading. A missing URI, a cache miss or the 1×1 image all return
     * false.
     */
    public boolean fillFromMemory(FileItem item, ImageView view, ImageView video_badge) {
        String uri = pathResolver.getImageUri(item);
        if (uri == null) {
            return false;
        }

        Bitmap bitmap = ((MemoryImageCache) getLoader(context).getMemoryCache()).getByKey(uri);
        if (bitmap != null) {
            if (bitmap.getHeight() == 1 && bitmap.getWidth() == 1) {
                return false;
            }
            view.setImageBitmap(bitmap);
            applyVideoBadge(view, video_badge, item);
            return true;
        }
        return false;
    }

    public void displayIfCached(FileItem item, ImageView view, ImageView video_badge) {
        String uri = pathResolver.getImageUri(item);
        // Starts a load only when a disk file for the URI already exists.
        if (uri != null && getCachedFile(context, uri) != null) {
            loadWithBadge(item, view, video_badge);
        }
    }

    private void applyVideoBadge(ImageView view, ImageView video_badge, FileItem item) {
        String mime = item.getMimeType();
        // Any MIME type starting with "video" shows the badge; a null or other type hides it with
        // GONE, so it takes no layout space.
        if (mime != null && mime.startsWith("video")) {
            video_badge.setVisibility(View.VISIBLE);
        } else {
            video_badge.setVisibility(View.GONE);
        }
        view.setTag(item.getUniqueKey());
    }

    private static int getThumbnailWidth() {
        // Returns 0 until computeThumbSize has run.
        return thumbWidth;
    }

    private static int getThumbnailHeight() {
        return thumbHeight;
    }

}
