/*
 * Robolectric tests that drive MainActivity's UI to save an FTP server and browse it, against a
 * real Apache FtpServer started in setUp on the loopback address. setUp picks a free port and
 * creates a single user, "tester", with write permission. That user's home is a temporary folder
 * holding only an empty readme.txt. It then launches the activity from the package's launch
 * intent. Both tests first call addFtpServer, which walks the Remote tile, its add button, the
 * kind chooser and the edit form. They then open the saved server, and waitForListing waits until
 * the current fragment is an FtpFragment listing readme.txt. idle and waitFor come from
 * FileOperationsTest.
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
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.network.NetworkStateMonitor;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.widget.CloudOrRemoteChooser;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Network places against an FTP server (Apache FtpServer, in-process on the loopback address and a
 * free port of this machine), added as a new user does: Remote, its add button, FTP, the form
 * with the start folder left empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class NetworkPlacesTest {
    /**
     * A fresh folder for each test, removed afterwards; it is the FTP user's home directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FtpServer server;
    private int port;
    /**
     * Kept so a test can drive the activity's lifecycle, as the first test does with pause.
     */
    private ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so it starts with storage access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty file that is the root's only entry, so the listing is complete at a count of 1.
        new FileOutputStream(new File(folder.getRoot(), "readme.txt")).close();
        // Port 0 lets the system choose a free port; the socket is closed so the FTP listener can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // The listener binds only to the loopback address, the same host the form is given.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(folder.getRoot().getAbsolutePath());
        // The only authority given is WritePermission, which lets this user change files on the
        // server.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        // Starting the server binds the listener; tearDown stops it after each test.
        server.start();

        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Stops the server after each test so its port is released.
        server.stop();
    }

    @Test
    public void ftpServerSavedWithoutStartFolderListsItsRootWhereDeleteIsEnabled() throws Exception {
        RemoteFragment remote = addFtpServer();
        ListView servers = (ListView) remote.getView().findViewById(R.id.list);
        // The saved server is the first row of the Remote list.
        servers.performItemClick(servers.getChildAt(0), 0, 0);
        FtpFragment browser = waitForListing();
        // With the start folder left empty, the browser starts at the user's root, "/".
        assertEquals("/", browser.getCurrentPath());

        AbsListView list = browser.getListView();
        // A long click on row 0, with no view, starts a selection containing readme.txt.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        assertEquals("readme.txt", browser.getSelectedItems().get(0).getName());
        // Delete, cut and rename must all be enabled while an FTP file is selected.
        for (int id : new int[] {R.id.bottom_menu_delete, R.id.bottom_menu_cut, R.id.bottom_menu_rename}) {
            assertTrue(browser.getView().findViewById(id).isEnabled());
        }

        // Once the window is left, network changes no longer reach the location.
        controller.pause();
        // Reads the private listeners list of the NetworkStateMonitor singleton by reflection;
        // after pause the browser must no longer be in it.
        Field listeners = NetworkStateMonitor.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(NetworkStateMonitor.getInstance())).contains(browser));
    }

    @Test
    public void networkTileOpensASavedServer() throws Exception {
        addFtpServer();
        // Back from the Remote list to the home screen, where the network tile is.
        activity.onBackPressed();
        tapTile(StorageLocation2.ADD_NETWORK);
        DialogFragment chooser = dialog("network_chooser");
        // In the network chooser, list2 holds the saved places.
        ListView servers = (ListView) chooser.getDialog().findViewById(R.id.list2);
        CloudOrRemoteChooser.NetworkItem item = (CloudOrRemoteChooser.NetworkItem) servers.getItemAtPosition(0);
        assertEquals(StorageLocation2.FTP, item.location);
        servers.performItemClick(servers.getChildAt(0), 0, 0);
        FtpFragment browser = waitForListing();
        // The chooser item's index equals the browser's selection key, which shows that the
        // chooser opened that saved server.
        assertEquals(item.index, browser.getSelectionKey());
    }

    // ------------------------------------------------------------------

    /** Saves the server through the form, leaving the start folder empty; the server list shows it. */
    RemoteFragment addFtpServer() throws Exception {
        tapTile(StorageLocation2.REMOTE);
        final RemoteFragment remote = (RemoteFragment) activity.getCurrentFragment();
        remote.getView().findViewById(R.id.network_footer_bt_add).performClick();
        // The add button opens a dialog tagged "add_connection" that lists the connection kinds.
        ListView kinds = ((AlertDialog) dialog("add_connection").getDialog()).getListView();
        for (int i = 0; i < kinds.getCount(); i++) {
            if (((CloudOrRemoteChooser.NetworkItem) kinds.getItemAtPosition(i)).type == StorageLocation2.FTP) {
                // Clicks every entry whose type is FTP.
                kinds.performItemClick(kinds.getChildAt(i), i, i);
            }
        }
        // Choosing FTP opens the edit form, tagged "edit".
        final AlertDialog form = (AlertDialog) dialog("edit").getDialog();
        ((EditText) form.findViewById(R.id.server_edit_host)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.server_edit_port)).setText(String.valueOf(port));
        ((EditText) form.findViewById(R.id.server_edit_username)).setText("tester");
        ((EditText) form.findViewById(R.id.server_edit_password)).setText("secret");
        // The start folder field starts empty, and the test saves it that way.
        assertEquals("", ((EditText) form.findViewById(R.id.server_edit_path)).getText().toString());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form closes once the save finishes, so the test waits for that before reading the
        // list.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !form.isShowing();
            }
        });
        // The adapter counts one row more than the saved servers, so a count of 2 means exactly
        // one saved server.
        assertEquals(1, ((ListView) remote.getView().findViewById(R.id.list)).getAdapter().getCount() - 1);
        return remote;
    }

    private FtpFragment waitForListing() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // fileList is null until the first listing arrives, so it is checked before its
                // count.
                return activity.getCurrentFragment() instanceof FtpFragment
                        && ((FtpFragment) activity.getCurrentFragment()).fileList != null
                        && ((FtpFragment) activity.getCurrentFragment()).fileList.getCount() == 1;
            }
        });
        FtpFragment browser = (FtpFragment) activity.getCurrentFragment();
        // The single row must be the file written in setUp.
        assertEquals("readme.txt", browser.fileList.getItem(0).getName());
        return browser;
    }

    /** Taps the home screen's tile of the location (scrolled to: the grid has more tiles than the screen). */
    private void tapTile(StorageLocation2 location) throws Exception {
        // The home screen grid, whose items are StoragePath entries.
        GridView grid = (GridView) activity.findViewById(R.id.desktop_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((StoragePath) grid.getItemAtPosition(i)).getType() == location) {
                // setSelection scrolls the tile into view so that it has a child view to click.
                grid.setSelection(i);
                idle();
                // Child views are indexed from the first visible position: tile 14 with 10 first
                // visible is child 4.
                View tile = grid.getChildAt(i - grid.getFirstVisiblePosition());
                // Checks that the view found shows the location's title before clicking it.
                assertEquals(location.getTitle(activity), ((TextView) tile.findViewById(R.id.name)).getText().toString());
                grid.performItemClick(tile, i, grid.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // Fails the test when the grid has no tile for the location.
        throw new AssertionError("no tile " + location);
    }

    private DialogFragment dialog(String tag) throws Exception {
        // Idles first so that pending fragment transactions are committed before the lookup by
        // tag.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails if the fragment is missing or its dialog is not showing.
        assertTrue("no dialog " + tag, dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }
}
