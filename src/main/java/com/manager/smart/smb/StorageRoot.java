/*
 * Adds nothing to SafFileSystem; it only gives it another type name.
 */
package com.manager.smart.smb;

public class StorageRoot extends SafFileSystem {	
}
