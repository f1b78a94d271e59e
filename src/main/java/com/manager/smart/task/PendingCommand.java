/*
 * Holds the parameters of a compress request until createCommand() builds the CompressCommand from
 * them. populate() copies the source list and looks up the parent folder of the first source as
 * the target path. It also derives a display name: a single source gives its own name, and several
 * sources give the parent folder's name, or the first source's name when the parent is the
 * filesystem root. File names lose their extension, while folder names are kept whole.
 */
package com.manager.smart.task;

import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.PathUtils;

import java.util.ArrayList;
import java.util.List;

public class PendingCommand extends Command {

    private FileSystem operator;
    private List<FileItem> sources;
    private String displayName;
    private String targetPath;

    public static PendingCommand newInstance() {
        return new PendingCommand();
    }

    public void populate(FileSystem operator, List<FileItem> sources, CommandListener listener) {
        setListener(listener);
        this.operator = operator;
        // Copies the list, so later changes to the caller's list do not affect the command.
        this.sources = new ArrayList<FileItem>(sources);
        if (this.sources.size() > 0) {
            try {
                FileItem srcFile = this.sources.get(0);

                FileItem targetHandle = this.operator.getFile(srcFile.getParentPath());
                if (targetHandle != null) {
                    this.targetPath = targetHandle.getPath();
                }
                if (this.sources.size() > 1) {
                    if (targetHandle != null) {
                        // targetPath was set from the same non-null targetHandle just above, so it
                        // is not null here.
                        if (targetPath.equals(operator.getRootPath())) {
                            this.displayName = nameOf(srcFile);
                        } else {
                            this.displayName = nameOf(targetHandle);
                        }
                    }
                } else if (this.sources.size() == 1) {
                    displayName = nameOf(srcFile);
                }
            } catch (StorageException e) {
                e.printStackTrace();
            }
        }
        // Also reached with an empty source list, in which case no target or display name is set.
        setState(CommandState.FILLED);
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String nameOf(FileItem file) {
        return file.isDirectory() ? file.getName() : PathUtils.stripExtension(file.getName());
    }

    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public BaseCommand createCommand() {
        // Uses the values from populate, or a name set later through setDisplayName.
        BaseCommand command = new CompressCommand(getListener(),
                operator, sources, targetPath, getDisplayName());
        return command;
    }
}
