// Stand-in for libaums' UsbMassStorageDevice (USB mass-storage access, com.github.mjdev:libaums 0.x).
// A USB stick is a device and is not rebuilt here: each mass-storage device (class 8, SCSI subclass 6,
// bulk-only protocol 80) that the host's UsbManager lists is presented with one partition whose file
// system is a folder of this machine, named by the system property "libaums.folder" (default
// <java.io.tmpdir>/usb-storage). Only the members the app calls are here.
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.fs.FolderFileSystem;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbMassStorageDevice {
    public static final String FOLDER_PROPERTY = "libaums.folder";

    private final UsbDevice usbDevice;
    private final List<Partition> partitions = new ArrayList<>();
    private boolean initialized;

    private UsbMassStorageDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    /** The attached mass-storage devices that the host's UsbManager lists. */
    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbMassStorageDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                        && usbInterface.getInterfaceSubclass() == 6 && usbInterface.getInterfaceProtocol() == 80) {
                    devices.add(new UsbMassStorageDevice(device));
                    break;
                }
            }
        }
        return devices.toArray(new UsbMassStorageDevice[0]);
    }

    /** Opens the device and reads its partitions: here the one partition over the folder. */
    public void init() throws IOException {
        File folder = new File(System.getProperty(FOLDER_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "usb-storage").getPath()));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("no folder " + folder);
        }
        partitions.clear();
        partitions.add(new Partition(new FolderFileSystem(folder)));
        initialized = true;
    }

    /** Whether init() completed (the app's copy of the library had this check). */
    public boolean isInitialized() {
        return initialized;
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /** Releases the device (the app's copy of the library had it beside close()). */
    public void release() {
        close();
    }

    public void close() {
        initialized = false;
        partitions.clear();
    }
}
