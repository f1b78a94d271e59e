// Stand-in for the photo viewer's bitmap loader (AOSP photoviewer, com.android.ex.photo; not served
// by any Maven registry). Written from the app's subclass: a Loader of BitmapResult for one photo
// URI; the result's drawable is handed to onReleaseResources when it is replaced or dropped.
package com.android.ex.photo.loaders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.android.ex.photo.PhotoViewController;
import com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult;
import com.android.ex.photo.util.ImageUtils;

import java.util.concurrent.Executor;

public class PhotoBitmapLoader extends AsyncTaskLoader<BitmapResult> {
    private final String photoUri;
    private BitmapResult current;

    /**
     * The executor of the original is not used: the support library's AsyncTaskLoader takes no
     * executor from subclasses, so loads run on its own pool.
     */
    public PhotoBitmapLoader(Context context, Executor executor, String photoUri) {
        super(context);
        this.photoUri = photoUri;
    }

    @Override
    public BitmapResult loadInBackground() {
        BitmapResult result = new BitmapResult();
        if (getContext() == null || photoUri == null) {
            return result;
        }
        ImageUtils.InputStreamFactory factory =
                ImageUtils.createInputStreamFactory(getContext().getContentResolver(), Uri.parse(photoUri));
        return ImageUtils.createLocalBitmap(factory, PhotoViewController.sMaxPhotoSize);
    }

    @Override
    public void deliverResult(BitmapResult result) {
        if (isReset()) {
            if (result != null) {
                onReleaseResources(result.drawable);
            }
            return;
        }
        BitmapResult old = current;
        current = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
        if (old != null && old != result) {
            onReleaseResources(old.drawable);
        }
    }

    @Override
    protected void onStartLoading() {
        if (current != null) {
            deliverResult(current);
        }
        if (takeContentChanged() || current == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(BitmapResult result) {
        super.onCanceled(result);
        if (result != null) {
            onReleaseResources(result.drawable);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (current != null) {
            onReleaseResources(current.drawable);
            current = null;
        }
    }

    /** Frees what a result's drawable holds; nothing to do for a plain drawable. */
    protected void onReleaseResources(Drawable drawable) {
    }
}
