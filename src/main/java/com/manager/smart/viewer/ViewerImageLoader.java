/*
 * Loads what the photo viewer shows for one file on a normal-priority background pool: a still
 * bitmap, a video frame, or for local GIFs an animated drawable as well. loadInBackground picks
 * the source (a cached thumbnail file or the given URL). For non-file images it swaps in a local
 * file or a downloaded cache copy, except still images on USB storage. Videos go to
 * loadVideoFrame, everything else to decodeImage. decodeImage streams through StreamOpener when
 * the scheme names a storage location and retries at a smaller size on status 2. ScaledGifDrawable
 * instances it creates are recycled by onReleaseResources.
 */
package com.manager.smart.viewer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.android.ex.photo.PhotoViewController;
import com.manager.smart.AppLogger;
import com.manager.smart.StorageLocation2;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.thumbnail.ThumbnailLoader;
import com.manager.smart.smb.DocumentHelper;
import com.manager.smart.smb.FileCategory2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileTypes;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.IntentHelper;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.util.ExecutorProvider;
import com.manager.smart.util.PriorityAsyncTask;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class ViewerImageLoader extends com.android.ex.photo.loaders.PhotoBitmapLoader {
    private static final Logger logger = AppLogger.getLogger(ViewerImageLoader.class);

    /**
     * Set once by the constructor; either a thumbnail key for ThumbnailLoader or a URI string,
     * depending on cached.
     */
    private String source;
    private boolean cached;
    private FileItem item;
    private FileSystem connection;

    /**
     * Adapts a FileSystem and item to the ImageUtils stream factory; every createInputStream call
     * opens a fresh stream from offset 0.
     */
    private static class StreamOpener implements com.android.ex.photo.util.ImageUtils.InputStreamFactory {
        protected final FileItem item;
        protected final FileSystem connection;

        public StreamOpener(FileSystem browserOperator, FileItem item) {
            this.item = item;
            this.connection = browserOperator;
        }

        @Override
        public InputStream createInputStream() throws IOException {
            // Fails as IOException so the caller sees the same error type as any other read
            // failure.
            if (!connection.isConnected()) {
                throw new IOException("File operator is not connected");
            }

            try {
                return connection.openInputStream(item, 0L);
            } catch (StorageException e) {
                // StorageException is wrapped because the factory interface may only throw
                // IOException.
                throw new IOException(e);
            }
        }
    }

    public ViewerImageLoader(Context context, FileSystem browserOperator, FileItem item, String url, boolean cached) {
        // The URL is also handed to the superclass, and loading runs on the NORMAL-priority pool.
        super(context, ExecutorProvider.getPool(PriorityAsyncTask.Priority.NORMAL), url);
        this.source = url;
        this.cached = cached;
        this.item = item;
        this.connection = browserOperator;
    }

    /**
     * Judged only by extension, lowercased first, so "clip.GIF" and "a.webp" both count as
     * animated.
     */
    boolean isAnimated(String src) {
        String ext = PathUtils.getExtension(src).toLowerCase();
        if ("gif".equals(ext)) return true;
        if ("webp".equals(ext)) return true;
        return false;
    }

    @Override
    public com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult loadInBackground() {
        com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult result = new com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult();

        // Returns the empty result without touching the connection.
        if (getContext() == null || source == null) return result;
        try {
            Uri uri;
            // When we need to load cache data
            if (cached) {
                File cache = ThumbnailLoader.getCachedFile(getContext(), source);
                if (cache == null) {
                    // A missing thumbnail yields a 1x1 transparent bitmap with status 0 instead of
                    // a failure status.
                    result.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    result.bitmap.eraseColor(Color.TRANSPARENT);
                    result.status = 0;
                    return result;
                }
                uri = IntentHelper.toUri(cache);
            } else {
                uri = Uri.parse(source);
            }

            // Category comes from the path extension after the cache swap, so a cached thumbnail
            // is classified by its cache file's name.
            FileCategory2 category = FileTypes.getCategory(PathUtils.getExtension(uri.getPath()));
            if (FileCategory2.IMAGE == category) {
                connection.acquire();
                String scheme = uri.getScheme();
                // Any scheme other than "file", including content URIs, counts as external.
                boolean isExternalUri = !"file".equals(scheme);
                StorageLocation2 location = StorageLocation2.fromLabel(scheme);
                boolean isOnUsbDrive = StorageLocation2.isAnyUsb(location);
                boolean isAnimated = isAnimated(source);

                // Non-file images are read from a local copy, except still images on USB storage
                FileItem item = this.item;
                // Example: a still JPEG on a USB location is decoded straight from its URI, while
                // a GIF on the same drive gets a local copy. That matters because decodeImage
                // builds the animated drawable only for "file" URIs.
                if (isExternalUri && (!isOnUsbDrive || isAnimated)) {
                    if (item != null) {
                        // A local item needs no copy; its own file is used.
                        if (FileUtils.isLocalFile(item)) {
                            uri = IntentHelper.toUri(((LocalFileInfo) item).getFile());
                        } else {
                            File temp = item.getCacheFile();
                            // The download runs only when the cache copy is not up to date for
                            // this item.
                            if (!FileUtils.isUpToDate(temp, item)) {
                                // A connection serving a different location than the item is
                                // reported and no download is tried; the existing temp file is
                                // still used below.
                                if (connection.getLocation() != item.getLocation()) {
                                    Reporter.newReport().setMessage("IMAGE VIEWER LOCATION ERROR").setExtra(connection.getLocation().getLabel() + ":" + item.getLocation().getLabel()).send();
                                } else {
                                    try {
                                        connection.download(item, temp, null, null);
                                    } catch (StorageException | CancelledException e) {
                                        // The existing local copy is used as is
                                    }
                                }
                            }
                            // The URI points at the cache file even when the download failed or
                            // was skipped, so decoding may then fail or show stale data.
                            uri = IntentHelper.toUri(temp);
                        }
                    }
                }

                // The connection stays acquired across decoding because decodeImage may read
                // through it via StreamOpener.
                result = decodeImage(uri);
                connection.release();
            } else if (FileCategory2.VIDEO == category) {
                result = loadVideoFrame(uri);
            } else {
                result = decodeImage(uri);
            }
        } catch (UnsupportedOperationException e) {
            result.status = 1;
        }

        return result;
    }

    /**
     * Extracts one frame with MediaMetadataRetriever. It sets status 0 on success and 1 on every
     * failure path.
     */
    com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult loadVideoFrame(Uri uri) {
        com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult result = new com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ParcelFileDescriptor pfd = null;

        try {
            FileItem item = this.item;
            StorageLocation2 location = StorageLocation2.fromLabel(uri.getScheme());
            // Local items, "file" URIs and indexed locations can be read by path directly.
            if (FileUtils.isLocalFile(item) || "file".equals(uri.getScheme()) || StorageLocation2.isIndexed(location)) {
                retriever.setDataSource(uri.getPath());
            } else if (FeatureFlags.isSupported() && FileUtils.isArchiveFile(item)) {
                Uri docUri = DocumentHelper.getDocumentUri(item);
                pfd = DocumentHelper.openFileDescriptor(getContext(), docUri, "r");
                retriever.setDataSource(pfd.getFileDescriptor());
            } else {
                result.status = 1;
                return result;
            }

            // A negative time asks the retriever for a frame of its own choosing. If it returns
            // null, setDensity throws and the RuntimeException handler turns status 0 into 1.
            result.bitmap = retriever.getFrameAtTime(-1);
            result.status = 0;
            result.bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        } catch (StorageException ex) {
            result.status = 1;
        } catch (IllegalArgumentException e) {
            result.status = 1;
        } catch (RuntimeException e) {
            result.status = 1;
        } finally {
            // Runs on every path, including the early return, so the retriever and any descriptor
            // are freed.
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                // Throws an exception if release() fails.
            }
            if (pfd != null) try {
                pfd.close();
            } catch (IOException e) {
                // Ignore failure in closing the descriptor.
            }
        }

        return result;
    }

    com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult decodeImage(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();

        com.android.ex.photo.util.ImageUtils.InputStreamFactory opener = null;
        String scheme = uri.getScheme();
        String ext = PathUtils.getExtension(uri.getPath());
        // A scheme that names a storage location cannot go through the content resolver; it is
        // read through the connection, which requires an item.
        if (StorageLocation2.fromName(scheme) != null) {
            if (item == null) {
                com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult temp = new com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult();
                temp.status = 1;
                return temp;
            }
            opener = new StreamOpener(connection, item);
        } else {
            opener = com.android.ex.photo.util.ImageUtils.createInputStreamFactory(resolver, uri);
        }

        // The first attempt is capped at PhotoViewController.sMaxPhotoSize.
        com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult result = com.android.ex.photo.util.ImageUtils.createLocalBitmap(opener, PhotoViewController.sMaxPhotoSize);
        // The GIF drawable is added only for local files whose still decode succeeded, so the
        // bitmap remains as a fallback.
        if ("file".equals(scheme) && result.bitmap != null && "gif".equalsIgnoreCase(ext)) {
            try {
                // Disk and memory caching are off so each drawable is independent and can be
                // recycled on release without affecting others.
                com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
                com.bumptech.glide.load.resource.gif.GifDrawable temp = (com.bumptech.glide.load.resource.gif.GifDrawable) com.bumptech.glide.Glide.with(getContext()).asGif().load(new File(uri.getPath())).apply(options).submit().get();
                // A loop count of -1 makes the GIF repeat forever.
                temp.setLoopCount(-1);
                result.drawable = new ScaledGifDrawable(getContext(), temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (result.bitmap != null) {
            result.bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        } else if (result.status == 2) {
            // It could be OutOfMemoryError, so try it again
            logger.severe("Error loading bitmap : It could be OutOfMemoryError");
            // The retry lowers the size limit to 80% of PhotoViewController.sMaxPhotoSize to cut memory use; status 2 is
            // treated as a possible OutOfMemoryError.
            result = com.android.ex.photo.util.ImageUtils.createLocalBitmap(opener, PhotoViewController.sMaxPhotoSize * 8 / 10);

            if (result.bitmap != null) {
                logger.severe("Bitmap reloaded : " + result.bitmap.getWidth() + "/" + result.bitmap.getHeight());
                result.bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            }
        }
        return result;
    }

    @Override
    protected void onReleaseResources(Drawable drawable) {
        // Only drawables made by decodeImage are recycled; other drawables are left alone.
        if (drawable != null && drawable instanceof ScaledGifDrawable) {
            ((ScaledGifDrawable) drawable).release();
        }
    }

    /**
     * Wraps a GifDrawable and reports its size scaled from 160 dpi to the screen density, matching
     * the DENSITY_DEFAULT set on the still bitmaps.
     */
    public static class ScaledGifDrawable extends android.support.v7.graphics.drawable.DrawableWrapper implements Animatable {
        int intrinsicWidth;
        int intrinsicHeight;
        com.bumptech.glide.load.resource.gif.GifDrawable gifDrawable;
        boolean released = false;

        public ScaledGifDrawable(Context context, com.bumptech.glide.load.resource.gif.GifDrawable drawable) {
            super(drawable);
            gifDrawable = drawable;
            int temp = context.getResources().getDisplayMetrics().densityDpi;
            // Example: a 100 px wide GIF on a 480 dpi screen reports (100*480 + 80) / 160 = 300.
            intrinsicWidth = ScaledGifDrawable.scaleForDensity(gifDrawable.getIntrinsicWidth(), DisplayMetrics.DENSITY_DEFAULT, temp);
            intrinsicHeight = ScaledGifDrawable.scaleForDensity(gifDrawable.getIntrinsicHeight(), DisplayMetrics.DENSITY_DEFAULT, temp);
        }

        private static int scaleForDensity(int length, int defaultDensity, int frameDensity) {
            // Adding half of defaultDensity rounds to nearest: 101 px at 240 dpi gives (24240 +
            // 80) / 160 = 152 rather than 151. A zero or equal density returns the length
            // unchanged.
            return (defaultDensity == 0 || frameDensity == 0 || defaultDensity == frameDensity) ? length : (length * frameDensity + (defaultDensity >> 1)) / defaultDensity;
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        @Override
        public void draw(Canvas canvas) {
            // After release the recycled GIF is never drawn, even if the view still holds this
            // drawable.
            if (!released) super.draw(canvas);
        }

        public void release() {
            released = true;
            // Sets the flag before recycling so a concurrent draw check skips the recycled frames.
            gifDrawable.recycle();
        }

        @Override
        public void start() {
            // Animation control is delegated to the wrapped GIF; the wrapper keeps no playback
            // state.
            gifDrawable.start();
        }

        @Override
        public void stop() {
            gifDrawable.stop();
        }

        @Override
        public boolean isRunning() {
            return gifDrawable.isRunning();
        }
    }
}
