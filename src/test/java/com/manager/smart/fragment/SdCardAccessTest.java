/*
 * Drives the SD card screen end to end under Robolectric. setUp grants storage permissions, puts a
 * photo on the secondary storage path, binds the command service and builds the tree URI for the
 * card's volume root. Each test opens the card through the main screen's tile. The first test
 * walks the grant flow: guide dialog, tree picker, the picker's result, then a folder made under
 * that grant. The second starts from a grant the user already persisted, checks that no guide
 * appears, and copies, renames and deletes on the card. openCard fills activity and browser, and
 * select and dialog both read browser, so openCard must run before either.
 */
package com.manager.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.android.externalstorage.ExternalStorageProvider;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.MainActivityStartTest;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.user.AppPreferences;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The SD card, which the app may not write directly: opening it asks for the card's document tree,
 * the user picks the card in the system's picker, and writes on the card go through the documents
 * provider (the host's stand-in) under that grant.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class SdCardAccessTest {
    private Application app;
    /**
     * Root of the secondary storage path; the tests write and check files here directly with
     * java.io to see what the app's operations left on disk.
     */
    private File card;
    /**
     * Tree document URI of the card's root, either returned as the picker's result or persisted up
     * front as an earlier grant.
     */
    private Uri cardTree;
    private MainActivity activity;
    /**
     * The card's file list, taken from the activity's current fragment after the tile tap; null
     * until openCard runs.
     */
    private UsbFragment browser;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front, so the flows below start with them
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        card = new File(LocalManager.getInstance().getSecondaryPath());
        // The photo gives openCard a name to wait for and is the file the copy test copies.
        FileOperationsTest.write(new File(card, "photo.jpg"), "jpeg");
        FileOperationsTest.bindCommandService(app);
        // The card's root folder in the system's picker: its volume is named as in /storage/<id>.
        cardTree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY,
                card.getAbsolutePath().split("/")[2] + ":");
    }

    @Test
    public void theCardsTreeIsGrantedAndAFolderIsMadeThroughIt() throws Exception {
        // With no persisted grant, opening the card is expected to bring up the document tree
        // guide.
        openCard();
        // The guide to the card's document tree; OK opens the system's tree picker.
        DialogFragment guide = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("document_tree_guide");
        assertNotNull("no guide to the document tree", guide);
        ((AlertDialog) guide.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work, so the picker request has been started before it is
        // read.
        FileOperationsTest.idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // Answering with the card's tree URI plays the user choosing the card; the grant must then
        // be persisted, and the next assertion reads it as the first persisted permission.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(cardTree));
        FileOperationsTest.idle();
        assertEquals(cardTree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // The dialog that opens is found by its fragment tag, createFileName, on the browser's
        // fragment manager.
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        AlertDialog dialog = dialog("createFileName");
        ((EditText) dialog.findViewById(R.id.file_name)).setText("Fresh");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the listing lets the background create finish; only then is the directory
        // checked on disk.
        UsbStorageTest.waitForListed(activity, "Fresh");
        assertTrue(new File(card, "Fresh").isDirectory());
    }

    @Test
    public void copyRenameAndDeleteOnTheCardGoThroughItsTree() throws Exception {
        // A grant the user gave before.
        app.getContentResolver().takePersistableUriPermission(cardTree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // With the recycle bin off, the delete below removes the file, and the empty Album at the
        // end checks this.
        AppPreferences.setRecycleBinEnabled(app, false);
        assertTrue(new File(card, "Album").mkdir());
        openCard();
        // A persisted grant means the card opens without the guide.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("document_tree_guide"));

        select("photo.jpg");
        browser.getView().findViewById(R.id.bottom_menu_copy).performClick();
        // The row's position in the list equals its index in names, and it is passed as both
        // position and id.
        int folder = UsbStorageTest.names(browser).indexOf("Album");
        browser.getListView().performItemClick(null, folder, folder);
        // Tapping a folder opens it asynchronously, so the test waits until Album is the current
        // path and the paste is made with Album as the target.
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(card, "Album").getAbsolutePath().equals(browser.getCurrentPath());
            }
        });
        // Paste is looked up on the activity rather than on the browser's own view.
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        UsbStorageTest.waitForListed(activity, "photo.jpg");
        // Comparing the contents on disk shows the copy went all the way through, not only into
        // the listing.
        assertEquals("jpeg", FileOperationsTest.read(new File(card, "Album/photo.jpg")));

        select("photo.jpg");
        browser.getView().findViewById(R.id.bottom_menu_rename).performClick();
        AlertDialog dialog = dialog("rename");
        ((EditText) dialog.findViewById(R.id.file_name)).setText("holiday.jpg");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UsbStorageTest.waitForListed(activity, "holiday.jpg");
        assertEquals("jpeg", FileOperationsTest.read(new File(card, "Album/holiday.jpg")));

        select("holiday.jpg");
        browser.getView().findViewById(R.id.bottom_menu_delete).performClick();
        // The delete dialog's OK button is checked for visibility first, because the click is only
        // made once it shows.
        final View ok = dialog("delete").getButton(DialogInterface.BUTTON_POSITIVE);
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ok.getVisibility() == View.VISIBLE;
            }
        });
        ok.performClick();
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !UsbStorageTest.names(browser).contains("holiday.jpg");
            }
        });
        // An empty Album shows that the rename left no copy behind and that the delete removed
        // holiday.jpg.
        assertEquals(0, new File(card, "Album").list().length);
    }

    /**
     * Launches MainActivity from the package's own launch intent, taps the SD card tile and waits
     * until photo.jpg is listed, so browser holds a loaded listing; each call replaces activity
     * and browser.
     */
    private void openCard() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        MainActivityStartTest.tapTile(activity, R.string.location_sdcard);
        browser = (UsbFragment) activity.getCurrentFragment();
        UsbStorageTest.waitForListed(activity, "photo.jpg");
    }

    /**
     * Selects a row the way a long press does, by calling the list's long-click listener with the
     * name's position; a name not listed gives index -1, which is passed on as it is.
     */
    private void select(String name) throws Exception {
        int item = UsbStorageTest.names(browser).indexOf(name);
        browser.getListView().getOnItemLongClickListener().onItemLongClick(browser.getListView(), null, item, item);
        FileOperationsTest.idle();
    }

    /**
     * Idles first so the dialog fragment's pending transaction is committed before the fragment is
     * looked up by its tag.
     */
    private AlertDialog dialog(String tag) throws Exception {
        FileOperationsTest.idle();
        return (AlertDialog) ((DialogFragment) browser.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
