package com.manager.smart.smb;

/**
 * The display name and size a content provider gives for a URI (FileUtils.resolveFileInfo); the
 * size is -1 when the provider has none.
 */
public class NameAndSize {
    public final String name;
    /**
     * -1 means the provider gave no size, so 0 is a real empty size.
     */
    public final long size;

    public NameAndSize(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
