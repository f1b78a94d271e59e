/*
 * Backs a list view with the favorite bookmarks read from BookmarkProvider. The constructor starts
 * with an empty list and launches a background load. The task queries rows of type 2 off the main
 * thread, then in onPostExecute swaps in the new list and notifies observers. getView inflates or
 * recycles a row and fills its icon, name and location views from each Bookmark. Calling
 * loadBookmarks again refreshes the list, because each finished load replaces it wholesale.
 */
package com.manager.smart.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.smart.icon.LocationIcons;
import com.manager.smart.StorageLocation2;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter {
    private Context context;

    /**
     * Empty until the first load finishes, so getCount returns 0 meanwhile. A load replaces this
     * reference rather than adding to the list.
     */
    private List<Bookmark> bookmarks;

    public BookmarkAdapter(Context context) {
        this.context = context;
        this.bookmarks = new ArrayList<Bookmark>();
        loadBookmarks();
    }
    
    public void loadBookmarks() {
        // The query runs in a PriorityAsyncTask, so rows appear only once onPostExecute delivers
        // the result.
        new LoadBookmarksTask().executeParallel();
    }

    /**
     * Loads the favorite bookmarks in the background and replaces the adapter's list.
     */
    class LoadBookmarksTask extends PriorityAsyncTask<Void, Void, List<Bookmark>> {
        
        LoadBookmarksTask() {
            super(Priority.NORMAL);
        }
        
        @Override
        protected List<Bookmark> doInBackground(Void... args) {
            ArrayList<Bookmark> newBookmarks = new ArrayList<Bookmark>();
            Cursor cur = null;

            // If the query throws, cur stays null and the task returns an empty list, which clears
            // the rows currently shown.
            try {
                cur = context.getContentResolver().query(BookmarkProvider.CONTENT_URI,
                    BookmarkProvider.PROJECTION, 
                    "type = 2",
                    null, null);
            } catch (SQLiteException e) {
                // A full disk can surface directly or wrapped as the cause of another
                // SQLiteException, so both are checked before warning the user.
                if (e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    // This runs on the background thread, so the toast is shown from the main one.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Reporter.newReport().setMessage("Favorite Load Error").addParam((Object) e.getMessage()).send();
            }
            
            if (cur != null) {
                while (cur.moveToNext()) {
                    Bookmark bookmark = Bookmark.fromCursor(cur); 
                    // When display_name is NULL in the row, the bookmark keeps whatever name
                    // Bookmark.fromCursor gave it.
                    if (!cur.isNull(cur.getColumnIndex("display_name")))
                        bookmark.setDisplayName(cur.getString(cur.getColumnIndex("display_name")));
                    newBookmarks.add(bookmark);
                }
                cur.close();
            }
            return newBookmarks;
        }
        
        @Override
        protected void onPostExecute(List<Bookmark> result) {
            // onPostExecute runs on the main thread, so replacing the list here cannot interleave
            // with getView or getCount.
            bookmarks = result;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int pos) {
        return bookmarks.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids are not stable across reloads that reorder rows.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        Bookmark bookmark = (Bookmark)getItem(pos);

        View v = convertView;
        // Recycled rows come from other positions, so every view's text and visibility is set
        // below in both branches to avoid stale content.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.nav_bookmarklist_item, null);
        }
            
        ImageView iconView = (ImageView)v.findViewById(R.id.icon);
        ImageView subiconView = (ImageView)v.findViewById(R.id.subicon);
        iconView.setImageDrawable(bookmark.getIcon(context));
        
        // Bookmarks on main storage hide the location sub-icon; others show the small icon for
        // their location.
        if (bookmark.getLocation() == StorageLocation2.MAINSTORAGE) {
            subiconView.setVisibility(View.GONE);
        } else {
            subiconView.setVisibility(View.VISIBLE);
            subiconView.setImageResource(LocationIcons.getSmallIconRes(bookmark.getLocation(), null));
        }

        TextView filenameView = (TextView)v.findViewById(R.id.filename);
        filenameView.setText(bookmark.getDisplayName());

        String locationName = StorageLocation2.getTitle(context, bookmark.getLocation(), bookmark.getLocationIndex());
        String locationDetail = StorageLocation2.getSubtitle(context, bookmark.getLocation(), bookmark.getLocationIndex());
        
        TextView locationView = (TextView)v.findViewById(R.id.location);

        if (bookmark.getLocation() == StorageLocation2.MAINSTORAGE) {
            locationView.setText(locationName);
            locationView.setVisibility(View.GONE);
        } else {
            locationView.setText(locationName);
            locationView.setVisibility(View.VISIBLE);
        }

        // A non-null subtitle such as "X" is shown as "(X)"; a null subtitle hides the secondary
        // name view.
        if (locationDetail != null) {
            TextView secondaryName = (TextView)v.findViewById(R.id.secondary_name);
            secondaryName.setText("(" + locationDetail + ")");
            v.findViewById(R.id.secondary_name).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.secondary_name).setVisibility(View.GONE);
        }

        return v;
    }
}
