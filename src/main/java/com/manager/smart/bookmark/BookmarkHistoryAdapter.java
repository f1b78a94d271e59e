/*
 * Backs a list view of history bookmarks, which are the rows of type 3 read from the bookmark
 * provider with the newest first. The constructor starts a background load at once, so the adapter
 * reports zero rows until the load task delivers its list. onPostExecute then swaps in that list
 * and asks the view to redraw. Each row shows the bookmark's icon and path. A storage header is
 * drawn above a row whenever its location differs from the location of the row before it.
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

import com.manager.smart.StorageLocation2;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class BookmarkHistoryAdapter extends BaseAdapter {
    private Context context;

    /**
     * Each finished load replaces this list as a whole rather than editing it in place, and it
     * stays empty until the first load completes.
     */
    private List<Bookmark> bookmarks;

    public BookmarkHistoryAdapter(Context context) {
        this.context = context;
        this.bookmarks = new ArrayList<>();

        loadBookmarks();
    }

    /**
     * Can be called again to refresh. Each call starts a new task, and whichever task finishes
     * last sets the list.
     */
    public void loadBookmarks() {
        new BookmarkLoadTask().executeParallel();
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay tied to the same bookmark across
        // reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bookmark item = (Bookmark) getItem(position);

        View rv = convertView;
        // Recycled rows are reused as they are. Every view below is reset on each call, so a stale
        // header or path from an earlier row does not stay visible.
        if (rv == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rv = vi.inflate(R.layout.nav_historylist_item, null);
        }
        ImageView iconImage = (ImageView) rv.findViewById(R.id.icon);
        iconImage.setImageDrawable(item.getIcon(context));
        TextView path = (TextView) rv.findViewById(R.id.path);
        path.setText(item.getPath());

        // Show the storage header only for the first item of each storage group
        if (position == 0 || item.getLocation() != ((Bookmark) getItem(position - 1)).getLocation()) {
            rv.findViewById(R.id.location_layout).setVisibility(View.VISIBLE);
            String title = StorageLocation2.getTitle(context, item.getLocation(), item.getLocationIndex());
            String subtitle = StorageLocation2.getSubtitle(context, item.getLocation(), item.getLocationIndex());
            ((TextView) rv.findViewById(R.id.location)).setText(title);
            // Without a subtitle the field is set to empty text, so a recycled row does not keep
            // an old subtitle.
            if (subtitle != null) {
                ((TextView) rv.findViewById(R.id.secondary_name)).setText("(" + subtitle + ")");
            } else {
                ((TextView) rv.findViewById(R.id.secondary_name)).setText("");
            }
        } else {
            rv.findViewById(R.id.location_layout).setVisibility(View.GONE);
        }

        return rv;
    }

    class BookmarkLoadTask extends PriorityAsyncTask<Void, Void, List<Bookmark>> {
        BookmarkLoadTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected List<Bookmark> doInBackground(Void... params) {
            List<Bookmark> result = new ArrayList<>();
            Cursor cursor = null;
            try {
                // Only type 3 rows are read, newest first, and this is the order the header logic
                // in getView works on.
                cursor = context.getContentResolver().query(BookmarkProvider.CONTENT_URI, BookmarkProvider.PROJECTION, "type = 3", null,
                        "timestamp desc");
            } catch (SQLiteException | IllegalMonitorStateException e) {
                // The full-storage case is checked on the exception itself and also on its cause.
                if (e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    // This runs on the background thread, so the toast is shown from the main one.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Reporter.newReport().title("History Load Error").details((Object) e.getMessage()).send();
            }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Bookmark b = Bookmark.fromCursor(cursor);
                    result.add(b);
                }
                // The cursor is closed after every row has been turned into a Bookmark, so the
                // returned list no longer depends on it.
                cursor.close();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Bookmark> result) {
            BookmarkHistoryAdapter.this.bookmarks = result;
            BookmarkHistoryAdapter.this.notifyDataSetChanged();
        }

    }
}
