/*
 * Runs each cloud account type end to end under Robolectric against a server on this machine that
 * serves a temporary folder: a test points the app at the server through default shared
 * preferences, adds an account from the Cloud list's chooser, signs in on SignInActivity, then
 * lists, deletes, downloads and uploads through the browser fragment. setUp builds the served
 * folder, a file in main storage, and a created CommandService whose binder is registered with the
 * application shadow so that binding to it reaches this instance. The server must be started and
 * its setting stored before useNewAccount or addAccount runs, and openCloudList creates the main
 * activity on first use, so main and activity are set only after that call. Listings and file
 * operations finish asynchronously, so every check waits with FileOperationsTest.waitFor or idle.
 */
package com.manager.smart.fragment;

import static com.manager.smart.fragment.FileOperationsTest.idle;
import static com.manager.smart.fragment.FileOperationsTest.read;
import static com.manager.smart.fragment.FileOperationsTest.waitFor;
import static com.manager.smart.fragment.FileOperationsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.MainActivityStartTest;
import com.manager.smart.service.CommandService;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.DriveServer;
import standin.DropboxServer;
import standin.SignInActivity;
import standin.WebDavServer;

/**
 * A new user adds an account of each cloud service from the Cloud list: the sign-in stand-in takes
 * the account name and password, and the service's stand-in server on this machine serves a folder
 * the test made. The user then lists the root and a subfolder, deletes a file there, downloads one
 * into main storage and uploads one back, all through the program's own screens and CommandService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class CloudStorageTest {
    /**
     * Account name typed on the sign-in screen; the WebDAV servers are built with it, and
     * useNewAccount expects it as the new account's title in the Cloud list.
     */
    private static final String USER = "ann@example.com";
    /**
     * Password the servers are built with; anAccountTheServerRefusesIsNotKept signs in with a
     * different one to make the sign-in fail.
     */
    private static final String PASSWORD = "open sesame";

    /**
     * Gives each test a fresh folder for the served files and the Dropbox key files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    /**
     * Folder the server exposes as the account's root; checks on it show that deletes and uploads
     * reached the server's side.
     */
    private File served;
    /**
     * Null until a test starts a server; tearDown stops it only when set, and the Dropbox loop
     * treats null as not tried yet.
     */
    private NanoHTTPD server;
    private ServiceController<CommandService> service;
    /**
     * Kept so signIn can pause the main window and the tests can resume it once the sign-in screen
     * has finished.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    /**
     * The browser the helpers act on; reassigned each time the shown fragment changes, since
     * select, open, clickBottomMenu and listedNames all read it.
     */
    private BaseStorageFragment browser;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // GET_ACCOUNTS is granted along with storage access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        served = temp.newFolder("served");
        write(new File(served, "notes.txt"), "remote notes");
        write(new File(served, "old.txt"), "to be deleted");
        assertTrue(new File(served, "Photos").mkdir());
        write(new File(served, "Photos/one.jpg"), "0123456789");
        // The file uploaded later; its text is checked in the served folder afterwards.
        write(new File(Environment.getExternalStorageDirectory(), "local.txt"), "made here");

        Intent intent = new Intent(app, CommandService.class);
        // Only created, not started: the app reaches it through the binder registered below.
        service = Robolectric.buildService(CommandService.class, intent).create();
        // Registers this service's binder so that binding to the CommandService component from the
        // application gets this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommandService.class),
                service.get().onBind(intent));
    }

    @After
    public void tearDown() {
        // Destroys the service first; the server is stopped only if a test made one.
        service.destroy();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void dropbox() throws Exception {
        // The SDK names hosts without a port: the server takes port 443 of a loopback address of its
        // own, with a certificate of its own that the setting names in place of the SDK's pinned ones.
        Random random = new Random();
        // Loops until a server has started; each pass picks a random loopback address 127.x.y.z
        // with x and z from 1 to 250 and y from 0 to 249, so a port 443 already taken on one
        // address can be retried on another.
        for (int attempt = 0; server == null || !server.wasStarted(); attempt++) {
            String address = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(250) + "." + (1 + random.nextInt(250));
            File keys = new File(temp.getRoot(), "server" + attempt + ".p12");
            // keytool makes a self-signed RSA key of 2048 bits whose certificate names the address
            // both as common name and as an IP subject alternative name, valid for two days.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + address,
                    "-ext", "SAN=ip:" + address, "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            // A non-zero exit status from keytool fails the test before the key store is read.
            assertEquals(0, keytool.waitFor());
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keys)) {
                store.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "changeit".toCharArray());
            File certificate = new File(temp.getRoot(), "server" + attempt + ".cer");
            // Writes the certificate's encoded bytes to the file whose path the
            // dropbox_certificate setting carries.
            Files.write(certificate.toPath(), store.getCertificate("server").getEncoded());
            server = new DropboxServer(address, served, PASSWORD, NanoHTTPD.makeSSLSocketFactory(store, kmf));
            try {
                // start throws IOException when the address and port are taken; attempts 0 to 4
                // are allowed to fail and retry, and a failure on the sixth attempt fails the
                // test.
                server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            } catch (IOException taken) {
                assertTrue("no free loopback address: " + taken, attempt < 5);
            }
            // Written on every pass, even a failed one; the last pass is the one whose server
            // started, so its address and certificate are what remain stored.
            setting("dropbox_host", address);
            setting("dropbox_certificate", certificate.getPath());
        }
        // 0 is Dropbox's position in the add-account chooser.
        useNewAccount(0, DropboxFragment.class);
    }

    @Test
    public void googleDrive() throws Exception {
        // Port 0 lets the system choose a free port, which getListeningPort reads back after
        // start.
        start(new DriveServer(0, served, PASSWORD));
        setting("drive_root_url", "http://127.0.0.1:" + server.getListeningPort() + "/");
        useNewAccount(1, GoogleDriveFragment.class);
    }

    @Test
    public void oneDrive() throws Exception {
        start(new WebDavServer(0, served, USER, PASSWORD));
        setting("onedrive_address", "http://127.0.0.1:" + server.getListeningPort());
        useNewAccount(2, OneDriveFragment.class);
    }

    @Test
    public void yandexDisk() throws Exception {
        start(new WebDavServer(0, served, USER, PASSWORD));
        setting("yandex_address", "http://127.0.0.1:" + server.getListeningPort());
        useNewAccount(3, YandexFragment.class);
    }

    @Test
    public void box() throws Exception {
        start(new WebDavServer(0, served, USER, PASSWORD));
        setting("box_address", "http://127.0.0.1:" + server.getListeningPort());
        useNewAccount(4, BoxFragment.class);

        // The account is renamed, then deleted, from the Cloud list.
        openCloudList();
        // Checking row 0 selects the account so the bottom-menu actions act on it.
        accounts().setItemChecked(0, true);
        idle();
        activity.getCurrentFragment().getView().findViewById(R.id.bottom_menu_rename).performClick();
        AlertDialog rename = dialog("rename");
        ((EditText) rename.findViewById(R.id.file_name)).setText("Work files");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Work files", accountTitle());
        accounts().setItemChecked(0, true);
        idle();
        activity.getCurrentFragment().getView().findViewById(R.id.bottom_menu_delete).performClick();
        dialog("delete").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A count of 1 is the list's footer alone, so this waits until the account row is gone.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accounts().getAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void cancelledSignInClosesTheLocation() throws Exception {
        openCloudList();
        addAccount(0);
        // A null password makes signIn press the cancel button instead of signing in.
        signIn(shadowOf(app).getNextStartedActivity(), null);
        // Resumed after the sign-in screen finished, as the main window would be on coming back to
        // the front; the toast and closed location are checked after it.
        main.resume();
        idle();
        assertEquals(activity.getString(R.string.msg_connection_failed, StorageLocation2.DROPBOX), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getCurrentFragment() instanceof DropboxFragment);
        openCloudList();
        // A count of 1 is the footer alone, so the cancelled account was not kept.
        assertEquals(1, accounts().getAdapter().getCount());
    }

    @Test
    public void anAccountTheServerRefusesIsNotKept() throws Exception {
        start(new WebDavServer(0, served, USER, PASSWORD));
        setting("yandex_address", "http://127.0.0.1:" + server.getListeningPort());
        openCloudList();
        addAccount(3);
        // A password the server was not built with, so the server refuses the sign-in.
        signIn(shadowOf(app).getNextStartedActivity(), "wrong");
        main.resume();
        // Waits for the Yandex browser to close, since the refusal arrives only after a request to
        // the server.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(activity.getCurrentFragment() instanceof YandexFragment);
            }
        });
        assertEquals(activity.getString(R.string.msg_connection_failed, StorageLocation2.YANDEX.getTitle(activity)),
                ShadowToast.getTextOfLatestToast());
        openCloudList();
        assertEquals(1, accounts().getAdapter().getCount());
    }

    // ------------------------------------------------------------------

    private void useNewAccount(int kind, Class<? extends BaseStorageFragment> browserClass) throws Exception {
        // kind is the service's position in the add-account chooser (0 to 4 in these tests), and
        // browserClass is the fragment that must be shown once sign-in succeeds.
        openCloudList();
        addAccount(kind);
        if (browserClass == GoogleDriveFragment.class) {
            // The fragment starts the sign-in for a result (request code 11) and asks again on RESULT_OK.
            Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
            signIn(signIn, PASSWORD);
            // Delivers RESULT_OK with no data back to the activity for the request that intent was
            // started with.
            shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        } else {
            signIn(shadowOf(app).getNextStartedActivity(), PASSWORD);
        }
        main.resume();
        assertTrue(browserClass.isInstance(activity.getCurrentFragment()));
        browser = (BaseStorageFragment) activity.getCurrentFragment();
        // Waits until the served root's three entries are all listed, which also shows the sign-in
        // reached the server.
        waitForListed("notes.txt", "old.txt", "Photos");

        select("old.txt");
        clickBottomMenu(R.id.bottom_menu_delete);
        delete();
        waitForGone("old.txt");
        // The file must be gone from the served folder too, not just from the listing.
        assertFalse(new File(served, "old.txt").exists());

        open("Photos");
        waitForListed("one.jpg");
        select("one.jpg");
        // Copy only marks the item; the paste in main storage below does the transfer.
        clickBottomMenu(R.id.bottom_menu_copy);

        // Download: pasted into main storage.
        MainActivityStartTest.backToHome(activity);
        MainActivityStartTest.tapTile(activity, activity.getString(R.string.location_mainstorage));
        browser = (BaseStorageFragment) activity.getCurrentFragment();
        waitForListed("local.txt");
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        waitForListed("one.jpg");
        // The downloaded file's content must match what the server served.
        assertEquals("0123456789", read(new File(Environment.getExternalStorageDirectory(), "one.jpg")));

        // Upload: into the account's root (Back went up to it), opened from the Cloud list.
        select("local.txt");
        clickBottomMenu(R.id.bottom_menu_copy);
        openCloudList();
        // The account row is titled with the account name typed at sign-in.
        assertEquals(USER, accountTitle());
        // Tapping row 0 opens the account again, at its root, where the paste below lands.
        accounts().performItemClick(null, 0, 0);
        idle();
        assertTrue(browserClass.isInstance(activity.getCurrentFragment()));
        browser = (BaseStorageFragment) activity.getCurrentFragment();
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        waitForListed("local.txt");
        // The upload must reach the served folder with the local file's content.
        assertEquals("made here", read(new File(served, "local.txt")));
    }

    private void start(NanoHTTPD server) throws Exception {
        // Stored before start so tearDown still stops the server if start throws.
        this.server = server;
        // Started with daemon threads so a running server does not keep the JVM from exiting.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    private void setting(String name, String value) {
        // commit writes synchronously, so the value is stored before the next step lets the app
        // read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(name, value).commit();
    }

    private void openCloudList() throws Exception {
        // The main activity is built only on the first call; later calls reuse it and its
        // controller.
        if (activity == null) {
            main = Robolectric.buildActivity(MainActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
            activity = main.get();
        }
        // Returns to the home screen first so the Cloud tile can be found on the grid.
        MainActivityStartTest.backToHome(activity);
        MainActivityStartTest.tapTile(activity, activity.getString(R.string.location_cloud));
        assertTrue(activity.getCurrentFragment() instanceof CloudListFragment);
    }

    /** The accounts of the Cloud list (and its footer). */
    private ListView accounts() {
        // R.id.list in the current fragment's view, which the caller expects to be the Cloud list.
        return (ListView) activity.getCurrentFragment().getView().findViewById(R.id.list);
    }

    private String accountTitle() {
        ListView accounts = accounts();
        // Builds row 0's view from the adapter instead of reading a laid-out child, so it works
        // whether or not the row is on screen.
        return ((TextView) accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.title)).getText().toString();
    }

    private AlertDialog dialog(String tag) throws Exception {
        // Runs the looper first so a dialog shown by the last tap has been added to the fragment
        // manager.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /** The Cloud list's add button, then the service at that place of the chooser. */
    private void addAccount(int kind) throws Exception {
        activity.findViewById(R.id.network_footer_bt_add).performClick();
        idle();
        // Taps the chooser row at position kind; the view is passed as null.
        dialog("add_connection").getListView().performItemClick(null, kind, kind);
        idle();
    }

    /**
     * Types the account into the sign-in stand-in (in front of the main window) and signs in with
     * the password, or cancels (null).
     */
    private void signIn(Intent intent, String password) throws Exception {
        assertNotNull("no sign-in", intent);
        // Paused first, as the main window is when another activity comes in front, so the later
        // resume call is a real state change.
        main.pause();
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(android.R.id.text1)).setText(USER);
        ((EditText) screen.findViewById(android.R.id.text2)).setText(password);
        // button1 signs in with the password; button2 cancels when the password is null.
        screen.findViewById(password != null ? android.R.id.button1 : android.R.id.button2).performClick();
        // Either button must finish the sign-in screen.
        assertTrue(screen.isFinishing());
        idle();
    }

    private void select(String name) throws Exception {
        // The index in listedNames is used as the list position because both come from the
        // browser's fileList adapter.
        int item = listedNames().indexOf(name);
        AbsListView list = browser.getListView();
        // The long-click listener is called directly with a null view, as a long press on that row
        // would.
        list.getOnItemLongClickListener().onItemLongClick(list, null, item, item);
        idle();
        // The first selected item must be the one long-clicked.
        assertEquals(name, browser.getSelectedItems().get(0).getName());
    }

    private void open(final String folder) throws Exception {
        int item = listedNames().indexOf(folder);
        browser.getListView().performItemClick(null, item, item);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Cloud browsers report paths from the account's root, so the Photos folder shows
                // as /Photos.
                return ("/" + folder).equals(browser.getCurrentPath());
            }
        });
    }

    private void clickBottomMenu(int id) throws Exception {
        View button = browser.getView().findViewById(id);
        // A disabled button fails the test here instead of being clicked with no effect.
        assertTrue(button.isEnabled());
        button.performClick();
        idle();
    }

    private void delete() throws Exception {
        AlertDialog dialog = dialog("delete");
        // The permanent-delete box is ticked only when it exists and is shown.
        CheckBox permanently = (CheckBox) dialog.findViewById(R.id.check_permanently_delete);
        if (permanently != null && permanently.getVisibility() == View.VISIBLE) {
            permanently.setChecked(true);
        }
        final View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for the positive button to become visible before clicking it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ok.getVisibility() == View.VISIBLE;
            }
        });
        ok.performClick();
    }

    private void waitForListed(final String... names) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True only once every given name is listed at the same time.
                List<String> listed = listedNames();
                for (String name : names) {
                    if (!listed.contains(name)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private void waitForGone(final String name) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !listedNames().contains(name);
            }
        });
    }

    private List<String> listedNames() {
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
}
