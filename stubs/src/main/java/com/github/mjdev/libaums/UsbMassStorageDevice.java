// Stand-in for libaums' UsbMassStorageDevice (USB mass-storage access, com.github.mjdev:libaums 0.x).
// The build does not carry the real library: this stand-in finds no device, so the app's USB code
// runs and reports that nothing is attached. Only the members the app calls are here.
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.github.mjdev.libaums.partition.Partition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbMassStorageDevice {
    private final UsbDevice usbDevice;
    private final List<Partition> partitions = new ArrayList<>();
    private boolean initialized;

    private UsbMassStorageDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    /** The attached mass-storage devices: none in this stand-in. */
    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        return new UsbMassStorageDevice[0];
    }

    /** Opens the device and reads its partitions; this stand-in has no driver to do it. */
    public void init() throws IOException {
        throw new IOException("USB mass storage is not supported in this build");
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
