/*
 * Keeps an in-memory back stack of visited folders for each storage path, with two saved int
 * values per folder. It also writes visited files to the bookmark database as history. getInstance
 * hands out one manager per owner, creating it on the first request and keeping it in a static map
 * after that. addEntry pushes onto the stack and popEntry takes the newest entry back off.
 * findEntry and findFile search the stack from newest to oldest by path.
 */
package com.manager.smart.bookmark;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.util.PriorityAsyncTask;
import com.sylalor.commons.reporter.Reporter;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

public class HistoryManager {
    /**
     * Keyed by StoragePath, so finding the right manager depends on that type's equals and
     * hashCode.
     */
    private static Map<StoragePath, HistoryManager> instances = new HashMap<StoragePath, HistoryManager>();

    private final StoragePath owner;
    private Stack<HistoryEntry> history;

    public static HistoryManager getInstance(StoragePath owner) {
        if (!instances.containsKey(owner)) {
            instances.put(owner, new HistoryManager(owner));
        }
        return instances.get(owner);
    }

    protected HistoryManager(StoragePath owner) {
        this.owner = owner;
        this.history = new Stack<HistoryEntry>();
    }

    public void addEntry(FileItem dir, int position, int top) {
        HistoryEntry entry = new HistoryEntry(dir, position, top);
        if (dir == null) {
            return;
        }
        // Consecutive visits to the same folder are merged. An entry is pushed only when the top
        // entry's file does not compare equal to it, so revisiting A while A is on top leaves a
        // single entry.
        if (history.empty() || history.peek().file.compareTo(entry.file) != 0) {
            history.push(entry);
            // The stack holds at most 16 entries. Index 0 is the bottom of the stack, so pushing a
            // 17th entry drops the oldest one.
            if (history.size() > 16) {
                history.remove(0);
            }
        }
    }

    public void addToHistory(Context context, FileItem file) {
        // The database write runs in a background task, so the history row may not be stored yet
        // when this returns.
        new AddHistoryTask(context, file).executeSerial();
    }

    public HistoryEntry popEntry() {
        if (!history.empty()) {
            return history.pop();
        } else {
            return null;
        }
    }

    public HistoryEntry findEntry(String path) {
        // A path that is not normalized is reported and treated as not found, rather than being
        // compared.
        if (!PathUtils.isNormalizedPath(path)) {
            Reporter.newReport().title("INVALID PATH FIND HISTORY").verbose().details((Object) path).send();
            return null;
        }
        // The iterator starts past the last element, so the walk goes from the top of the stack
        // down and returns the most recent matching entry.
        ListIterator<HistoryEntry> iter = history.listIterator(history.size());
        HistoryEntry entry = null;
        while (iter.hasPrevious()) {
            entry = iter.previous();
            if (PathUtils.isSamePath(path, entry.file.getPath())) {
                return entry;
            }
        }
        return null;
    }

    public void clearHistory() {
        history.clear();
    }

    public FileItem findFile(String path) {
        HistoryEntry entry = findEntry(path);
        if (entry != null) {
            return entry.file;
        }
        return null;
    }

    class AddHistoryTask extends PriorityAsyncTask<Void, Void, Boolean> {
        FileItem file;
        Context context;

        public AddHistoryTask(Context context, FileItem file) {
            super(Priority.NORMAL);
            this.file = file;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The stored bookmark is tagged with this manager's owner storage path.
                Bookmark b = Bookmark.create(owner, file.getPath(), file.getName(), file.isDirectory());
                BookmarkManager.addBookmark(context, b, false);
            } catch (SQLiteFullException e) {
                Reporter.newReport().title("ADD_HISTORY_ERROR! SQLITEFULL").send();
            } catch (SQLiteException e) {
                // other database errors are ignored
            }
            return true;
        }
    }

    /**
     * start and end hold the position and top values that were passed to addEntry.
     */
    public static class HistoryEntry {
        FileItem file;
        int start;
        int end;

        HistoryEntry(FileItem file, int start, int end) {
            this.file = file;
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public FileItem getFile() {
            return file;
        }
    }
}
