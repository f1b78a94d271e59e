/*
 * Robolectric UI tests of MainActivity over files written into the emulated external storage.
 * setUp writes one file into each of Pictures, DCIM/Camera, Music, Movies, Documents and Download,
 * sizing it with RandomAccessFile.setLength. It then launches the activity, and each test adds its
 * own files before opening a view. Views are reached by returning home and tapping a tile through
 * MainActivityStartTest, or for the analysis through the options menu. Helpers then poll the
 * fragment's fileList with the waitFor and idle shared with FileOperationsTest until the expected
 * names appear. card finds an analysis card by its title text.
 */
package com.manager.smart.fragment;

import static com.manager.smart.fragment.FileOperationsTest.idle;
import static com.manager.smart.fragment.FileOperationsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.MainActivityStartTest;
import com.manager.smart.service.CommandService;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileUtils;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * What the storage holds, as a new user finds it from the home screen: the media libraries, the
 * new files, the storage analysis with its lists, and the browser's search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StorageViewsTest {
    /**
     * One mebibyte, 1 048 576 bytes; used to size large files and to format expected totals.
     */
    private static final long MIB = 1024 * 1024;
    private Application app;
    private File root;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's external storage directory; write puts every test file under it.
        root = Environment.getExternalStorageDirectory();
        // an older date than a folder's own, which a library's folder shows for its newest file
        assertTrue(write("Pictures/beach.jpg", 2000).setLastModified(1500000000000L));
        // Each file is a different size, from 3000 to 7000 bytes, all far below the large-file
        // sizes used later.
        write("DCIM/Camera/IMG_1.jpg", 3000);
        write("Music/song.mp3", 4000);
        write("Movies/clip.mp4", 5000);
        write("Documents/report.pdf", 6000);
        write("Download/pack.zip", 7000);
        // Started with the package's launch intent, as a launcher would; setup takes the activity
        // through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    @Test
    public void eachLibraryListsItsOwnKindOfFiles() throws Exception {
        // App data is in no library.
        write("Android/data/com.vg.app/files/hidden-thumb.jpg", 1000);
        // A second app-data file, in a cache folder, that must also stay out of the libraries.
        write("Android/data/com.vg.app/cache/c.jpg", 1000);
        BaseStorageFragment music = openTile(R.string.location_audio);
        // The audio library's top level must show exactly one entry, the Music folder; the name
        // list is the failure message.
        assertEquals(names(music).toString(), 1, waitForNames(music, "Music").size());
        // Opening the folder lists its contents, which must be exactly song.mp3.
        openListed(music, "Music");
        List<String> songs = waitForNames(music, "song.mp3");
        assertEquals(songs.toString(), 1, songs.size());

        BaseStorageFragment images = openTile(R.string.location_images);
        List<String> folders = waitForNames(images, "Camera");
        assertTrue(folders.toString(), folders.contains("Pictures"));
        assertFalse(folders.toString(), folders.contains("Music"));
        // Neither app-data folder, files or cache, may appear among the image folders.
        assertFalse(folders.toString(), folders.contains("files") || folders.contains("cache"));
        // A library's folder counts its files and keeps the date of its newest one.
        FileItem pictures = images.fileList.getItem(folders.indexOf("Pictures"));
        // The Pictures folder counts a single file, beach.jpg.
        assertEquals(1, pictures.countChildren(false));
        // The folder's date equals the file's 1500000000000 ms rather than the folder's own later
        // date.
        assertEquals(new File(root, "Pictures/beach.jpg").lastModified(), (long) pictures.getLastModified());
    }

    @Test
    public void newFilesListsTheRecentlyChangedFiles() throws Exception {
        write("Android/data/com.vg.app/files/hidden-thumb.jpg", 1000);
        File old = write("Documents/old-notes.txt", 100);
        write("Documents/README", 100);
        // Thirty days back is 2 592 000 000 ms before now, and the test expects the file to be
        // left out of new files.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000));
        BaseStorageFragment newFiles = openTile(R.string.location_new_files);
        List<String> names = waitForNames(newFiles, "IMG_1.jpg");
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("song.mp3", "report.pdf", "pack.zip")));
        assertFalse(names.toString(), names.contains("old-notes.txt"));
        assertFalse(names.toString(), names.contains("Music"));
        assertFalse(names.toString(), names.contains("hidden-thumb.jpg"));

        // A file without an extension is renamed without a dot added to its new name.
        ServiceController<CommandService> service = FileOperationsTest.bindCommandService(app);
        int position = waitForNames(newFiles, "README").indexOf("README");
        // A long click with no view selects README, which enables the bottom menu.
        newFiles.getListView().getOnItemLongClickListener().onItemLongClick(newFiles.getListView(), null, position, position);
        idle();
        newFiles.getView().findViewById(R.id.bottom_menu_rename).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) newFiles.getFragmentManager()
                .findFragmentByTag("rename")).getDialog();
        // A name with no extension shows an empty extension field.
        assertEquals("", text(dialog.getWindow().getDecorView(), R.id.file_extension));
        ((EditText) dialog.findViewById(R.id.file_name)).setText("LICENSE");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the list shows the new name before checking the file on disk.
        waitForNames(newFiles, "LICENSE");
        assertTrue(new File(root, "Documents/LICENSE").exists());
        // Destroys the service started for this test so it does not carry over.
        service.destroy();
    }

    @Test
    public void analysisShowsItsCardsAndTheLargeFiles() throws Exception {
        // 60 MiB is 62 914 560 bytes, far larger than any file from setUp.
        write("Movies/holiday.mkv", 60 * MIB);
        write("Download/disk.iso", 20 * MIB);
        StorageAnalysisFragment analysis = openAnalysis();
        // The cards come on the first open, without a pull to refresh.
        View largeFiles = card(analysis, activity.getString(R.string.large_files));
        // The large-files card must already list the 60 MiB file on the first open.
        assertTrue(findText(largeFiles, "holiday.mkv") != null);

        largeFiles.findViewById(R.id.more).performClick();
        idle();
        BaseStorageFragment list = (BaseStorageFragment) activity.getCurrentFragment();
        assertTrue(list instanceof LargeFilesFragment);
        List<String> names = waitForNames(list, "disk.iso");
        // Exactly two names: the 60 MiB file comes before the 20 MiB one, and none of the small
        // setUp files appear.
        assertEquals(names.toString(), 0, names.indexOf("holiday.mkv"));
        assertEquals(names.toString(), 2, names.size());

        // Movies holds more than 50 MiB of files: a large folder.
        StorageAnalysisFragment again = openAnalysis();
        card(again, activity.getString(R.string.large_folders)).findViewById(R.id.more).performClick();
        idle();
        list = (BaseStorageFragment) activity.getCurrentFragment();
        assertTrue(list instanceof LargeFoldersFragment);
        // Movies holds 60 MiB plus 5000 bytes and is the only folder listed; Download's 20 MiB and
        // 7000 bytes is not.
        assertEquals(java.util.Collections.singletonList("Movies"), waitForNames(list, "Movies"));
    }

    @Test
    public void aRecreatedWindowShowsTheAnalysisItShowed() throws Exception {
        openAnalysis();
        // recreate destroys the activity and builds a new one, so the reference is read again from
        // the controller.
        controller.recreate();
        activity = controller.get();
        StorageAnalysisFragment analysis = (StorageAnalysisFragment) activity.getCurrentFragment();
        // Its cards load again, under its own title.
        card(analysis, activity.getString(R.string.location_mainstorage));
        // The toolbar shows the analysis title after the activity is recreated.
        assertEquals(activity.getString(R.string.location_analysis),
                text(activity.findViewById(R.id.toolbar_container), R.id.title));
    }

    @Test
    public void appCachesListsTheCacheFoldersAndADeleteUpdatesTheTotal() throws Exception {
        // The cache folders, with 3 MiB and 1 MiB of files, for a total of 4 MiB.
        File one = write("Android/data/com.example.one/cache/blob", 3 * MIB).getParentFile();
        File two = write("Android/data/com.example.two/cache/blob", MIB).getParentFile();
        Intent intent = new Intent(app, CommandService.class);
        // The service is created and its binder registered, so the app's bind to CommandService
        // receives it.
        ServiceController<CommandService> service = Robolectric.buildService(CommandService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommandService.class),
                service.get().onBind(intent));

        View caches = card(openAnalysis(), activity.getString(R.string.app_caches));
        // The card's total is the two folders together, 4 MiB.
        assertEquals(FileUtils.formatSize(activity, 4 * MIB), text(caches, R.id.size_info));
        caches.findViewById(R.id.more).performClick();
        idle();
        final BaseStorageFragment list = (BaseStorageFragment) activity.getCurrentFragment();
        assertTrue(list instanceof AppCacheFragment);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until both cache folders are listed; fileList may still be null, which
                // counts as an empty list.
                return paths(list).size() == 2;
            }
        });
        assertTrue(paths(list).toString(), paths(list).contains(one.getAbsolutePath()));
        assertTrue(paths(list).toString(), paths(list).contains(two.getAbsolutePath()));
        // Each row names the cache's app (its package when not installed) and shows its size.
        View row = list.fileList.getView(paths(list).indexOf(one.getAbsolutePath()), null, list.getListView());
        assertEquals("com.example.one", text(row, R.id.filename));
        // The row's size is the folder's 3 MiB.
        assertEquals(FileUtils.formatSize(activity, 3 * MIB), text(row, R.id.file_size));

        // A tap selects; delete removes the folder and its size from the total.
        int position = paths(list).indexOf(one.getAbsolutePath());
        // In this list a tap selects the row.
        list.getListView().performItemClick(null, position, position);
        idle();
        list.getView().findViewById(R.id.bottom_menu_delete).performClick();
        idle();
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) list.getFragmentManager()
                .findFragmentByTag("delete")).getDialog();
        // The dialog's confirm button is not visible at first, so the test waits until it is.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return paths(list).size() == 1;
            }
        });
        // The whole cache folder is gone from disk, not only its file.
        assertFalse(one.exists());
        caches = card(openAnalysis(), activity.getString(R.string.app_caches));
        // Reopening the analysis shows the total reduced to the remaining 1 MiB.
        assertEquals(FileUtils.formatSize(activity, MIB), text(caches, R.id.size_info));
        // Destroys the service created for this test.
        service.destroy();
    }

    @Test
    public void searchFindsAFileInASubfolderAndOpensIt() throws Exception {
        // A match one folder below Documents, which checks that the search reaches subfolders.
        write("Documents/2023/report-old.txt", 10);
        final BaseStorageFragment browser = openTile(R.string.location_mainstorage);
        waitForNames(browser, "Documents");
        // The toolbar is the container's first child.
        Toolbar toolbar = (Toolbar) ((ViewGroup) activity.findViewById(R.id.toolbar_container)).getChildAt(0);
        MenuItem search = toolbar.getMenu().findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        EditText field = (EditText) search.getActionView().findViewById(R.id.edit);
        // An upper-case query that must match lower-case names.
        field.setText("REPORT");
        // The search runs on the keyboard's search action.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Matches in the folder's subfolders, any case, and nothing else.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(browser).size() == 2;
            }
        });
        assertTrue(names(browser).toString(), names(browser).containsAll(
                java.util.Arrays.asList("report.pdf", "report-old.txt")));

        int position = names(browser).indexOf("report.pdf");
        browser.getListView().performItemClick(null, position, position);
        // Tapping a result starts an activity; its intent's data must point at the file.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertTrue(String.valueOf(open), open.getDataString().endsWith("/Documents/report.pdf"));

        // Closing the search lists the folder again.
        activity.onBackPressed();
        waitForNames(browser, "Music");
        assertFalse(search.isActionViewExpanded());
    }

    // ------------------------------------------------------------------

    private static String text(View view, int id) {
        // Reads the text of the TextView with the id under the view; it fails if the view is
        // missing or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Full paths of the listed items, or an empty list while fileList is still null.
     */
    private static List<String> paths(BaseStorageFragment browser) {
        List<String> paths = new ArrayList<String>();
        if (browser.fileList != null) {
            for (int i = 0; i < browser.fileList.getCount(); i++) {
                paths.add(browser.fileList.getItem(i).getPath());
            }
        }
        return paths;
    }

    /** Opens main storage from its tile and its analysis from the options menu. */
    private StorageAnalysisFragment openAnalysis() throws Exception {
        // The analysis is reached from the main storage browser's menu.
        openTile(R.string.location_mainstorage);
        shadowOf(activity).clickMenuItem(R.id.menu_analyze);
        // The menu item starts an activity; the intent is taken from the recorded starts and given
        // back to the same activity through newIntent.
        Intent analyze = shadowOf(app).getNextStartedActivity();
        controller.newIntent(analyze);
        idle();
        // After idle the analysis is the activity's current fragment.
        return (StorageAnalysisFragment) activity.getCurrentFragment();
    }

    /** The card of the analysis screen whose title is the text, once it shows. */
    private static View card(final StorageAnalysisFragment analysis, final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until some view under the analysis shows the title text.
                return findText(analysis.getView(), title) != null;
            }
        });
        View view = findText(analysis.getView(), title);
        // Climbs from the title until the parent is card_container, so the card's root view is
        // returned.
        while (((View) view.getParent()).getId() != R.id.card_container) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View findText(View view, String text) {
        // Depth-first search that returns the first TextView whose whole text equals the given
        // text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no view under this one shows the text.
        return null;
    }

    /** Taps the home screen's tile with the name, from wherever the window is. */
    private BaseStorageFragment openTile(int name) throws Exception {
        // Returns to the home screen first, so a tile can be tapped from any screen.
        MainActivityStartTest.backToHome(activity);
        MainActivityStartTest.tapTile(activity, name);
        return (BaseStorageFragment) activity.getCurrentFragment();
    }

    private static void openListed(BaseStorageFragment browser, String name) {
        // indexOf gives -1 when the name is not listed, and that -1 is passed on to the click.
        int position = names(browser).indexOf(name);
        browser.getListView().performItemClick(null, position, position);
    }

    private static List<String> waitForNames(final BaseStorageFragment browser, final String name) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the name appears in the fragment's list.
                return names(browser).contains(name);
            }
        });
        // Returns the whole list as read right after the name appeared.
        return names(browser);
    }

    private static List<String> names(BaseStorageFragment browser) {
        List<String> names = new ArrayList<String>();
        if (browser.fileList != null) {
            for (int i = 0; i < browser.fileList.getCount(); i++) {
                names.add(browser.fileList.getItem(i).getName());
            }
        }
        // Names of the listed items, or an empty list while fileList is null.
        return names;
    }

    private File write(String path, long size) throws Exception {
        File file = new File(root, path);
        // Creates the missing parent folders; the result is not checked.
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength sets the file's size without writing any content, so tests get sizes in
            // mebibytes cheaply.
            out.setLength(size);
        }
        return file;
    }
}
