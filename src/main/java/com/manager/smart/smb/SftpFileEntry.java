package com.manager.smart.smb;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

/**
 * File or folder on an SFTP server, built from its attributes. A symbolic link takes the folder
 * flag and size of its target, read through the channel it was listed with; a link whose target
 * cannot be read stays a plain file. The path-only constructor stands for an item that does not
 * exist (yet).
 */
public class SftpFileEntry extends FileItem {

    private final String path;
    private final boolean exists;
    private boolean directory;
    private boolean link;
    private long size;
    private long lastModified;

    public SftpFileEntry(SftpFileHelper source, ChannelSftp channel, SftpATTRS attrs, String path) {
        super(source);
        this.path = path;
        this.exists = true;
        this.link = attrs.isLink();
        SftpATTRS target = attrs;
        // stat follows the link. Without a channel, or when the target cannot be read, the link's
        // own attributes stand.
        if (link && channel != null) {
            try {
                target = channel.stat(path);
            } catch (SftpException e) {
                target = attrs;
            }
        }
        this.directory = target.isDir();
        this.size = target.getSize();
        // The date stays the link's own, not the target's. MTime is int seconds, and multiplying
        // by 1000L keeps the product in long, since 1,700,000,000 × 1000 overflows int.
        this.lastModified = attrs.getMTime() * 1000L;
    }

    public SftpFileEntry(SftpFileHelper source, String path) {
        super(source);
        this.path = path;
        // All other fields stay false or zero.
        this.exists = false;
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public boolean isDirectory() {
        // The root counts as a folder even when built from the path alone.
        return "/".equals(path) || directory;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public Long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean exists() {
        return exists;
    }

    @Override
    public boolean isSymlink() {
        return link;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public int compareTo(Object another) {
        // Plain string order of paths, so "B" sorts before "a".
        return path.compareTo(((FileItem) another).getPath());
    }
}
