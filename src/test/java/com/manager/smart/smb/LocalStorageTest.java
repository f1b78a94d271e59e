/*
 * Tests file operations on main storage through the FileSystem that ViewerCache gives for
 * StoragePath.mainStorage, checking results against java.io.File on disk. setUp points mainStorage
 * at the external directory, makes a fresh folder per test and acquires the FileSystem, which
 * tearDown releases. The last test calls RootUtil directly instead.
 */
package com.manager.smart.smb;

import android.content.Context;
import android.os.Environment;

import com.manager.smart.cache.LocalManager;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.util.RootUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The device's main storage (Robolectric's external storage) reached the way the program does:
 * ViewerCache gives the FileSystem of the location, which works through LocalFileHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
    /**
     * Acquired in setUp and released in tearDown; each test uses it only between those calls.
     */
    private FileSystem fs;
    private File base;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Initialised with the application context before ViewerCache is asked for a FileSystem.
        LocalManager.init(context);
        File external = Environment.getExternalStorageDirectory();
        // mainStorage's root becomes the external directory, the parent of every path the tests
        // use.
        StoragePath.mainStorage.setRootPath(external.getAbsolutePath());
        // The nanoTime suffix gives each test its own folder, so files left by one test don't show
        // in another's listing.
        base = new File(external, "test-" + System.nanoTime());
        assertTrue(base.mkdirs());

        fs = ViewerCache.getViewerForKey(StoragePath.mainStorage);
        // Checks that the location is served by LocalFileHelper before any operation runs.
        assertTrue(fs.getFileSource() instanceof LocalFileHelper);
        fs.acquire();
    }

    @After
    public void tearDown() {
        fs.release();
    }

    @Test
    public void listsFilesAndFolders() throws Exception {
        assertTrue(new File(base, "a.txt").createNewFile());
        assertTrue(new File(base, "b.jpg").createNewFile());
        assertTrue(new File(base, "sub").mkdir());

        List<FileItem> items = fs.listFiles(fs.getFile(base.getAbsolutePath()));
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            // A trailing slash marks directories, so a plain file named sub would not match
            // "sub/". The sort removes any dependence on listing order.
            names.add(item.getName() + (item.isDirectory() ? "/" : ""));
        }
        Collections.sort(names);
        assertEquals(java.util.Arrays.asList("a.txt", "b.jpg", "sub/"), names);
    }

    @Test
    public void writesThenReadsAFile() throws Exception {
        byte[] data = "hello storage".getBytes(StandardCharsets.UTF_8);
        FileItem target = fs.getFile(new File(base, "note.txt").getAbsolutePath());
        // The size passed is data.length, 13 bytes for "hello storage"; the remaining arguments
        // are null or false.
        fs.writeFile(target, IoUtils.fromBytes(data), "text/plain", data.length, null, false, null, null);

        FileItem written = fs.getFile(target.getPath());
        assertTrue(written.exists());
        // The size is read from a fresh getFile, not from target, which was made before the file
        // existed.
        assertEquals(data.length, written.getSize());
        InputStream in = fs.openInputStream(written, 0);
        try {
            assertEquals("hello storage", new String(IoUtils.readBytes(in, data.length), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    @Test
    public void makesRenamesAndDeletesAFolder() throws Exception {
        String made = new File(base, "made").getAbsolutePath();
        String renamed = new File(base, "renamed").getAbsolutePath();

        assertTrue(fs.createFolder(made, false));
        assertTrue(new File(made).isDirectory());

        fs.move(fs.getFile(made), fs.getFile(renamed), null, null);
        assertFalse(new File(made).exists());
        assertTrue(new File(renamed).isDirectory());

        fs.deleteFile(fs.getFile(renamed));
        assertFalse(new File(renamed).exists());
        // Both the disk and a freshly fetched FileItem must agree that the folder is gone.
        assertFalse(fs.getFile(renamed).exists());
    }

    @Test(expected = EmptyResultException.class)
    public void readingAMissingFileIsAnEmptyResult() throws Exception {
        // An absent file must throw EmptyResultException here rather than yield a stream.
        fs.openInputStream(fs.getFile(new File(base, "missing.bin").getAbsolutePath()), 0);
    }

    @Test
    public void aRootCommandWhoseOutputOutgrowsThePipeEndsAtItsTimeout() throws Exception {
        // su of this machine runs the command as a rooted device's su does
        InputStream out = CompletableFuture.supplyAsync(() -> RootUtil.execSuCommand("head -c 1000000 /dev/zero", 2000))
                .get(30, TimeUnit.SECONDS);
        // null: the command printed a megabyte, more than the pipe holds, and was stopped at its
        // 2000 ms timeout. The 30-second bound on the future turns a hang into a failure.
        assertNull(out);
        // A short command with a long timeout still returns its output, so root calls keep working
        // after one has timed out.
        try (InputStream in = RootUtil.execSuCommand("echo ok", 10000)) {
            assertEquals("ok\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
