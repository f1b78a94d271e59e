/*
 * Walks one long user path through main storage under Robolectric with native graphics: setUp
 * writes a known tree into the external storage directory, and the test launches the app, taps the
 * main storage tile and checks the listing. Listings arrive asynchronously, so each check polls
 * with idle() and waitForNames until an expected name shows up or the time runs out. listedNames
 * and fileNames read the browser's fileList adapter instead of views, and fileNames drops
 * directories so the order of files alone can be checked. The steps build on each other: the
 * folder, sort and selection steps all take positions from the same live list.
 */
package com.manager.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.MainActivityStartTest;
import com.manager.smart.smb.FileItem;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A new user starts the program, opens main storage from the home screen, sees the files and
 * folders there, goes into a folder and back, sorts by size from the sort menu's settings sheet,
 * and selects an item. Saves the listed main storage as target/screens/browse.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class BrowseMainStorageTest {
    /**
     * External storage root that setUp fills and that the test compares the browser's paths
     * against.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's external storage directory; setUp writes into it before any activity
        // starts, so the first listing already holds these entries.
        root = Environment.getExternalStorageDirectory();
        File folder = new File(root, "Holidays");
        // mkdirs returns false when the folder already exists, so this also requires a storage
        // without a Holidays folder at the start.
        assertTrue(folder.mkdirs());
        write(new File(folder, "inside.txt"), 3);
        // Sizes of 10, 500 and 5000 bytes give the size sort a strict order; the 3-byte file
        // inside the folder is only there to show that the folder was entered.
        write(new File(root, "small.txt"), 10);
        write(new File(root, "medium.dat"), 500);
        write(new File(root, "large.bin"), 5000);
    }

    @Test
    public void browsesSortsAndSelectsInMainStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The home screen's main storage tile.
        String mainStorage = activity.getString(R.string.location_mainstorage);
        View tile = null;
        // Polls for up to 20 seconds because the home screen's tiles appear only after the main
        // looper has run.
        for (long end = System.currentTimeMillis() + 20000; tile == null && System.currentTimeMillis() < end; ) {
            idle();
            tile = MainActivityStartTest.findTile(activity.findViewById(R.id.desktop_grid), mainStorage);
        }
        assertNotNull("no main storage tile", tile);
        GridView grid = (GridView) activity.findViewById(R.id.desktop_grid);
        // performItemClick needs the tile's adapter position, not its index among the grid's
        // children.
        int position = grid.getPositionForView(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        idle();

        // The main storage tile opens a UsbFragment, which the rest of the test drives as the
        // browser.
        assertTrue(activity.getCurrentFragment() instanceof UsbFragment);
        UsbFragment browser = (UsbFragment) activity.getCurrentFragment();

        // The files and folders made above are listed.
        List<String> names = waitForNames(browser, "large.bin");
        assertTrue(names.toString(), names.contains("Holidays"));
        assertTrue(names.toString(), names.contains("small.txt"));
        assertTrue(names.toString(), names.contains("medium.dat"));
        MainActivityStartTest.saveScreen(activity, new File("target/screens/browse.png"));

        // Into the folder ...
        AbsListView list = browser.getListView();
        // The index in listedNames is used as the list position because both come from the
        // browser's fileList adapter; the view argument is passed as null.
        int folder = names.indexOf("Holidays");
        list.performItemClick(null, folder, folder);
        names = waitForNames(browser, "inside.txt");
        // The browser's path must be the folder's absolute path, which shows the click opened it.
        assertEquals(new File(root, "Holidays").getAbsolutePath(), browser.getCurrentPath());

        // ... and back.
        activity.onBackPressed();
        names = waitForNames(browser, "large.bin");
        assertEquals(root.getAbsolutePath(), browser.getCurrentPath());

        // Sort by size from the sort menu's settings sheet: folders first, then the largest file.
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("location_settings");
        assertNotNull("no settings sheet", sheet);
        PreferenceFragmentCompat settings = null;
        // The sheet holds its preferences in its child fragment manager; if more than one
        // LocationSettingsFragment were there, the last would be used.
        for (Fragment child : sheet.getChildFragmentManager().getFragments()) {
            if (child instanceof LocationSettingsFragment) {
                settings = (PreferenceFragmentCompat) child;
            }
        }
        assertNotNull("no location settings in the sheet", settings);
        ListPreference sort = (ListPreference) settings.findPreference("sort_type");
        // Setting the value directly skips the choice dialog that a tap on the preference would
        // show.
        sort.setValue("SizeDown");
        idle();
        List<String> files = new ArrayList<String>();
        // Polls for up to 10 seconds for the re-sorted list; fileNames leaves out Holidays so with
        // 5000, 500 and 10 bytes the expected file order is large.bin, medium.dat, small.txt.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idle();
            files = fileNames(browser);
            if (files.indexOf("large.bin") == 0) {
                break;
            }
        }
        assertEquals("largest first: " + files, 0, files.indexOf("large.bin"));
        assertTrue(files.toString(), files.indexOf("medium.dat") < files.indexOf("small.txt"));

        // Selecting an item shows the selection toolbar and the bottom menu.
        names = listedNames(browser);
        int item = names.indexOf("small.txt");
        list = browser.getListView();
        // The long-click listener is called directly with a null view, which the assertions below
        // expect to start a selection of that one item.
        list.getOnItemLongClickListener().onItemLongClick(list, null, item, item);
        idle();
        // Kept so the bottom menu can be checked again after Back below.
        View fragmentView = browser.getView();
        assertEquals(View.VISIBLE, fragmentView.findViewById(R.id.bottom_menu_layout).getVisibility());
        assertEquals(View.VISIBLE, fragmentView.findViewById(R.id.selection_toolbar).getVisibility());
        assertEquals(1, browser.getSelectedItems().size());
        assertEquals("small.txt", browser.getSelectedItems().get(0).getName());

        // Back ends the selection.
        activity.onBackPressed();
        idle();
        // GONE, not INVISIBLE, is what ending the selection must leave on the bottom menu.
        assertEquals(View.GONE, fragmentView.findViewById(R.id.bottom_menu_layout).getVisibility());
    }

    private static void idle() throws InterruptedException {
        // Runs the main looper, sleeps 20 ms so work on other threads can post results, then runs
        // the looper again.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the whole current list once it contains the expected name, polling for up to 20
     * seconds; on timeout it fails with the last list it saw.
     */
    private static List<String> waitForNames(BaseStorageFragment browser, String expected) throws Exception {
        List<String> names = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            idle();
            names = listedNames(browser);
            if (names.contains(expected)) {
                return names;
            }
        }
        throw new AssertionError("not listed: " + expected + " in " + names);
    }

    private static List<String> listedNames(BaseStorageFragment browser) {
        List<String> names = new ArrayList<String>();
        // A null fileList gives an empty list, so polling before the adapter exists keeps waiting
        // instead of throwing.
        if (browser.fileList != null) {
            for (int i = 0; i < browser.fileList.getCount(); i++) {
                names.add(browser.fileList.getItem(i).getName());
            }
        }
        return names;
    }

    private static List<String> fileNames(BaseStorageFragment browser) {
        List<String> names = new ArrayList<String>();
        if (browser.fileList != null) {
            for (int i = 0; i < browser.fileList.getCount(); i++) {
                FileItem item = browser.fileList.getItem(i);
                // Directories are skipped so that the folder, listed first by the size sort, does
                // not take index 0.
                if (!item.isDirectory()) {
                    names.add(item.getName());
                }
            }
        }
        return names;
    }


    private static void write(File file, int size) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // Only the length matters to the size sort, so each file is size bytes of zeros.
            out.write(new byte[size]);
        }
    }

}
