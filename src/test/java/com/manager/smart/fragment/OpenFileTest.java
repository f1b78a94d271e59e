/*
 * Robolectric tests that drive the storage browser of a FileOperationsTest instance to open files
 * in each way offered: the text editor with save and reload, the image pager, the zip viewer with
 * extract and edit, share, open with and open as, a pick for another app, a home screen shortcut,
 * and remote FTP files. The fields of ui (app, activity, browser, root) are shared state: a test
 * repoints ui.browser or ui.activity whenever another fragment or activity takes over, so that
 * tap, select and listedNames act on what is on screen. Started activities are only queued, so
 * each test pops their intents with nextStarted or chosen and builds the activity itself. Content
 * that another app would receive is checked through readUri, which reads it back with the content
 * resolver.
 */
package com.manager.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.net.Uri;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.PickerActivity;
import com.manager.smart.activity.ShortcutActivity;
import com.manager.smart.provider.MyFileProvider;
import com.manager.smart.texteditor.TextEditorActivity;
import com.manager.smart.viewer.ImageViewerActivity;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Opening a file from the main storage browser as a new user does it: a tap opens it in the
 * built-in editor or viewer, in the archive viewer, or in another app through a content URI of
 * the app's file provider. The browser and its helpers are those of FileOperationsTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class OpenFileTest {
    /**
     * The browser fixture is used by composition, so JUnit runs none of its annotated methods:
     * setUp and tearDown below must call them, and every helper of ui depends on setUp having run
     * first.
     */
    private final FileOperationsTest ui = new FileOperationsTest();

    @Before
    public void setUp() throws Exception {
        ui.setUp();
    }

    @After
    public void tearDown() {
        ui.tearDown();
    }

    @Test
    public void aTextFileOpensInTheEditorAndIsSaved() throws Exception {
        // A tap on a text file in the browser queues an intent for the editor. Robolectric does
        // not start it, so the editor is built from that intent.
        ui.openMainStorage(ui.launchIntent());
        tap("notes.txt");
        Intent open = nextStarted(TextEditorActivity.class);
        final TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, open).setup().get();
        final EditText text = editorText(editor);
        // The field is only checked once it is enabled, which the test takes as the sign that the
        // file's content has been loaded.
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.isEnabled();
            }
        });
        assertEquals("hello", text.getText().toString());
        text.setText("hello again");
        // The menu item with id 1 saves. The file is read right after the click with no wait, so
        // the write has finished by the time the click returns.
        assertTrue(shadowOf(editor).clickMenuItem(1));
        assertEquals("hello again", FileOperationsTest.read(new File(ui.root, "notes.txt")));

        // A second editor built from the same intent must read the saved text from disk, not keep
        // it from the first instance.
        TextEditorActivity reopened = Robolectric.buildActivity(TextEditorActivity.class, open).setup().get();
        final EditText again = editorText(reopened);
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.isEnabled();
            }
        });
        assertEquals("hello again", again.getText().toString());
    }

    @Test
    public void anImageOpensInTheViewerWhichPagesToTheNext() throws Exception {
        // The fixture's Album already holds one.jpg. With this second image the folder holds two,
        // which the pager count below expects.
        try (OutputStream out = new FileOutputStream(new File(ui.root, "Album/two.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ui.openMainStorage(ui.launchIntent());
        ui.openFolder("Album");
        tap("one.jpg");
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, nextStarted(ImageViewerActivity.class))
                .setup().get();
        // The pager is the first child of the activity's content view.
        ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // the images of the folder, from the one tapped
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("one.jpg", viewer.getTitle().toString());
        // Paging updates the activity title to the name of the shown file.
        pager.setCurrentItem(1);
        assertEquals("two.jpg", viewer.getTitle().toString());
        // the page shows the picture once it is decoded
        final ImageView page = (ImageView) pager.getChildAt(1);
        // Decoding runs in the background, so the test polls until the page has a drawable.
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getDrawable() != null;
            }
        });
    }

    @Test
    public void aZipOpensInTheArchiveViewerWhereAnEntryIsExtracted() throws Exception {
        // No entry is written for the folder "docs", yet the viewer must still list it as a
        // folder, derived from the path "docs/inner.txt".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(ui.root, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("packed.txt"));
            zip.write("zipped".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("docs/inner.txt"));
            zip.write("inside".getBytes(StandardCharsets.UTF_8));
        }
        ui.openMainStorage(ui.launchIntent());
        tap("pack.zip");
        // Tapping a zip swaps in the archive fragment. ui.browser is repointed so that later
        // helpers list and select inside the archive.
        assertTrue(ui.activity.getCurrentFragment() instanceof ArchiveFragment);
        ui.browser = (BaseStorageFragment) ui.activity.getCurrentFragment();
        ui.waitForListed("docs");
        assertEquals(Arrays.asList("docs", "packed.txt"), ui.listedNames());
        tap("docs");
        ui.waitForListed("inner.txt");
        ui.select("inner.txt");
        ui.browser.getSelectionToolbar().getMenu().performIdentifierAction(R.id.menu_extract, 0);
        // The first option of the extract dialog is chosen, and the file lands at
        // root/docs/inner.txt.
        ui.dialog("extract").getListView().performItemClick(null, 0, 0);
        // the entry keeps its folder in the archive
        final File extracted = new File(ui.root, "docs/inner.txt");
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return extracted.exists();
            }
        });
        assertEquals("inside", FileOperationsTest.read(extracted));

        // an edit: a new folder in the archive is written into the zip when the viewer closes
        shadowOf(ui.activity).clickMenuItem(R.id.menu_new_folder);
        // The new folder is made inside "docs" of the archive, because the viewer is still showing
        // that folder.
        AlertDialog dialog = ui.dialog("createFileName");
        ((EditText) dialog.findViewById(R.id.file_name)).setText("fresh");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ui.waitForListed("fresh");
        // The first back press returns to the archive root, where packed.txt is listed again. The
        // second closes the viewer, and that is when the zip is rewritten.
        ui.activity.onBackPressed();
        ui.waitForListed("packed.txt");
        ui.activity.onBackPressed();
        // Each poll reopens the zip. The trailing slash in "docs/fresh/" marks a directory entry
        // in the zip format.
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try (ZipFile zip = new ZipFile(new File(ui.root, "pack.zip"))) {
                    return zip.getEntry("docs/fresh/") != null;
                }
            }
        });
    }

    @Test
    public void shareHandsAContentUriThatAnotherAppReads() throws Exception {
        ui.openMainStorage(ui.launchIntent());
        ui.select("notes.txt");
        ui.browser.getSelectionToolbar().getMenu().performIdentifierAction(R.id.menu_share, 0);
        // Share starts a chooser that wraps the real ACTION_SEND intent.
        Intent chooser = shadowOf(ui.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without this flag the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("hello", readUri((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void openWithAndOpenAsHandTheFileToTheAppsOfItsOrTheChosenType() throws Exception {
        ui.openMainStorage(ui.launchIntent());
        ui.select("notes.txt");
        Menu menu = ui.browser.getSelectionToolbar().getMenu();
        // "Open as" is offered when the setting says so.
        assertFalse(menu.findItem(R.id.menu_open_as).isVisible());
        menu.performIdentifierAction(R.id.menu_open_with, 0);
        Intent view = chosen(shadowOf(ui.app).getNextStartedActivity());
        assertEquals("text/plain", view.getType());
        assertEquals("hello", readUri(view.getData()));

        // commit writes synchronously, so the next selection already sees the setting.
        PreferenceManager.getDefaultSharedPreferences(ui.app).edit().putBoolean("show_open_as", true).commit();
        ui.select("notes.txt");
        // The menu is fetched again after selecting once more, so the visibility check sees the
        // rebuilt menu and not the earlier one.
        menu = ui.browser.getSelectionToolbar().getMenu();
        assertTrue(menu.findItem(R.id.menu_open_as).isVisible());
        menu.performIdentifierAction(R.id.menu_open_as, 0);
        // The dialog fragment is shown through posted work, so the looper is idled before it is
        // looked up.
        FileOperationsTest.idle();
        DialogFragment openAs = (DialogFragment) ui.browser.getFragmentManager().findFragmentByTag("openAs");
        // the second kind: image
        ((AlertDialog) openAs.getDialog()).getListView().performItemClick(null, 1, 1);
        view = chosen(shadowOf(ui.app).getNextStartedActivity());
        assertEquals("image/*", view.getType());
        assertEquals("hello", readUri(view.getData()));
    }

    @Test
    public void aPickForAnotherAppReturnsTheContentUriOfTheFile() throws Exception {
        // This is the request another app would send to pick any openable file.
        Intent request = new Intent(Intent.ACTION_GET_CONTENT);
        request.setType("*/*");
        request.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker finishes in onCreate (it has no window): the host can only create it.
        Robolectric.buildActivity(PickerActivity.class, request).create();
        // The picker forwards the request to the main window and keeps its action.
        Intent pick = nextStarted(MainActivity.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // Opened with a pick intent, the browser returns the tapped file to the caller instead of
        // opening it.
        ui.openMainStorage(pick);
        tap("notes.txt");
        assertPicked("hello");

        // or a long press selects the file, and Select returns it
        ui.openMainStorage(pick);
        // The first activity has finished after the pick, so openMainStorage above built a fresh
        // one from the same intent.
        ui.select("notes.txt");
        ui.activity.findViewById(R.id.bottom_menu_select).performClick();
        assertPicked("hello");
    }

    @Test
    public void aShortcutOnTheHomeScreenOpensItsFile() throws Exception {
        // The add-shortcut item is only offered when this setting is on.
        PreferenceManager.getDefaultSharedPreferences(ui.app).edit().putBoolean("show_add_to_home_screen", true).commit();
        ui.openMainStorage(ui.launchIntent());
        ui.select("notes.txt");
        ui.browser.getSelectionToolbar().getMenu().performIdentifierAction(R.id.menu_add_shortcut, 0);
        // Robolectric's ShortcutManager records the pinned shortcuts, so the test can read the
        // shortcut back and check its label.
        List<ShortcutInfo> pinned = ui.app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("notes.txt", pinned.get(0).getShortLabel().toString());

        // the launcher starts the shortcut's intent, which hands it to the main window
        Robolectric.buildActivity(ShortcutActivity.class, pinned.get(0).getIntent()).create();
        // The main window opened from the forwarded intent then queues the editor itself.
        ui.openMainStorage(nextStarted(MainActivity.class));
        Intent open = nextStarted(TextEditorActivity.class);
        // This internal hand-off carries a file URI, unlike the content URIs given to other apps.
        assertEquals(Uri.fromFile(new File(ui.root, "notes.txt")), open.getData());
    }

    @Test
    public void aRemoteFileIsDownloadedAndViewedAndAudioIsStreamed() throws Exception {
        // A server of the FTP test (Apache FtpServer on loopback) holds the files; it is added as a user does.
        NetworkPlacesTest network = new NetworkPlacesTest();
        // The folder is created before network.setUp and removed in the finally block, as no JUnit
        // runner manages this instance.
        network.folder.create();
        FileOperationsTest.write(new File(network.folder.getRoot(), "report.pdf"), "%PDF remote");
        FileOperationsTest.write(new File(network.folder.getRoot(), "song.mp3"), "ID3 tune");
        network.setUp();
        try {
            // The network test owns the activity, so ui is pointed at it before any ui helper is
            // used.
            ui.activity = network.activity;
            ListView servers = (ListView) network.addFtpServer().getView().findViewById(R.id.list);
            // Clicking the first saved server opens its FTP listing.
            servers.performItemClick(servers.getChildAt(0), 0, 0);
            FileOperationsTest.idle();
            assertTrue(ui.activity.getCurrentFragment() instanceof FtpFragment);
            ui.browser = (BaseStorageFragment) ui.activity.getCurrentFragment();
            ui.waitForListed("report.pdf");

            tap("report.pdf");
            Intent view = null;
            // The download runs in the background: for up to 20 seconds the looper is idled and
            // the queue checked until an intent appears.
            for (long end = System.currentTimeMillis() + 20000; view == null && System.currentTimeMillis() < end; ) {
                FileOperationsTest.idle();
                view = shadowOf(ui.app).getNextStartedActivity();
            }
            assertNotNull("the downloaded copy was not opened", view);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            // readUri asserts a content URI of the provider, so the downloaded copy is handed over
            // through it and not as a remote path.
            assertEquals("%PDF remote", readUri(view.getData()));

            tap("song.mp3");
            // Audio is not downloaded first: its intent is queued at once, so no polling is
            // needed.
            Intent stream = shadowOf(ui.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, stream.getAction());
            assertEquals("audio/mpeg", stream.getType());
            assertEquals("127.0.0.1", stream.getData().getHost());
            // The stream URL points to a server on loopback, and the test fetches it directly to
            // check the bytes.
            HttpURLConnection http = (HttpURLConnection) new URL(stream.getData().toString()).openConnection();
            try (InputStream in = http.getInputStream()) {
                assertEquals("ID3 tune", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            network.tearDown();
            network.folder.delete();
        }
    }

    // ------------------------------------------------------------------

    private void tap(String name) throws Exception {
        // The index in listedNames is used as the list position and as the id. This holds only
        // while the list shows exactly those names in that order.
        int item = ui.listedNames().indexOf(name);
        assertTrue(name + " not listed", item >= 0);
        ui.browser.getListView().performItemClick(null, item, item);
        // The looper is idled so that work posted by the click runs before the test goes on.
        FileOperationsTest.idle();
    }

    private Intent nextStarted(Class<?> activity) {
        // getNextStartedActivity removes the intent from the queue, so each call consumes one
        // started activity. A null result fails the test.
        Intent intent = shadowOf(ui.app).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The intent an app chooser offers. */
    private static Intent chosen(Intent chooser) {
        // The chooser wraps the intent for the chosen app, and that inner intent must be
        // ACTION_VIEW.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    private void assertPicked(String text) throws Exception {
        // A pick must finish the activity with RESULT_OK and a result that grants read access to
        // the returned content URI.
        assertTrue(ui.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ui.activity).getResultCode());
        Intent result = shadowOf(ui.activity).getResultIntent();
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(text, readUri(result.getData()));
    }

    private static EditText editorText(Activity editor) {
        // The EditText is taken as the first child of the first child of the content view, so this
        // helper follows the editor's layout.
        ViewGroup content = (ViewGroup) editor.findViewById(android.R.id.content);
        return (EditText) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Reads a content URI as another app would, through the content resolver. */
    private String readUri(Uri uri) throws Exception {
        // Only URIs of the app's own provider are accepted, so a file URI or a foreign authority
        // fails here before anything is read.
        assertEquals("content", uri.getScheme());
        assertEquals(MyFileProvider.AUTHORITY, uri.getAuthority());
        try (InputStream in = ui.app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
