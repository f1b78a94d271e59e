/*
 * Drives the app's main window under Robolectric to test file operations end to end on real files
 * in the emulated external storage. setUp writes a small tree and binds a CommandService built by
 * the test. Each test then opens main storage through openMainStorage, which fills the shared
 * fields controller, activity and browser. The helpers select, clickBottomMenu, openFolder, dialog
 * and listedNames all act on whatever fragment browser holds at that moment, so a test that
 * recreates the window or moves to the recycle bin list reassigns browser first. Work runs both on
 * the main looper and on background threads, so every check goes through waitFor. waitFor keeps
 * idling the main looper and polling a condition until it holds or about 20 seconds pass.
 */
package com.manager.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.FileProgressActivity;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.MainActivityStartTest;
import com.manager.smart.activity.SaveActivity;
import com.manager.smart.bookmark.Bookmark;
import com.manager.smart.dialog.FileConflictDialog;
import com.manager.smart.service.CommandService;
import com.manager.smart.service.ScanService;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.task.BaseCommand;
import com.manager.smart.task.Command;
import com.manager.smart.user.AppPreferences;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The file operations a new user runs from the main storage browser: each starts from the bottom
 * menu, the selection menu or the options menu as the program joins it, goes through its dialog,
 * and runs through CommandService on files the test made. Then the places the program keeps of
 * them, reached from the home screen and the drawer: the recycle bin, bookmarks, opened places
 * and the history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class FileOperationsTest {
    /**
     * The Robolectric application: it grants permissions, routes the service binding, and records
     * the started services the scan test inspects.
     */
    Application app;
    /**
     * The emulated external storage directory; every fixture and every expected path is resolved
     * against it.
     */
    File root;
    /**
     * The CommandService built in setUp; tests poll its command list and foreground notification,
     * and tearDown destroys it.
     */
    private ServiceController<CommandService> service;
    /**
     * Set by openMainStorage; the recreate and scan tests drive its lifecycle directly.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Replaced after each controller.recreate(), because the controller then holds a new activity
     * instance.
     */
    MainActivity activity;
    /**
     * The list the helpers act on: the main storage UsbFragment after openMainStorage, or the
     * RecycleBinFragment after openRecycleBinList.
     */
    BaseStorageFragment browser;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before anything starts, so the browser can list and write the storage from its
        // first screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = Environment.getExternalStorageDirectory();
        // Fixture sizes matter to the assertions below: notes.txt is 5 bytes, and Album holds 10 +
        // 5 + 3 = 18 bytes in 3 files, with 1 folder below it.
        write(new File(root, "notes.txt"), "hello");
        // mkdirs returns false if the folder already exists or cannot be made, so a leftover
        // folder fails setup here.
        assertTrue(new File(root, "Target").mkdirs());
        File album = new File(root, "Album");
        assertTrue(new File(album, "Inner").mkdirs());
        write(new File(album, "one.jpg"), "1234567890");
        write(new File(album, "two.jpg"), "12345");
        write(new File(album, "Inner/three.jpg"), "123");

        // Bound before any activity starts, so the browser's first bindService already finds this
        // service.
        service = bindCommandService(app);
    }

    /** Robolectric runs no service process: the browser's bindService reaches this one. */
    static ServiceController<CommandService> bindCommandService(Application app) {
        Intent intent = new Intent(app, CommandService.class);
        // The service is only created, not started; its binder comes from onBind with the same
        // intent.
        ServiceController<CommandService> service = Robolectric.buildService(CommandService.class, intent).create();
        // Registers that binder for the CommandService component, so every bindService call for
        // that component in this application receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommandService.class),
                service.get().onBind(intent));
        return service;
    }

    @After
    public void tearDown() {
        // Destroying the service lets the next test build and bind a fresh one in its own setUp.
        service.destroy();
    }

    @Test
    public void gridChosenInTheViewSheetShowsAGridAndIsKept() throws Exception {
        openMainStorage(launchIntent());
        // The view menu item opens a DialogFragment tagged "location_settings".
        shadowOf(activity).clickMenuItem(R.id.menu_view);
        idle();
        final DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("location_settings");
        assertNotNull("no view sheet", sheet);
        // The sheet's dialog content can appear only after more looper work, so the test waits for
        // the list option before touching it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sheet.getDialog().findViewById(R.id.view_list) != null;
            }
        });
        // List is the starting mode, so the grid seen later is a change.
        assertTrue(((CompoundButton) sheet.getDialog().findViewById(R.id.view_list)).isChecked());
        sheet.getDialog().findViewById(R.id.view_grid).performClick();
        idle();
        // Choosing a mode closes the sheet at once.
        assertFalse(sheet.isAdded());
        assertTrue(browser.getListView() instanceof GridView);
        assertEquals(View.VISIBLE, browser.getListView().getVisibility());
        // Waiting for a known entry shows that the grid adapter was filled, not just swapped in.
        waitForListed("Target");
        // Kept: the next start shows the grid as well.
        activity.finish();
        // openMainStorage builds a new MainActivity, so a grid here means the choice outlived the
        // finished instance.
        openMainStorage(launchIntent());
        assertTrue(browser.getListView() instanceof GridView);
    }

    @Test
    public void copyPastesIntoAnotherFolder() throws Exception {
        openMainStorage(launchIntent());
        // Copy leaves a pending paste: the user selects, copies, moves into the destination, then
        // uses the activity's paste button.
        select("notes.txt");
        clickBottomMenu(R.id.bottom_menu_copy);
        openFolder("Target");
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        waitForListed("notes.txt");
        assertEquals("hello", read(new File(root, "Target/notes.txt")));
        // The source is still there, which tells a copy from a cut.
        assertTrue(new File(root, "notes.txt").exists());
    }

    @Test
    public void aRecreatedWindowShowsTheFolderItShowedAndPastesThere() throws Exception {
        // A rotation or theme change makes the window again from its saved state: first on the home screen.
        openMainStorage(launchIntent());
        MainActivityStartTest.backToHome(activity);
        // After recreate the controller holds a new activity, so the field must be read again
        // before use.
        controller.recreate();
        activity = controller.get();
        assertTrue(activity.getCurrentFragment() instanceof StorageFragment);
        // A screen opened after main storage is made again after it, hidden.
        MainActivityStartTest.tapTile(activity, R.string.location_images);
        MainActivityStartTest.backToHome(activity);
        MainActivityStartTest.tapTile(activity, R.string.location_mainstorage);
        // The fragment now shown is the restored main storage browser; the helpers need it in
        // browser.
        browser = (BaseStorageFragment) activity.getCurrentFragment();
        waitForListed("notes.txt");
        select("notes.txt");
        clickBottomMenu(R.id.bottom_menu_copy);
        openFolder("Target");

        // Second recreate while Target is open and the copy is pending: the restored window must
        // come back in Target and still hold the copied item.
        controller.recreate();
        activity = controller.get();
        browser = (BaseStorageFragment) activity.getCurrentFragment();
        // Paste is pressed only once the restored browser shows Target again, so the file lands
        // there.
        waitForPath(new File(root, "Target"));
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        waitForListed("notes.txt");
        assertTrue(new File(root, "Target/notes.txt").exists());
    }

    @Test
    public void overwriteInTheConflictReplacesTheTarget() throws Exception {
        // BUTTON_POSITIVE on the conflict dialog is the overwrite choice.
        pasteOntoAnExistingFile(DialogInterface.BUTTON_POSITIVE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The file already exists with "old", so the test polls its content until the
                // copied "hello" replaces it.
                return "hello".equals(read(new File(root, "Target/notes.txt")));
            }
        });
        // One entry in Target means no second, renamed copy was made beside the overwritten file.
        assertEquals(1, new File(root, "Target").list().length);
    }

    @Test
    public void renameInTheConflictNamesTheCopyWithThePostfix() throws Exception {
        // BUTTON_NEUTRAL renames: the postfix goes before the extension, so notes.txt arrives as
        // "notes - Copy.txt".
        pasteOntoAnExistingFile(DialogInterface.BUTTON_NEUTRAL);
        waitForListed("notes - Copy.txt");
        assertEquals("hello", read(new File(root, "Target/notes - Copy.txt")));
        // The existing file keeps its "old" content.
        assertEquals("old", read(new File(root, "Target/notes.txt")));
    }

    @Test
    public void cutMovesIntoAnotherFolder() throws Exception {
        openMainStorage(launchIntent());
        // A folder with a subfolder is moved, so the cut has to carry nested content.
        select("Album");
        clickBottomMenu(R.id.bottom_menu_cut);
        openFolder("Target");
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        waitForListed("Album");
        // The deepest file arriving shows the whole tree moved, not just the top folder.
        assertEquals("123", read(new File(root, "Target/Album/Inner/three.jpg")));
        // The source folder is gone, which tells a cut from a copy.
        assertFalse(new File(root, "Album").exists());
    }

    @Test
    public void aLongCopyShowsInTheProgressScreenAndItsCancelStopsIt() throws Exception {
        File big = new File(root, "Big");
        assertTrue(big.mkdirs());
        for (int i = 0; i < 3; i++) {
            try (OutputStream out = new FileOutputStream(new File(big, "part" + i + ".bin"))) {
                // Each part is 1 << 20 = 1,048,576 zero bytes, so the copy has three items to
                // report.
                out.write(new byte[1 << 20]);
            }
        }
        openMainStorage(launchIntent());
        select("Big");
        clickBottomMenu(R.id.bottom_menu_copy);
        openFolder("Target");
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        // The copy reaches the service when it binds, and its notification is posted at once.
        while (service.get().getCommands().isEmpty()) {
            // Main-looper tasks run one at a time so the loop stops as soon as the service holds
            // the copy, rather than after everything queued has run.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        BaseCommand copy = service.get().getCommands().get(0);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull("no notification while the copy runs", notification);
        // The notification's content intent is read back to check that it opens
        // FileProgressActivity.
        Intent progress = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FileProgressActivity.class.getName(), progress.getComponent().getClassName());

        // The copy reports each item under the command's lock: holding it keeps the copy at its
        // first item while the user opens the screen from the notification and cancels.
        synchronized (copy) {
            idle();
            // The progress screen is built from the same intent the notification carries, as a tap
            // on it would start it.
            FileProgressActivity screen = Robolectric.buildActivity(FileProgressActivity.class, progress).setup().get();
            idle();
            ListView rows = (ListView) screen.findViewById(R.id.file_progress_lv_list);
            // A ListView creates its row views only during layout, so it is measured and laid out
            // at 480 by 800 before getChildAt(0) can return the first row.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 800);
            // One row: the single running copy.
            assertEquals(1, rows.getAdapter().getCount());
            View row = rows.getChildAt(0);
            assertEquals(activity.getString(R.string.progress_copying),
                    ((TextView) row.findViewById(R.id.file_progress_item_tv_progress_type)).getText().toString());
            row.findViewById(R.id.file_progress_item_ib_cancel).performClick();
            idle();
            // The cancel button takes the command's row out of the list at once, while the copy is
            // still held by the lock.
            assertEquals(0, rows.getAdapter().getCount());
        }
        // Leaving the synchronized block lets the copy go on and see the cancel; Big then shows up
        // in the Target listing the browser still has open.
        waitForListed("Big");
        idle();
        assertEquals(Command.CommandResult.CANCELLED, copy.getResult());
        // Target/Big exists but is empty, so the cancel came before any part was written there.
        assertEquals(0, new File(root, "Target/Big").list().length);
    }

    @Test
    public void deleteRemovesTheItemsForGood() throws Exception {
        openMainStorage(launchIntent());
        // The first start turns the recycle bin on for one navigation type in six: the user's setting.
        AppPreferences.setRecycleBinEnabled(activity, true);
        select("Album");
        clickBottomMenu(R.id.bottom_menu_delete);
        // The delete dialog is the DialogFragment tagged "delete" in the browser's fragment
        // manager.
        AlertDialog dialog = dialog("delete");
        // The recycle bin is offered first on main storage; the box deletes for good.
        CheckBox permanently = (CheckBox) dialog.findViewById(R.id.check_permanently_delete);
        assertEquals(View.VISIBLE, permanently.getVisibility());
        permanently.setChecked(true);
        final View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The test waits for OK to become visible before it reads the count and clicks OK.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ok.getVisibility() == View.VISIBLE;
            }
        });
        // 3 files in 1 folder below the selected one.
        assertEquals("1 folders, 3 files, " + FileUtils.formatShortSize(activity, 18),
                ((TextView) dialog.findViewById(R.id.delete_tv_count)).getText().toString());
        ok.performClick();
        waitForGone("Album");
        assertFalse(new File(root, "Album").exists());
    }

    @Test
    public void renameGivesTheItemItsNewName() throws Exception {
        openMainStorage(launchIntent());
        select("notes.txt");
        clickBottomMenu(R.id.bottom_menu_rename);
        // The rename dialog, tagged "rename", edits the name in its file_name field.
        AlertDialog dialog = dialog("rename");
        ((EditText) dialog.findViewById(R.id.file_name)).setText("renamed.txt");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForListed("renamed.txt");
        assertEquals("hello", read(new File(root, "renamed.txt")));
        // The old name is gone, so the item was renamed and not copied under the new name.
        assertFalse(new File(root, "notes.txt").exists());
    }

    @Test
    public void aChangeOfCaseOntoATakenNameLeavesTheItemAsItWas() throws Exception {
        // notes.txt and NOTES.txt are two distinct files here, so the new name is already taken.
        write(new File(root, "NOTES.txt"), "other");
        openMainStorage(launchIntent());
        select("notes.txt");
        clickBottomMenu(R.id.bottom_menu_rename);
        AlertDialog dialog = dialog("rename");
        ((EditText) dialog.findViewById(R.id.file_name)).setText("NOTES.txt");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename must first reach the service as a command.
        while (service.get().getCommands().isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Nothing in the listing should change, so the end of the command is found by the
        // service's list becoming empty again.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.get().getCommands().isEmpty();
            }
        });
        // Both files keep their own content: neither was overwritten nor renamed.
        assertEquals("hello", read(new File(root, "notes.txt")));
        assertEquals("other", read(new File(root, "NOTES.txt")));
    }

    @Test
    public void aRenamedFolderIsScannedByTheScanServiceOfTheManifest() throws Exception {
        openMainStorage(launchIntent());
        select("Album");
        clickBottomMenu(R.id.bottom_menu_rename);
        AlertDialog dialog = dialog("rename");
        ((EditText) dialog.findViewById(R.id.file_name)).setText("Photos");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForListed("Photos");
        // The scan starts once the browser lets go of the storage: the user leaves the app.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Drives the lifecycle to destroy, which lets the browser release the storage.
        controller.pause().stop().destroy();

        // A one-element array lets the anonymous Callable store the intent it finds.
        final Intent[] scan = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Drains every service start recorded so far and keeps the one aimed at
                // ScanService.
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    if (new ComponentName(app, ScanService.class).equals(started.getComponent())) {
                        scan[0] = started;
                    }
                }
                return scan[0] != null;
            }
        });
        // resolveService returns null unless the manifest declares a service for the intent.
        assertNotNull("ScanService is not in the manifest", app.getPackageManager().resolveService(scan[0], 0));
        final ServiceController<ScanService> scanner = Robolectric.buildService(ScanService.class, scan[0])
                .create().startCommand(0, 1);
        // The scan ends with the service stopping itself.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(scanner.get()).isStoppedBySelf();
            }
        });
        // Foreground on a channel the app made; the old folder's entries left the media store.
        String channel = shadowOf(scanner.get()).getLastForegroundNotification().getChannelId();
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(channel));
        // The old folder's path with a trailing slash, the form looked for among the media store
        // deletes.
        String album = new File(root, "Album").getAbsolutePath() + "/";
        boolean removed = false;
        for (ShadowContentResolver.DeleteStatement delete : shadowOf(app.getContentResolver()).getDeleteStatements()) {
            // |= keeps the result true once any delete statement carries that path among its
            // selection arguments.
            removed |= delete.getSelectionArgs() != null && Arrays.asList(delete.getSelectionArgs()).contains(album);
        }
        assertTrue("the old folder was not removed from the media store", removed);
        scanner.destroy();
    }

    @Test
    public void newFolderIsCreatedAndListed() throws Exception {
        openMainStorage(launchIntent());
        // New folder comes from the options menu, and its dialog is tagged "createFileName".
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        AlertDialog dialog = dialog("createFileName");
        ((EditText) dialog.findViewById(R.id.file_name)).setText("Fresh");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForListed("Fresh");
        assertTrue(new File(root, "Fresh").isDirectory());
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        openMainStorage(launchIntent());
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        AlertDialog dialog = dialog("createFileName");
        ((EditText) dialog.findViewById(R.id.file_name)).setText("   ");
        // The entry count is taken before the click, so any folder made by the click would show as
        // a difference.
        int before = root.list().length;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog stays open and shows its error on the TextInputLayout instead of closing.
        assertTrue(dialog.isShowing());
        TextInputLayout layout = (TextInputLayout) dialog.findViewById(R.id.filename_layout);
        assertEquals(activity.getString(R.string.folder_name_cannot_be_empty), String.valueOf(layout.getError()));
        assertEquals(before, root.list().length);
    }

    @Test
    public void propertiesCountFilesFoldersAndSize() throws Exception {
        openMainStorage(launchIntent());
        select("Album");
        // Properties is opened through the selection toolbar's menu, not the bottom bar.
        browser.getSelectionToolbar().getMenu().performIdentifierAction(R.id.bottom_menu_properties, 0);
        final AlertDialog dialog = dialog("properties");
        // The expected text is the file_count string formatted with the Album tree's counts, 3 and
        // 1.
        final String contents = activity.getString(R.string.file_count, 3, 1);
        // The counts are worked out after the dialog opens, so the test polls until the text
        // matches.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contents.equals(((TextView) dialog.findViewById(R.id.file_contents)).getText().toString());
            }
        });
        // The same 18 bytes as in the delete test, here in the full size format.
        assertEquals(FileUtils.formatSize(activity, 18),
                ((TextView) dialog.findViewById(R.id.file_size)).getText().toString());
        assertEquals(activity.getString(R.string.filetype_folder),
                ((TextView) dialog.findViewById(R.id.file_type)).getText().toString());
    }

    @Test
    public void extractHereUnpacksTheArchiveNextToIt() throws Exception {
        // A one-entry zip: packed.txt holding the text "zipped".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("packed.txt"));
            zip.write("zipped".getBytes(StandardCharsets.UTF_8));
        }
        openMainStorage(launchIntent());
        select("pack.zip");
        // Extract is offered in the selection menu for the zip.
        assertTrue(browser.getSelectionToolbar().getMenu().findItem(R.id.menu_extract).isVisible());
        browser.getSelectionToolbar().getMenu().performIdentifierAction(R.id.menu_extract, 0);
        // The first entry of the menu extracts into the archive's folder.
        dialog("extract").getListView().performItemClick(null, 0, 0);
        waitForListed("packed.txt");
        // The entry lands beside the archive, in the folder that held pack.zip.
        assertEquals("zipped", read(new File(root, "packed.txt")));
    }

    @Test
    public void extractToAChosenFolderFillsIt() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("packed.txt"));
            zip.write("zipped".getBytes(StandardCharsets.UTF_8));
        }
        openMainStorage(launchIntent());
        select("pack.zip");
        browser.getSelectionToolbar().getMenu().performIdentifierAction(R.id.menu_extract, 0);
        // The third entry lets the user choose the folder: main storage, then Target in it.
        dialog("extract").getListView().performItemClick(null, 2, 2);
        final AlertDialog chooser = dialog("extractPath");
        // Position 0 of the folder list is main storage, which the chooser opens before Target can
        // be picked.
        final ListView folders = (ListView) chooser.findViewById(R.id.dialog_choose_extract_path_lv_directory);
        folders.performItemClick(null, 0, 0);
        // OK turns enabled once the chooser shows a folder; the test waits for that before looking
        // for Target.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chooser.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
            }
        });
        int target = -1;
        // Target's position is found by name among the listed FileItems.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if ("Target".equals(((FileItem) folders.getAdapter().getItem(i)).getName())) {
                target = i;
            }
        }
        folders.performItemClick(null, target, target);
        // The chooser's path label ending in Target shows the folder was entered before OK is
        // pressed.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) chooser.findViewById(R.id.dialog_choose_extract_path_tv_current_path))
                        .getText().toString().endsWith("Target");
            }
        });
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The browser still shows main storage, so arrival is checked on disk instead of in the
        // listing.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(root, "Target/packed.txt").exists();
            }
        });
        assertEquals("zipped", read(new File(root, "Target/packed.txt")));
    }

    @Test
    public void sharedTextIsSavedIntoTheFolderShown() throws Exception {
        // A plain text share with a subject and a body, as another app would send it.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "shopping");
        share.putExtra(Intent.EXTRA_TEXT, "milk, bread");
        Robolectric.buildActivity(SaveActivity.class, share).setup();
        // SaveActivity hands the share on by starting MainActivity; the recorded start is read
        // back here.
        Intent save = shadowOf(app).getNextStartedActivity();
        assertNotNull("the main window was not opened", save);
        assertEquals(MainActivity.class.getName(), save.getComponent().getClassName());

        // The main window is opened with that intent, so it is in save mode.
        openMainStorage(save);
        // Save mode shows the bottom save button.
        View saveButton = activity.findViewById(R.id.bottom_menu_save);
        assertEquals(View.VISIBLE, saveButton.getVisibility());
        saveButton.performClick();
        // The file takes its name from the subject plus ".txt", and its content from the text.
        waitForListed("shopping.txt");
        assertEquals("milk, bread", read(new File(root, "shopping.txt")));
    }

    @Test
    public void deleteMovesTheItemIntoTheRecycleBin() throws Exception {
        openMainStorage(launchIntent());
        deleteToRecycleBin("notes.txt");
        // Deleted files go under the bin's files folder; exactly one entry is there, holding the
        // original content.
        File[] binned = new File(root, ".$recycle_bin$/files").listFiles();
        assertEquals(1, binned.length);
        assertEquals("hello", read(binned[0]));
    }

    @Test
    public void theRecycleBinListsWhatWasDeleted() throws Exception {
        openMainStorage(launchIntent());
        deleteToRecycleBin("notes.txt");
        // The drawer's recycle bin opens its card, which lists the item; More lists the whole bin.
        ListView drawer = openDrawer(R.id.drawer_tab_places);
        clickDrawerItem(drawer, activity.getString(R.string.recycle_bin));
        // recycleBinCard waits until the card has listed the bin.
        CardFragment card = recycleBinCard();
        assertNotNull(findText(card.getView(), "notes.txt"));
        openRecycleBinList(card);
        // listedNames now reads the recycle bin list, because openRecycleBinList replaced browser.
        assertEquals("[notes.txt]", listedNames().toString());
    }

    @Test
    public void restorePutsTheItemBackWhereItWas() throws Exception {
        openMainStorage(launchIntent());
        deleteToRecycleBin("notes.txt");
        clickDrawerItem(openDrawer(R.id.drawer_tab_places), activity.getString(R.string.recycle_bin));
        openRecycleBinList(recycleBinCard());
        // browser is the bin list here, so select and clickBottomMenu act on the bin.
        select("notes.txt");
        clickBottomMenu(R.id.bottom_menu_restore);
        // The item leaves the bin list once it is restored.
        waitForGone("notes.txt");
        assertEquals("hello", read(new File(root, "notes.txt")));
        // The bin's files folder is empty again.
        assertEquals(0, new File(root, ".$recycle_bin$/files").list().length);
    }

    @Test
    public void emptyingTheRecycleBinDeletesItsItems() throws Exception {
        openMainStorage(launchIntent());
        // Two deletions fill the bin: a 5-byte file and the 18-byte Album tree.
        deleteToRecycleBin("notes.txt");
        deleteToRecycleBin("Album");
        // The home screen's recycle bin tile opens the card.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        GridView grid = (GridView) activity.findViewById(R.id.desktop_grid);
        int tile = 0;
        // The tiles are walked until the one whose StoragePath type is the recycle bin card.
        while (((StoragePath) grid.getItemAtPosition(tile)).getType() != StorageLocation2.RECYCLE_BIN_CARD) {
            tile++;
        }
        grid.performItemClick(null, tile, tile);
        CardFragment card = recycleBinCard();
        // Clear on the card asks through the same "delete" dialog.
        card.getView().findViewById(R.id.clear).performClick();
        AlertDialog dialog = dialog("delete");
        final View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ok.getVisibility() == View.VISIBLE;
            }
        });
        // 4 files are notes.txt plus the three images, and 23 bytes is 5 + 18.
        assertEquals("1 folders, 4 files, " + FileUtils.formatShortSize(activity, 23),
                ((TextView) dialog.findViewById(R.id.delete_tv_count)).getText().toString());
        ok.performClick();
        // The emptied bin's card closes.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getCurrentFragment() instanceof StorageFragment;
            }
        });
        // Both bin folders, files and dirs, are empty after the clear.
        assertEquals(0, new File(root, ".$recycle_bin$/files").list().length);
        assertEquals(0, new File(root, ".$recycle_bin$/dirs").list().length);
        // The cleared item was not restored to its old place.
        assertFalse(new File(root, "notes.txt").exists());
    }

    @Test
    public void aBookmarkedFolderOpensFromTheDrawer() throws Exception {
        openMainStorage(launchIntent());
        // bookmark selects the folder and uses the selection menu's bookmark entry.
        bookmark("Album");
        clickDrawerItem(openDrawer(R.id.drawer_tab_bookmarks), "Album");
        waitForPath(new File(root, "Album"));
        // A known entry inside Album shows the folder opened and was listed.
        waitForListed("one.jpg");
    }

    @Test
    public void theShowAddToFavoritesSettingOffLeavesBookmarkOutOfTheSelectionMenu() throws Exception {
        // commit() writes the setting synchronously, so it is stored before the activity starts
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_add_to_favorite", false).commit();
        openMainStorage(launchIntent());
        select("Album");
        // The menu item is still there but hidden.
        assertFalse(browser.getSelectionToolbar().getMenu().findItem(R.id.menu_bookmark).isVisible());
    }

    @Test
    public void aBookmarkIsRemovedWithItsMenuInTheDrawer() throws Exception {
        openMainStorage(launchIntent());
        bookmark("Album");
        bookmark("Target");
        final ListView drawer = openDrawer(R.id.drawer_tab_bookmarks);
        int item = drawerItem(drawer, "Album");
        // Child views exist only for visible rows, so the adapter position is offset by the first
        // visible position.
        View row = drawer.getChildAt(item - drawer.getFirstVisiblePosition());
        // The long-click listener is called directly with that row, which opens the bookmark's
        // popup menu.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, row, item, item);
        idle();
        // The popup's content view is searched for its ListView of menu items.
        ListView menu = (ListView) findView(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        // The first entry of the popup is delete.
        assertEquals(activity.getString(R.string.menu_delete), ((MenuItem) menu.getItemAtPosition(0)).getTitle().toString());
        menu.performItemClick(null, 0, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The drawer list drops to the one bookmark left.
                return drawer.getCount() == 1;
            }
        });
        assertEquals("Target", ((Bookmark) drawer.getItemAtPosition(0)).getDisplayName());
    }

    @Test
    public void aVisitedFolderIsAmongTheOpenedPlacesAndInTheHistory() throws Exception {
        openMainStorage(launchIntent());
        openFolder("Album");
        String album = new File(root, "Album").getAbsolutePath();
        ListView drawer = openDrawer(R.id.drawer_tab_places);
        // The opened place: main storage in the folder, opened again from the drawer.
        assertNotNull(findText(drawer, album));
        clickDrawerItem(drawer, album);
        // The drawer entry brings back the same browser instance, now in Album.
        assertTrue(activity.getCurrentFragment() == browser);
        assertEquals(album, browser.getCurrentPath());
        // The history lists the folders visited, the newest first.
        final ListView history = openDrawer(R.id.drawer_tab_history);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // History gets its entries asynchronously; two are expected: root, then Album.
                return history.getCount() == 2;
            }
        });
        assertEquals(album, ((Bookmark) history.getItemAtPosition(0)).getPath());
        assertEquals(root.getAbsolutePath(), ((Bookmark) history.getItemAtPosition(1)).getPath());
    }

    // ------------------------------------------------------------------

    /**
     * Copies notes.txt into Target, which holds a notes.txt of its own, and answers the conflict
     * dialog with the button.
     */
    private void pasteOntoAnExistingFile(int button) throws Exception {
        // The file already in Target holds "old", so the tests can tell which copy survived.
        write(new File(root, "Target/notes.txt"), "old");
        openMainStorage(launchIntent());
        select("notes.txt");
        clickBottomMenu(R.id.bottom_menu_copy);
        openFolder("Target");
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        // A one-element array lets the anonymous Callable store the dialog it finds.
        final FileConflictDialog[] conflict = new FileConflictDialog[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a FileConflictDialog that has made its dialog counts, so the button lookup
                // after the wait has a dialog to use.
                for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof FileConflictDialog && ((FileConflictDialog) fragment).getDialog() != null) {
                        conflict[0] = (FileConflictDialog) fragment;
                    }
                }
                return conflict[0] != null;
            }
        });
        ((AlertDialog) conflict[0].getDialog()).getButton(button).performClick();
    }

    Intent launchIntent() {
        // The package's launcher intent: the same start as a tap on the app icon.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Starts the program with the intent and, unless it opened main storage itself, opens it from
     * the home screen's tile.
     */
    void openMainStorage(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        final String mainStorage = activity.getString(R.string.location_mainstorage);
        // Either the program opened main storage by itself, or the home screen's main storage tile
        // has appeared.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getCurrentFragment() instanceof UsbFragment
                        || MainActivityStartTest.findTile(activity.findViewById(R.id.desktop_grid), mainStorage) != null;
            }
        });
        if (!(activity.getCurrentFragment() instanceof UsbFragment)) {
            View tile = MainActivityStartTest.findTile(activity.findViewById(R.id.desktop_grid), mainStorage);
            GridView grid = (GridView) activity.findViewById(R.id.desktop_grid);
            int position = grid.getPositionForView(tile);
            // The tile is clicked through the grid, with its own position and item id, as a tap
            // would be.
            grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
            idle();
        }
        // Main storage is shown by a UsbFragment, which becomes the browser of the test.
        assertTrue(activity.getCurrentFragment() instanceof UsbFragment);
        browser = (UsbFragment) activity.getCurrentFragment();
        // Target is listed only once the first listing of root has loaded.
        waitForListed("Target");
    }

    /** Deletes the item in the browser with the delete dialog's default: into the recycle bin. */
    private void deleteToRecycleBin(String name) throws Exception {
        // The setting is turned on before each deletion, so the dialog offers the bin.
        AppPreferences.setRecycleBinEnabled(activity, true);
        select(name);
        clickBottomMenu(R.id.bottom_menu_delete);
        AlertDialog dialog = dialog("delete");
        // The permanent-delete box starts unchecked, so OK moves the item into the bin.
        assertFalse(((CheckBox) dialog.findViewById(R.id.check_permanently_delete)).isChecked());
        final View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ok.getVisibility() == View.VISIBLE;
            }
        });
        ok.performClick();
        waitForGone(name);
        // The item left its old place on disk, not just the listing.
        assertFalse(new File(root, name).exists());
    }

    /** The recycle bin's card now shown, once it lists the bin. */
    private CardFragment recycleBinCard() throws Exception {
        // Pending fragment transactions run first, so the card is the current fragment.
        idle();
        final CardFragment card = (CardFragment) activity.getCurrentFragment();
        assertEquals(StorageLocation2.RECYCLE_BIN_CARD, card.getViewerType());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The More button appears once the card has listed the bin.
                return card.getView().findViewById(R.id.more) != null;
            }
        });
        return card;
    }

    /** The card's More: the list of the whole bin, which becomes the browser of the test. */
    private void openRecycleBinList(CardFragment card) throws Exception {
        card.getView().findViewById(R.id.more).performClick();
        idle();
        // The bin list replaces browser, so later helper calls act on the bin.
        browser = (RecycleBinFragment) activity.getCurrentFragment();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list counts as loaded once it names at least one item.
                return !listedNames().isEmpty();
            }
        });
    }

    private void bookmark(String name) throws Exception {
        select(name);
        // Bookmark is an entry of the selection toolbar's menu.
        browser.getSelectionToolbar().getMenu().performIdentifierAction(R.id.menu_bookmark, 0);
        idle();
    }

    /**
     * Opens the drawer with the toolbar's button (on screens without the drawer the button goes
     * home first) and shows the tab.
     */
    private ListView openDrawer(int tab) throws Exception {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // A drawer that is not unlocked belongs to a screen without one; the home button goes home
        // first.
        if (drawer.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_UNLOCKED) {
            shadowOf(activity).clickMenuItem(android.R.id.home);
            idle();
        }
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        // On a screen with the drawer, the home button opens it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        // The tab switches what the single drawer_list shows.
        activity.findViewById(tab).performClick();
        idle();
        return (ListView) activity.findViewById(R.id.drawer_list);
    }

    /** The position of the drawer's row showing the text, once it is listed. */
    private int drawerItem(final ListView drawer, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rows can be filled in later, so the text is polled for.
                return findText(drawer, text) != null;
            }
        });
        // getPositionForView maps the found TextView, inside its row, back to the adapter
        // position.
        return drawer.getPositionForView(findText(drawer, text));
    }

    private void clickDrawerItem(ListView drawer, String text) throws Exception {
        int item = drawerItem(drawer, text);
        // The position also serves as the item id.
        drawer.performItemClick(null, item, item);
        idle();
    }

    private static View findText(View view, String text) {
        // Only an exact, whole-text match counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Depth-first in child order; the first match wins, and null comes back when nothing
        // matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findView(View view, Class<?> type) {
        // The view itself is returned first when it is of the type, before its children are
        // searched.
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void select(String name) throws Exception {
        List<String> names = listedNames();
        // indexOf gives -1 for a name not listed.
        int item = names.indexOf(name);
        AbsListView list = browser.getListView();
        // A long click on the item starts selection; no row view is passed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, item, item);
        idle();
        // The first selected item must be the one asked for.
        assertEquals(name, browser.getSelectedItems().get(0).getName());
    }

    void clickBottomMenu(int id) throws Exception {
        // The button is looked up inside the browser's own view.
        View button = browser.getView().findViewById(id);
        // A disabled button fails here with a clear assert rather than a click that does nothing.
        assertTrue(button.isEnabled());
        button.performClick();
        idle();
    }

    void openFolder(final String name) throws Exception {
        List<String> names = listedNames();
        int folder = names.indexOf(name);
        browser.getListView().performItemClick(null, folder, folder);
        // The expected path is resolved against root, so this fits only folders directly under
        // root.
        waitForPath(new File(root, name));
    }

    private void waitForPath(final File folder) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folder.getAbsolutePath().equals(browser.getCurrentPath());
            }
        });
        // One more idle lets the new folder's listing settle after the path changes.
        idle();
    }

    AlertDialog dialog(String tag) throws Exception {
        // Pending fragment transactions are run first, so a dialog that was just shown can be
        // found by its tag.
        idle();
        // The dialog is looked up in the browser's fragment manager by its tag.
        DialogFragment fragment = (DialogFragment) browser.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        assertTrue(fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }

    void waitForListed(final String name) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listedNames().contains(name);
            }
        });
    }

    void waitForGone(final String name) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !listedNames().contains(name);
            }
        });
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20,000 ms; each round idles first and then checks the condition.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        // Time ran out and the condition never held.
        throw new AssertionError("timed out");
    }

    public static void idle() throws InterruptedException {
        // Runs what is queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The pause gives background threads time to post their results to the main looper.
        Thread.sleep(20);
        // Runs what those threads posted during the pause.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> listedNames() {
        List<String> names = new ArrayList<String>();
        // Gives an empty list while no browser or adapter exists yet, so waiting callers keep
        // polling instead of failing.
        if (browser != null && browser.fileList != null) {
            for (int i = 0; i < browser.fileList.getCount(); i++) {
                // Names come from the adapter, so they include items whose rows are not laid out.
                names.add(browser.fileList.getItem(i).getName());
            }
        }
        return names;
    }

    static void write(File file, String text) throws Exception {
        // Any existing file is replaced, and the text is stored as UTF-8.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(File file) throws Exception {
        // The whole file is read and decoded as UTF-8, the same encoding write uses.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

}
