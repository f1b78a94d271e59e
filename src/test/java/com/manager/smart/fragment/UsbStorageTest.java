/*
 * Drives the whole USB stick flow through MainActivity in one test. A temporary folder holds the
 * stick's files. A UsbDevice with one mass-storage interface is registered with the shadow
 * UsbManager and announced by broadcast, and a second broadcast grants the permission. The helpers
 * waitForListed and names poll the current fragment's fileList until a given name appears, so each
 * step waits for asynchronous listing before asserting. Order matters: the device must be known to
 * the UsbManager before the attach broadcast, and the grant comes only after the tile tap has
 * opened StorageFragment.
 */
package com.manager.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.manager.smart.UsbStorageManager;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.MainActivityStartTest;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A USB stick plugged in while the home screen shows: its tile appears, the tap asks for the USB
 * permission, and once the user allows it the stick (the libaums stand-in over a folder) is
 * mounted and listed, a paste writes on it, its tile shows its space, and eject releases it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class UsbStorageTest {
    /**
     * The rule deletes this folder after the test; its root holds the stick's content throughout,
     * and the pasted file is read back from it.
     */
    @Rule
    public TemporaryFolder stick = new TemporaryFolder();

    @Test
    public void thePluggedStickIsListedWrittenAndEjected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted on the shadow application before the activity is
        // built, so listing and copying on main storage are not stopped by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set before the activity starts, so the stick opened later reads this folder; song.mp3
        // and Albums are what its listing must show.
        System.setProperty(UsbMassStorageDevice.FOLDER_PROPERTY, stick.getRoot().getPath());
        FileOperationsTest.write(stick.newFile("song.mp3"), "music");
        stick.newFolder("Albums");
        // The source of the later copy lives on main storage, apart from the stick.
        FileOperationsTest.write(new File(Environment.getExternalStorageDirectory(), "notes.txt"), "hello");
        FileOperationsTest.bindCommandService(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // startup work finish before the plug-in.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        FileOperationsTest.idle();

        // The stick is plugged in.
        UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        // Bulk IN endpoint 1 and bulk OUT endpoint 2 with 512-byte packets, the pair a
        // mass-storage interface transfers through.
        storage.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{storage});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "Stick",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // false: the device is known but the app holds no permission yet, so the tile tap has to
        // ask for it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Five seconds of main-looper time let the attach handling and any delayed tile refresh
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Its tile appears on the home screen; the tap asks for the permission, which the user gives.
        MainActivityStartTest.tapTile(activity, R.string.location_usbstorage);
        // While the permission is pending, StorageFragment is current; the USB browser appears
        // only after the grant.
        assertTrue(activity.getCurrentFragment() instanceof StorageFragment);
        // The shadow's permission turns true before the grant broadcast, so a check made on
        // receipt agrees with the extra.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent("com.filemanager.action.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        FileOperationsTest.idle();
        assertTrue(activity.getCurrentFragment() instanceof UsbStorageFragment);
        BaseStorageFragment usbBrowser = waitForListed(activity, "song.mp3");
        // Albums is a folder on disk, so its item must carry the directory MIME type.
        assertEquals("application/x-directory", usbBrowser.fileList.getItem(names(usbBrowser).indexOf("Albums")).getMimeType());

        // A file of main storage is copied and pasted on the stick.
        activity.onBackPressed();
        MainActivityStartTest.tapTile(activity, R.string.location_mainstorage);
        BaseStorageFragment browser = waitForListed(activity, "notes.txt");
        int item = names(browser).indexOf("notes.txt");
        // A long click selects notes.txt; position and id are both the list index, and the view is
        // null since only the listener is called.
        browser.getListView().getOnItemLongClickListener().onItemLongClick(browser.getListView(), null, item, item);
        FileOperationsTest.idle();
        // Copy is taken from the browser's bottom menu while the selection holds.
        browser.getView().findViewById(R.id.bottom_menu_copy).performClick();
        activity.onBackPressed();
        MainActivityStartTest.tapTile(activity, R.string.location_usbstorage);
        waitForListed(activity, "song.mp3");
        // Paste is looked up on the activity because the current fragment is now the USB browser;
        // the wait after it covers the copy finishing.
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        waitForListed(activity, "notes.txt");
        // The bytes are checked in the folder itself, not only in the listing.
        assertEquals("hello", FileOperationsTest.read(new File(stick.getRoot(), "notes.txt")));

        // Back home, the tile shows the stick's space.
        activity.onBackPressed();
        final String usb = activity.getString(R.string.location_usbstorage);
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View tile = MainActivityStartTest.findTile(activity.findViewById(R.id.desktop_grid), usb);
                // The info text must hold a digit, " / ", then another digit: "1.2 GB / 7.5 GB"
                // matches, while an empty or text-only line does not, so the wait lasts until the
                // space is filled in.
                return tile != null && ((TextView) tile.findViewById(R.id.info)).getText().toString().matches(".*\\d.* / .*\\d.*");
            }
        });
        // Eject from the tile's menu: the stick is released and its tile goes.
        View tile = MainActivityStartTest.findTile(activity.findViewById(R.id.desktop_grid), usb);
        ((GridView) activity.findViewById(R.id.desktop_grid)).showContextMenuForChild(tile);
        // The context menu shows as an AlertDialog whose list rows are MenuItem objects.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every row whose id is menu_eject gets clicked.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.menu_eject) {
                menu.performItemClick(null, i, i);
            }
        }
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainActivityStartTest.findTile(activity.findViewById(R.id.desktop_grid), usb) == null;
            }
        });
        // Once the tile is gone, the manager singleton must also report the stick unmounted.
        assertFalse(UsbStorageManager.getInstance().isMounted());
    }

    /**
     * Polls until the current fragment is any BaseStorageFragment listing the name, then returns
     * that fragment. It serves both to wait for a load and to fetch the browser for later
     * assertions.
     */
    static BaseStorageFragment waitForListed(final MainActivity activity, final String name) throws Exception {
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getCurrentFragment() instanceof BaseStorageFragment
                        && names((BaseStorageFragment) activity.getCurrentFragment()).contains(name);
            }
        });
        return (BaseStorageFragment) activity.getCurrentFragment();
    }

    static List<String> names(BaseStorageFragment browser) {
        List<String> names = new ArrayList<String>();
        // The null check in the loop condition yields an empty list while fileList is unset, so
        // polling does not throw.
        for (int i = 0; browser.fileList != null && i < browser.fileList.getCount(); i++) {
            names.add(browser.fileList.getItem(i).getName());
        }
        return names;
    }
}
