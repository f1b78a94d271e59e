/*
 * Holds at most one USB mass storage device opened through libaums, with the file system of its
 * first partition and cached space figures. mountDevice releases any device already held, opens
 * the first device libaums reports if permission is granted, and sets the mounted flag.
 * getFileSystem and the space getters then read that file system. release records capacity and
 * free space before letting go, so the getters keep answering until resetCachedSpace clears them.
 * findUsbDevice queries UsbManager on its own, while isDeviceAttached checks whether the held
 * device is still listed.
 */
package com.manager.smart;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.partition.Partition;
import com.github.mjdev.libaums.partition.PartitionTableFactory;
import com.manager.smart.error.CauseWrapperException;
import com.manager.smart.error.CodeException;
import com.manager.smart.error.StorageException;
import com.sylalor.commons.reporter.Reporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbStorageManager {
	private static UsbStorageManager instance;
	
    // raw
	UsbMassStorageDevice massStorageDevice;
	/**
	 * Set only by mountDevice and cleared by release; while null, the space getters return the
	 * cached values.
	 */
	FileSystem fileSystem;

	// cached
	long cachedCapacity;
	/**
	 * Last figures read by release; zero before any release and after resetCachedSpace.
	 */
	long cachedFreeSpace;
	boolean mounted;

	/**
	 * Created on the first call; every caller then shares this one instance's device state.
	 */
	public static UsbStorageManager getInstance() {
		if( instance==null ) {
			instance = new UsbStorageManager();
		}
		return instance;
	}

	//
	// Usb device
	//
	public boolean hasPermission2(Context context,UsbDevice usbDevice) {
		if( usbDevice==null ) {
			return false;
		}
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		return usbManager.hasPermission(usbDevice);
	}

	public UsbDevice findUsbDevice(Context context) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDevice usbDevice = null;
		HashMap<String, UsbDevice> deviceList;
		try {
			deviceList = usbManager.getDeviceList();
		} catch (NullPointerException e) {
			// not found
			return null;
		}
		Iterator<UsbDevice> iterator = deviceList.values().iterator();
		// Returns the first listed device with such an interface and both bulk endpoints; the
		// map's iteration order decides among several.
		while(iterator.hasNext()){
			usbDevice = iterator.next();
			int interfaceCount = usbDevice.getInterfaceCount();
			for (int i = 0; i < interfaceCount; i++) {
				UsbInterface usbInterface = usbDevice.getInterface(i);
				// mass storage interface with SCSI subclass (6) and bulk-only protocol (80)
				if ( usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
					&& usbInterface.getInterfaceSubclass() == 6
					&& usbInterface.getInterfaceProtocol() == 80 ) {
					// check all endpoints
					UsbEndpoint usbEndpointIn = null;
					UsbEndpoint usbEndpointOut = null;
					int endpointCount = usbInterface.getEndpointCount();
					for (int ep = 0; ep < endpointCount; ep++) {
						UsbEndpoint endpoint = usbInterface.getEndpoint(ep);
						if(endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							// Any bulk endpoint not marked OUT is taken as IN; with several in one
							// direction, the last one found is kept.
							if(endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
								usbEndpointIn = endpoint;
							} else {
								usbEndpointOut = endpoint;
							}
						}
					}
					if ( usbEndpointOut!=null && usbEndpointIn!=null ) {
						return usbDevice;
					}
				}
			}
		}
		return null;
	}

	//
	// Filesystem
	//
	public UsbFile getFileSystem() {
		return fileSystem==null? null: fileSystem.getRootDirectory();
	}

	//
	// mass storage device
	//
	public boolean mountDevice(Context context) throws StorageException {
		// Only one device is held at a time, so the previous one is released, and its space
		// cached, before scanning again.
		if( massStorageDevice!=null ) {
			release();
		}
		
		UsbMassStorageDevice [] storageDevices = UsbMassStorageDevice.getMassStorageDevices(context);
		if( storageDevices!=null && storageDevices.length>0 ) {
			// Only the first device libaums returns is tried.
			UsbMassStorageDevice d = storageDevices[0];
			// check permission
        	if( !hasPermission2(context,d.getUsbDevice() ) ) {
        		massStorageDevice = null;
        	} else {
				try{
					d.init();
					// Assigned as soon as init succeeds, so if the partition check below throws,
					// the device stays held and the next mountDevice releases it.
					massStorageDevice = d;

					List<Partition> partition  = massStorageDevice.getPartitions();
					if( partition!=null && !partition.isEmpty() ) {
						Partition p = partition.get(0);
						// A null first partition leaves fileSystem null while the device still
						// counts as mounted.
						if( p!=null ) {
							fileSystem = p.getFileSystem();
						}
					} else {
						if( massStorageDevice.isInitialized() ) {
							throw new CodeException(7);
						}
					}
				} catch (com.github.mjdev.libaums.UsbCommunicationException | PartitionTableFactory.UnsupportedPartitionTableException e) {
					e.printStackTrace();
					throw new CauseWrapperException(e);
				} catch (IOException e) {
					e.printStackTrace();
					// Read errors are reported only while the held device is still in UsbManager's
					// list; otherwise they are dropped.
					if( isDeviceAttached(context) ) {
						Reporter.newReport().withMessage("!!UsbStorage Init 3!!").withException(e).send();
					}
				} catch (NullPointerException e) {
					Reporter.newReport().withMessage("!!UsbStorage Init!!").withException(e).send();
				} catch (IllegalArgumentException e) {
					Reporter.newReport().withMessage("!!UsbStorage Init 2!!").withException(e).send();
				}
        	}
		} else {
			massStorageDevice = null;
		}
		
		// True whenever a device was kept, even if no file system was found.
		mounted = massStorageDevice!=null;
		return mounted;
	}

	public void release() {
		if( massStorageDevice!=null ) {
			// Space is read before fileSystem is nulled, because afterwards the getters fall back
			// to these values; a 32 GB stick still reports 32 GB after release.
			cachedCapacity = getCapacity();
			cachedFreeSpace = getFreeSpace();
			massStorageDevice.release();
			massStorageDevice = null;
			fileSystem = null;
			mounted = false;
		}
	}

	public boolean detach() {
		release();
		return true;
	}
	
	public boolean isMounted() {
		return massStorageDevice!=null && mounted;
	}

	/**
	 * Closes the device but keeps the references, so isMounted and the space getters do not
	 * change.
	 */
	public void close() {
		if( massStorageDevice!=null ) {
			massStorageDevice.close();
		}
	}

	public void updateMounted(Context context) {
		// Can set mounted to true only while a device is held, since isDeviceAttached is false
		// without one.
		mounted =  isDeviceAttached(context);
	}
	
	public void resetCachedSpace() {
		cachedCapacity = 0;
		cachedFreeSpace = 0;
	}

	public long getCapacity() {
		return fileSystem!=null ? fileSystem.getCapacity(): cachedCapacity;
	}

	public long getFreeSpace() {
		return fileSystem!=null ? fileSystem.getFreeSpace(): cachedFreeSpace;
	}

	/**
	 * Matches the held device by id against UsbManager's current list.
	 */
	public boolean isDeviceAttached(Context context) {
		if( massStorageDevice!=null ) {
			UsbDevice targetDevice = massStorageDevice.getUsbDevice();
			UsbDevice usbDevice = null;
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			ArrayList<UsbDevice> usbDevices = new ArrayList<UsbDevice>();
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			Iterator<UsbDevice> iterator = deviceList.values().iterator();
			while(iterator.hasNext()){
				usbDevice = iterator.next();
				if( usbDevice.getDeviceId()== targetDevice.getDeviceId() ) {
					return true;
				}
			}
		}
		return false;
	}
}
