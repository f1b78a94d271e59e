/*
 * Holds one file's descriptive attributes (name, path, size, MIME type, owner, parent, hash, four
 * flags and a label) as a mutable record with a getter and setter per field. The setters store
 * values as given with no checks, so nulls and any int are accepted. The fields are
 * package-private, so classes in this package can also read and write them directly.
 */
package com.manager.smart.cache;

public class FileRecord {
    String name;
    String path;

    /**
     * An int, so the largest size it can hold is 2,147,483,647.
     */
    int size;
    String mimeType;
    String owner;
    String parent;

    String hash;

    /**
     * All four flags start false until their setters are called.
     */
    boolean hidden;
    boolean readable;
    boolean writable;
    boolean directory;

    String label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isReadable() {
        return readable;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
