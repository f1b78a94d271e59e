// Part of the libaums stand-in (see UsbMassStorageDevice): the file system of the presented
// partition, a folder of this machine, with its files as UsbFile handles.
package com.github.mjdev.libaums.fs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public class FolderFileSystem implements FileSystem {
    private final File folder;

    public FolderFileSystem(File folder) {
        this.folder = folder;
    }

    @Override
    public UsbFile getRootDirectory() {
        return new Entry(folder);
    }

    @Override
    public long getCapacity() {
        return folder.getTotalSpace();
    }

    @Override
    public long getFreeSpace() {
        return folder.getFreeSpace();
    }

    private static class Entry implements UsbFile {
        private File file;

        Entry(File file) {
            this.file = file;
        }

        @Override
        public boolean isDirectory() {
            return file.isDirectory();
        }

        @Override
        public long getLength() {
            return file.length();
        }

        @Override
        public long lastModified() {
            return file.lastModified();
        }

        @Override
        public String[] list() throws IOException {
            String[] names = file.list();
            if (names == null) {
                throw new IOException("not a directory: " + file);
            }
            return names;
        }

        @Override
        public UsbFile search(String path) {
            File found = new File(file, path);
            return found.exists() ? new Entry(found) : null;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public void setName(String newName) throws IOException {
            File renamed = new File(file.getParentFile(), newName);
            if (renamed.exists() || !file.renameTo(renamed)) {
                throw new IOException("cannot rename " + file + " to " + newName);
            }
            file = renamed;
        }

        @Override
        public UsbFile[] listFiles() throws IOException {
            String[] names = list();
            UsbFile[] entries = new UsbFile[names.length];
            for (int i = 0; i < names.length; i++) {
                entries[i] = new Entry(new File(file, names[i]));
            }
            return entries;
        }

        @Override
        public void read(long offset, ByteBuffer destination) throws IOException {
            try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
                while (destination.hasRemaining()) {
                    int count = channel.read(destination, offset);
                    if (count < 0) {
                        throw new IOException("read past the end of " + file);
                    }
                    offset += count;
                }
            }
        }

        @Override
        public void write(long offset, ByteBuffer source) throws IOException {
            try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
                while (source.hasRemaining()) {
                    offset += channel.write(source, offset);
                }
            }
        }

        /**
         * Empty in this stub, since each write goes straight to the host file; in libaums, flush
         * writes the file's pending length and directory entry to the volume.
         */
        @Override
        public void flush() {
        }

        /**
         * Empty here as well; libaums' close flushes the file first.
         */
        @Override
        public void close() {
        }

        @Override
        public UsbFile createDirectory(String name) throws IOException {
            File directory = new File(file, name);
            if (!directory.mkdir()) {
                throw new IOException("Item already exists: " + directory);
            }
            return new Entry(directory);
        }

        @Override
        public UsbFile createFile(String name) throws IOException {
            File created = new File(file, name);
            if (!created.createNewFile()) {
                throw new IOException("Item already exists: " + created);
            }
            return new Entry(created);
        }

        @Override
        public void moveTo(UsbFile destination) throws IOException {
            File moved = new File(((Entry) destination).file, file.getName());
            if (moved.exists() || !file.renameTo(moved)) {
                throw new IOException("cannot move " + file + " to " + moved);
            }
            file = moved;
        }

        @Override
        public void delete() throws IOException {
            delete(file);
        }

        private static void delete(File file) throws IOException {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
            if (!file.delete()) {
                throw new IOException("cannot delete " + file);
            }
        }
    }
}
