/*
 * Keeps an in-memory list of bookmarks, paired by position with a parallel list of their types,
 * and tells every registered change listener after each mutation. Additions replace an existing
 * bookmark for the same location and index; otherwise they append, capping the list at 15 entries
 * by dropping the last one. Removal and rename find a bookmark by comparing the location reference
 * with == and the index with ==.
 */
package com.manager.smart.cache;

import android.content.Context;

import com.manager.smart.StorageLocation2;
import com.manager.smart.bookmark.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkStore {
    public interface ChangeListener {
        void onChanged();
    }
    private Context context;
    /**
     * Parallel to bookmarkTypes: entry i of one belongs with entry i of the other, so inserts and
     * removals must touch both lists at the same index.
     */
    private List<Bookmark> bookmarks;
    private List<StorageLocation> bookmarkTypes;
    private List<ChangeListener> listeners;

    public BookmarkStore(Context context) {
        this.context = context;
        this.bookmarks = new ArrayList<Bookmark>();
        this.bookmarkTypes = new ArrayList<StorageLocation>();
        this.listeners = new ArrayList<ChangeListener>();
    }

    private void notifyListeners() {
        for (ChangeListener listener : listeners) {
            listener.onChanged();
        }
    }

    /**
     * The cast holds because the constructor and setters only ever store ArrayLists; the live list
     * is returned, so edits by the caller bypass the listeners.
     */
    public ArrayList<Bookmark> getBookmarks() {
        return (ArrayList<Bookmark>) bookmarks;
    }

    public ArrayList<StorageLocation> getBookmarkTypes() {
        return (ArrayList<StorageLocation>) bookmarkTypes;
    }

    public void setBookmarks(ArrayList<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
        notifyListeners();
    }

    public void setBookmarkTypes(ArrayList<StorageLocation> bookmarkTypes) {
        this.bookmarkTypes = bookmarkTypes;
        notifyListeners();
    }

    public Bookmark getBookmark(int position) {
        return bookmarks.get(position);
    }

    public StorageLocation getBookmarkType(int position) {
        return bookmarkTypes.get(position);
    }

    /**
     * Returns the position of the stored bookmark: the matched index when the same location and
     * index already exist, otherwise its position after appending. On a match the old type stays
     * in bookmarkTypes. Example: with 15 bookmarks and no match, entry 14 is dropped from both
     * lists, the new one is appended at 14, and 14 is returned.
     */
    public int addBookmark(Bookmark bookmark, StorageLocation type) {
        if (bookmark.getDisplayName() == null || bookmark.getDisplayName().length() == 0)
            bookmark.setDisplayName(bookmark.getLocation().getTitle(context));
        int foundIndex = indexOfBookmark(bookmark.getLocation(), bookmark.getLocationIndex());
        if (foundIndex >= 0) {
            bookmarks.set(foundIndex, bookmark);
            notifyListeners();
            return foundIndex;
        }
        if (bookmarks.size() >= 15) {
            bookmarks.remove(bookmarks.size() - 1);
            bookmarkTypes.remove(bookmarkTypes.size() - 1);
        }
        bookmarks.add(bookmark);
        bookmarkTypes.add(type);
        notifyListeners();
        return bookmarks.indexOf(bookmark);
    }

    public void removeBookmark(StorageLocation2 location, int locationIndex) {
        int foundIndex = -1;
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (location == bookmark.getLocation() && locationIndex == bookmark.getLocationIndex()) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex >= 0) {
            bookmarks.remove(foundIndex);
            bookmarkTypes.remove(foundIndex);
            notifyListeners();
        }
    }

    /**
     * Listeners are notified even when no bookmark matches and nothing is renamed.
     */
    public void renameBookmark(StorageLocation2 location, int locationIndex, String title) {
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (location == bookmark.getLocation() && locationIndex == bookmark.getLocationIndex()) {
                bookmark.setDisplayName(title);
                break;
            }
        }
        notifyListeners();
    }

    /**
     * Both arguments are ignored; the only effect is a listener notification.
     */
    public void onBookmarkTouched(StorageLocation2 location, int locationIndex) {
        notifyListeners();
    }

    public int indexOfBookmark(StorageLocation2 location, int locationIndex) {
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (bookmark.getLocation() == location && bookmark.getLocationIndex() == locationIndex) {
                return i;
            }
        }
        return -1;

    }
}
