/*
 * Backs the library screens (audio, video, image and document), whose type comes from the
 * "location" argument. New folders are made only through a name dialog. The entered name is joined
 * to the library type's public directory. If a folder with that name already exists there, it is
 * added to the LibraryManager sources at once. Otherwise a create command runs, and the folder is
 * registered when the command finishes. A folder joins the current directory's library when that
 * directory is a root, and the storage root's library otherwise. Pasting is allowed only below the
 * root, and only for plain files whose extension belongs to the library's category.
 */
package com.manager.smart.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.manager.smart.Analytics;
import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.LibraryManager;
import com.manager.smart.dialog.FileNameInputDialog;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileTypes;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.task.Command;
import com.manager.smart.task.CompressCommandFactory;
import com.manager.smart.task.PasteManager;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.Assert;

public class LibraryFragment extends BaseStorageFragment {
    /**
     * Filled from the "location" argument on the first getViewerType call and reused after that.
     */
    StorageLocation2 location;

    @Override
    public void onViewCreated(View view, Bundle saved) {
        super.onViewCreated(view, saved);
        setMenuVisibility(true);
    }

    @Override
    protected void onSingleItemSelected(FileItem fileItem) {
        super.onSingleItemSelected(fileItem);
        getSelectionToolbar().getMenu().findItem(R.id.menu_compress).setVisible(false);
        getSelectionToolbar().getMenu().findItem(R.id.menu_extract).setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library, menu);
        setupOptionsMenu(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu may lack this item, so a missing item is skipped instead of dereferenced.
        MenuItem item = menu.findItem(R.id.menu_new_folder);
        if (item != null) {
            // new folder is only offered at the root
            if (getCurrentFile() != null && PathUtils.isRootFile(getCurrentFile())) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }
    }

    /**
     * Maps the library type to its public external directory: music, movies, pictures or
     * documents. When FeatureFlags.hasDocumentsDirectory() is false, a "Documents" folder under
     * the external storage root is used for documents instead. Any other type falls back to the
     * external storage root and files a report. The directory is created if absent before its
     * absolute path is returned.
     */
    String getDefaultPath() {
        File defaultPath;
        if (getViewerType() == StorageLocation2.AUDIO) {
            defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        } else if (getViewerType() == StorageLocation2.VIDEO) {
            defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        } else if (getViewerType() == StorageLocation2.IMAGE) {
            defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else if (getViewerType() == StorageLocation2.DOCUMENT) {
            if (FeatureFlags.hasDocumentsDirectory()) {
                defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            } else {
                defaultPath = new File(Environment.getExternalStorageDirectory(), "Documents");
            }
        } else {
            // this must not happen
            defaultPath = Environment.getExternalStorageDirectory();
            Reporter.newReport()
                    .message("UNKNOWN LIBRARY LOCATION!!!!!!")
                    .attach(getViewerType().getLabel())
                    .submit();
        }

        if (!defaultPath.exists()) {
            defaultPath.mkdirs();
        }
        return defaultPath.getAbsolutePath();
    }

    /**
     * Returns null only when reading the storage root throws; callers then pass null on to
     * LibraryManager.
     */
    private FileItem getLibraryRoot() {
        // if current directory is local root, return current dir
        // or return local root

        if (getCurrentFile() != null && PathUtils.isRootFile(getCurrentFile())) {
            return getCurrentFile();

        } else {
            try {
                FileItem localRoot = getStorage().getFile(getStoragePath().getRootPath());
                return localRoot;

            } catch (StorageException e) {
                Reporter.newReport().message("GET LIBRARY ROOT FAILED").submit();
                return null;
            }
        }
    }

    /**
     * Entries are matched by path, so adding a path already in the sources changes nothing and
     * returns false. False is also returned when LibraryManager has no source list for this root.
     * Example: with sources [/a, /b], adding /b returns false, while adding /c stores [/a, /b, /c]
     * and returns true.
     */
    private boolean addToLibrary(FileItem fileItem) {
        FileItem library;
        library = getLibraryRoot();
        boolean existing = false;

        List<FileItem> librarySources = LibraryManager.getInstance().getSources(library);
        if (librarySources != null) {
            for (FileItem item : librarySources) {
                if (item.getPath().equals(fileItem.getPath())) {
                    existing = true;
                    break;
                }
            }

            if (!existing) {
                // The additions go into a copy, so the list returned by LibraryManager is not
                // changed in place; setSources then stores the copy as the new list.
                List<FileItem> newLibrary = new ArrayList<>(librarySources);
                newLibrary.add(fileItem);
                LibraryManager.getInstance().setSources(library, newLibrary);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void createNewItem(boolean isDirectory) {
        // Libraries only accept folders, so a request to create a plain file is reported as
        // flagged and nothing is created.
        if (!isDirectory) {
            // cannot create
            Reporter.newReport()
                    .flag()
                    .message("CREATE NEW FILE IN LIBRARY")
                    .attach("location:"+getViewerType().getLabel())
                    .submit();
            return;
        }

        // The name is captured in onStarted, when the factory already holds the name the dialog
        // set, and onFinished uses it to rebuild the created folder's path.
        final AtomicReference<String> createdName = new AtomicReference<>();
        final String libraryPath = getDefaultPath();
        final CompressCommandFactory factory = CompressCommandFactory.create();

        factory.configure(getStorage(), libraryPath, isDirectory, new Command.CommandListener() {

            @Override
            public void onStarted() {
                createdName.set(factory.getName());
            }

            @Override
            public void onFinished(Command.CommandResult result, String stdout, String stderr, ArrayList<String> created) {
                FileItem createdFile;
                String createdPath = PathUtils.joinPath(libraryPath, createdName.get());
                try {
                    createdFile = getStorage().getFile(createdPath);
                } catch (StorageException e) {
                    createdFile = null;
                }
                // When the folder exists and is newly added, the refresh replaces the usual
                // completion handling. If the folder is missing or already a source,
                // onCommandFinished handles the command result as usual.
                if (createdFile != null && createdFile.exists()) {
                    boolean added = addToLibrary(createdFile);
                    refresh();

                    if (added) {
                        return;
                    }
                }

                LibraryFragment.this.onCommandFinished(result,stdout,stderr,created);
            }
        });

        showCreateDialog(factory, isDirectory);
    }

    @Override
    protected void showCreateDialog(final CompressCommandFactory factory, boolean isDirectory) {
        Analytics.getInstance().event("menu_actionbar",
                isDirectory ? "new_folder" : "new_file")
                .param("loc", getViewerType().getLabel())
                .send();
        final FileNameInputDialog dialog = new FileNameInputDialog();
        Bundle argument = new Bundle();
        argument.putBoolean("isDirectory", isDirectory);
        dialog.setArguments(argument);
        dialog.setCallback(new FileNameInputDialog.OnNameEnteredListener() {
            @Override
            public boolean accept(String name) {
                // The dialog must never pass an empty name; the assertion fails if it does.
                Assert.assertTrue(!TextUtils.isEmpty(name));

                String newFilePath = PathUtils.joinPath(factory.getParentPath(), name);

                // A name already listed in currentFiles is refused by returning false. Without a
                // current path, every name is accepted.
                if (getCurrentPath() == null || !currentFiles.contains(newFilePath)) {
                    FileItem wrapRoot = null;

                    try {
                        wrapRoot = getStorage().getFile(newFilePath);
                    } catch (StorageException ignored) {
                    }

                    // An existing folder is added to the library without running the command.
                    // Otherwise the name is stored in the factory and the command runs through
                    // onActionDone, whose listener registers the folder afterward.
                    if (wrapRoot != null && wrapRoot.exists()) {
                        addToLibrary(wrapRoot);
                        refresh();
                    } else {
                        factory.setName(name);
                        LibraryFragment.this.onActionDone((Command) factory, false);
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });
        showDialog(dialog, "createFileName", true);
    }

    @Override
    protected String getTitle() {
        return getViewerType().getTitle(getContext());
    }

    @Override
    protected boolean isDirectoryScreen() {
        return true;
    }

    @Override
    public StorageLocation2 getViewerType() {
        if (location == null) {
            // The arguments must hold a StorageLocation2 under "location"; the cast assumes that
            // type.
            location = (StorageLocation2) getArguments().getSerializable("location");
        }
        return location;
    }

    @Override
    public boolean isEditable() {
        // Returns false with no current file or at the storage root. Otherwise it returns true
        // only when the paste source list exists and every entry is a non-directory whose
        // extension fits this location's category. Example: two plain files in the category give
        // true, adding one folder gives false, and an empty list gives true.
        if (getCurrentFile() == null) {
            return false;
        }
        else if (getCurrentPath() != null && getCurrentPath().equals(getStoragePath().getRootPath())) {
            return false;
        }
        else {
            List<FileItem> list;
            list = PasteManager.getInstance().getSourceFiles();
            if (list != null) {
                for (FileItem item : list) {
                    if (!item.isDirectory() &&
                            FileTypes.hasExtension(item.getExtension(), FileTypes.getCategoryForLocation(getViewerType()))) {
                        continue;
                    }
                    return false;
                }
                return true;
            }
            return false;
        }
    }
}
