package com.manager.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.manager.smart.provider.MyFileProvider;
import com.manager.smart.texteditor.TextEditorActivity;
import com.manager.smart.viewer.ImageViewerActivity;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
        ui.openMainStorage(ui.launchIntent());
        tap("notes.txt");
        Intent open = nextStarted(TextEditorActivity.class);
        final TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, open).setup().get();
        final EditText text = editorText(editor);
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.isEnabled();
            }
        });
        assertEquals("hello", text.getText().toString());
        text.setText("hello again");
        assertTrue(shadowOf(editor).clickMenuItem(1));
        assertEquals("hello again", FileOperationsTest.read(new File(ui.root, "notes.txt")));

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
        writeImage(new File(ui.root, "Album/one.jpg"));
        writeImage(new File(ui.root, "Album/two.jpg"));
        ui.openMainStorage(ui.launchIntent());
        ui.openFolder("Album");
        tap("one.jpg");
        final Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, nextStarted(ImageViewerActivity.class))
                .setup().get();
        final ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // the images of the folder, from the one tapped
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("one.jpg", viewer.getTitle().toString());
        pager.setCurrentItem(1);
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView page = (ImageView) pager.getChildAt(pager.getChildCount() - 1);
                return page.getDrawable() != null;
            }
        });
        assertEquals("two.jpg", viewer.getTitle().toString());
    }

    @Test
    public void aZipOpensInTheArchiveViewerWhereAnEntryIsExtracted() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(ui.root, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("packed.txt"));
            zip.write("zipped".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("docs/inner.txt"));
            zip.write("inside".getBytes(StandardCharsets.UTF_8));
        }
        ui.openMainStorage(ui.launchIntent());
        tap("pack.zip");
        assertTrue(ui.activity.getCurrentFragment() instanceof ArchiveFragment);
        ui.browser = (BaseStorageFragment) ui.activity.getCurrentFragment();
        ui.waitForListed("docs");
        assertEquals(Arrays.asList("docs", "packed.txt"), ui.listedNames());
        tap("docs");
        ui.waitForListed("inner.txt");
        ui.select("inner.txt");
        ui.browser.getSelectionToolbar().getMenu().performIdentifierAction(R.id.menu_extract, 0);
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
        AlertDialog dialog = ui.dialog("createFileName");
        ((EditText) dialog.findViewById(R.id.file_name)).setText("fresh");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ui.waitForListed("fresh");
        ui.activity.onBackPressed();
        ui.waitForListed("packed.txt");
        ui.activity.onBackPressed();
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try (ZipFile zip = new ZipFile(new File(ui.root, "pack.zip"))) {
                    return zip.getEntry("docs/fresh/") != null;
                }
            }
        });
    }

    // ------------------------------------------------------------------

    private void tap(String name) throws Exception {
        int item = ui.listedNames().indexOf(name);
        assertTrue(name + " not listed", item >= 0);
        ui.browser.getListView().performItemClick(null, item, item);
        FileOperationsTest.idle();
    }

    private Intent nextStarted(Class<?> activity) {
        Intent intent = shadowOf(ui.app).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static EditText editorText(Activity editor) {
        ViewGroup content = (ViewGroup) editor.findViewById(android.R.id.content);
        return (EditText) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static void writeImage(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Reads a content URI as another app would, through the content resolver. */
    private String readUri(Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        assertEquals(MyFileProvider.AUTHORITY, uri.getAuthority());
        try (InputStream in = ui.app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
