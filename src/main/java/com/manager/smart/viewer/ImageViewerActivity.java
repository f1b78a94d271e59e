package com.manager.smart.viewer;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult;
import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in image viewer: pages through the file list that IntentHelper2.openImageViewer left in
 * ViewerSession (key in EXTRA_VIEWER_KEY), starting at its index; each image is decoded by
 * ViewerImageLoader through the storage of the intent's "location"/"location_key".
 */
public class ImageViewerActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<BitmapResult> {
    public static final String EXTRA_VIEWER_KEY = "viewer_key";

    private List<FileItem> files;
    private FileSystem storage;
    private final SparseArray<ImageView> pageViews = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra(EXTRA_VIEWER_KEY);
        StorageLocation2 location = (StorageLocation2) getIntent().getSerializableExtra("location");
        files = key == null ? null : ViewerSession.getInstance().getFiles(key);
        if (files == null || location == null) {
            // The session is gone (e.g. the process was restarted): nothing to show.
            finish();
            return;
        }
        files = new ArrayList<>(files);
        storage = ViewerCache.getViewerForKey(StoragePath.of(location, getIntent().getIntExtra("location_key", 0)));
        storage.acquire();

        final ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView view = new ImageView(ImageViewerActivity.this);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(view);
                pageViews.put(position, view);
                getSupportLoaderManager().initLoader(position, null, ImageViewerActivity.this);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
                pageViews.remove(position);
                getSupportLoaderManager().destroyLoader(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(files.get(position).getName());
            }
        });
        setContentView(pager);
        int index = Math.max(0, Math.min(ViewerSession.getInstance().getIndex(key), files.size() - 1));
        if (!files.isEmpty()) {
            pager.setCurrentItem(index, false);
            setTitle(files.get(index).getName());
        }
    }

    @Override
    protected void onDestroy() {
        if (storage != null) {
            storage.release();
        }
        super.onDestroy();
    }

    @Override
    public Loader<BitmapResult> onCreateLoader(int position, Bundle args) {
        FileItem item = files.get(position);
        return new ViewerImageLoader(this, storage, item, item.getLocationUri(), false);
    }

    @Override
    public void onLoadFinished(Loader<BitmapResult> loader, BitmapResult result) {
        ImageView view = pageViews.get(loader.getId());
        if (view == null || result == null) return;
        if (result.drawable != null) {
            view.setImageDrawable(result.drawable);
        } else if (result.bitmap != null) {
            view.setImageBitmap(result.bitmap);
        }
    }

    @Override
    public void onLoaderReset(Loader<BitmapResult> loader) {
        ImageView view = pageViews.get(loader.getId());
        if (view != null) {
            view.setImageDrawable(null);
        }
    }
}
