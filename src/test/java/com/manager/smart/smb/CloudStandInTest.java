package com.manager.smart.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.StorageEntry;
import com.manager.smart.error.NetworkException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Date;

/**
 * The cloud services are stand-ins (no sign-in): no saved account, access refused as a failed
 * sign-in, file access a network error; the items still read the providers' real metadata types.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStandInTest {

    private static final StorageLocation2[] CLOUDS = {
            StorageLocation2.DROPBOX, StorageLocation2.GOOGLEDRIVE, StorageLocation2.ONEDRIVE,
            StorageLocation2.YANDEX, StorageLocation2.BOX};

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void noCloudAccountIsSaved() {
        assertTrue(StorageFactory.getNetworkFiles(context).isEmpty());
    }

    @Test
    public void eachCloudLocationHasAnAccountStore() {
        for (StorageLocation2 location : CLOUDS) {
            StorageFactory store = StorageFactory.getCloudProvider(context, location);
            assertNotNull(location.name(), store);
            // An index nobody saved reads back as an empty slot of that location.
            StorageEntry entry = store.get(2);
            assertEquals(location, entry.getLocation().getType());
            assertEquals(2, entry.getLocation().getIndex());
            assertNull(entry.getTitle());
        }
        assertNull(StorageFactory.getCloudProvider(context, StorageLocation2.SMB));
    }

    @Test
    public void signInFailsLaterOnTheMainThread() {
        DropboxClient client = new DropboxClient();
        client.attach(context, StoragePath.of(StorageLocation2.DROPBOX, 0));
        final int[] started = {0};
        final Object[][] result = {null};
        client.requestAccess(null, null, new ActivityCallbacks.LoginCallback() {
            @Override
            public void onStart() {
                started[0]++;
            }

            @Override
            public void onResult(boolean success, Object value) {
                result[0] = new Object[]{success, value};
            }
        });
        assertEquals(1, started[0]);
        assertNull(result[0]);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, result[0][0]);
        assertNull(result[0][1]);
        assertFalse(client.isReady());
    }

    @Test
    public void fileAccessIsANetworkError() {
        GoogleDriveClient client = new GoogleDriveClient();
        client.attach(context, StoragePath.of(StorageLocation2.GOOGLEDRIVE, 0));
        try {
            client.getFile("/");
            fail("no sign-in, no listing");
        } catch (NetworkException expected) {
        } catch (Exception other) {
            fail(other.toString());
        }
        assertFalse(client.createDirectory("/a"));
    }

    @Test
    public void dropboxEntryReadsFileMetadata() {
        com.dropbox.core.v2.files.FileMetadata metadata = com.dropbox.core.v2.files.FileMetadata
                .newBuilder("Notes.txt", "id:abc", new Date(1000L), new Date(2000L), "0123456789a", 42L)
                .withPathLower("/docs/notes.txt").withPathDisplay("/Docs/Notes.txt").build();
        DropboxEntry entry = new DropboxEntry(new DropboxClient(), metadata);
        assertEquals("Notes.txt", entry.getName());
        assertEquals("/Docs/Notes.txt", entry.getPath());
        assertEquals(42L, entry.getSize());
        assertEquals(Long.valueOf(1000L), entry.getLastModified());
        assertFalse(entry.isDirectory());
        assertTrue(new DropboxEntry(new DropboxClient(), "/").isDirectory());
    }

    @Test
    public void driveNodeReadsTheDriveFile() {
        com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File()
                .setId("f1").setTitle("Reports").setMimeType("application/vnd.google-apps.folder");
        DriveFileNode node = new DriveFileNode(new GoogleDriveClient(), null, file, "/Reports");
        assertTrue(node.isDirectory());
        assertEquals("Reports", node.getName());
        assertEquals("f1", node.getFileId());
        assertEquals("root", new DriveFileNode(new GoogleDriveClient(), "/").getFileId());
    }
}
