/*
 * Downloader for Universal Image Loader that turns this app's own URI schemes into input streams.
 * The scheme names a StorageLocation2. The APP location is served by AppInfoRegistry, and other
 * known locations by the FileSystem that ViewerCache returns for that location and index. Unknown
 * schemes fall back to the base downloader.
 */
package com.manager.smart.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.manager.smart.StorageLocation2;
import com.manager.smart.appinfo.AppInfoRegistry;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.ViewerCache;
import com.sylalor.commons.reporter.Reporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentImageLoader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {

    private static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private Context context;

    /**
     * Encodes the 1×1 EMPTY_BITMAP as PNG, giving a stream that decodes to a 1×1 image, the size
     * ThumbnailLoader treats as not loaded; the quality argument 0 is ignored for PNG.
     */
    public static final InputStream createEmptyStream() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        EMPTY_BITMAP.compress(Bitmap.CompressFormat.PNG, 0, os);
        return new ByteArrayInputStream(os.toByteArray());
    }

    public ContentImageLoader(Context context) {
        super(context);
        // Only the application context is kept, so no activity passed in stays referenced.
        this.context = context.getApplicationContext();
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        InputStream is = null;
        Uri uri = Uri.parse(imageUri);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        StorageLocation2 location = StorageLocation2.fromAlias(scheme);
        if (location == StorageLocation2.APP) {
            // load installed app asset
            AppInfoRegistry registry = AppInfoRegistry.getInstance(context);
            is = registry.openStream(uri);
        } else if (location != null) {
            // The host carries the numeric location index; an empty host means 0, and a
            // non-numeric host makes parseInt throw NumberFormatException. Example: a URI with
            // host "2" and path "/a/b.jpg" opens "/a/b.jpg" from location index 2.
            int index = 0;
            if (!uri.getHost().isEmpty()) {
                index = Integer.parseInt(uri.getHost());
            }
            // Index 0 of APP_CACHES is reported as an important event, and loading then continues
            // as usual.
            if (location == StorageLocation2.APP_CACHES && index == 0) {
                Reporter.newReport().important().message("!!APP CACHE SCHEME!!").attach("uri:" + imageUri).submit();
            }
            FileSystem viewer = ViewerCache.getViewerForLocation(location, index);

            // load FileSystem
            is = viewer.openStream(scheme, path);

        } else {
            is = super.getStreamFromOtherSource(imageUri, extra);
        }
        return is;
    }
}
