package com.manager.smart;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.android.externalstorage.ExternalStorageProvider;
import com.manager.smart.cache.FileListCache;
import com.manager.smart.cache.LibraryManager;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.smb.FtpFileSystem;
import com.manager.smart.smb.ViewerCache;
import com.sylalor.commons.inapppurchase.billing.service.BillingService;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Robolectric host as a device: its external storage, and the volume of its external files dir (which
 * Robolectric keeps apart, so it shows as a removable SD card), are mounted before the application starts.
 * Robolectric runs every test in one process, each with a new Application and new storage dirs: the storage
 * state that the start-up keeps in static fields is dropped first, so that each test starts as a new process.
 * The system's documents provider of the volumes is the stand-in (stubs/), registered here as Robolectric registers a provider.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        // Has to run before super.onCreate, so that the start-up builds its singletons again for
        // this test's Application.
        startAsNewProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The state is set both globally and for the storage path, so the query reports mounted
        // with or without a directory.
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        for (File dir : getExternalFilesDirs(null)) {
            String path = dir.getAbsolutePath();
            // The volume root is the part before "/Android", e.g. /x/sdcard/Android/data/pkg/files
            // gives /x/sdcard. A dir without "/Android" makes substring throw.
            File root = new File(path.substring(0, path.indexOf("/Android")));
            ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
            // A volume apart from the primary one is a removable card.
            if (!root.equals(Environment.getExternalStorageDirectory())) {
                ShadowEnvironment.setExternalStorageRemovable(root, true);
            }
            // The files dir itself is also marked mounted, so a query on it reports mounted, not
            // only a query on its root.
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        // The store app is installed: its billing service is another process's binder, which the
        // stand-in answers with "billing unavailable".
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(BillingService.bindIntent(),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new Binder());
        // Registered before super.onCreate, so the start-up can already query the volumes.
        Robolectric.buildContentProvider(DocumentsHost.class).create(ExternalStorageProvider.AUTHORITY);
        super.onCreate();
    }

    /**
     * The system hands a documents provider the query with a Bundle; Robolectric's resolver hands on
     * the older form, which a DocumentsProvider refuses. The stand-in is reached through this.
     */
    public static class DocumentsHost extends ContentProvider {
        private DocumentsProvider documents;

        @Override
        public boolean onCreate() {
            ProviderInfo info = new ProviderInfo();
            info.authority = ExternalStorageProvider.AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            documents = Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info).get();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only uri and projection are passed on; selection, args and sortOrder are dropped.
            return documents.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes through the plain provider methods are refused; only query, call, openFile
            // and getType are passed on.
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    private static void startAsNewProcess() {
        try {
            clear(LocalManager.class, "instance");
            clear(FileListCache.class, "instance");
            clear(LibraryManager.class, "instance");
            ((Map<?, ?>) field(StorageAnalysis.class, "instances").get(null)).clear();
            clear(ViewerCache.class, "appContext");
            clear(FtpFileSystem.class, "store");
            // the support library's broadcast hub, with the receivers of earlier tests' windows
            clear(LocalBroadcastManager.class, "mInstance");
            ((Map<?, ?>) field(ViewerCache.class, "viewerCache").get(null)).clear();
            // Every cached storage value is reset, because one left over would point at an earlier
            // test's storage dirs.
            for (String name : new String[] {"primaryStatus", "secondaryStatus", "usbStatus", "storagePath",
                    "removableStorageFound", "externalCacheDirCache", "externalFilesDirCache"}) {
                clear(StorageVolumes.class, name);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the start-up instead of letting state from an
            // earlier test leak in.
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        // set(null, null) works only on static fields; an instance field would throw
        // NullPointerException.
        field(owner, name).set(null, null);
    }

    private static Field field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        // Private fields need setAccessible before get or set.
        field.setAccessible(true);
        return field;
    }
}
