/*
 * Holds the inputs for creating one file or folder and turns them into a CreateItemCommand:
 * configure stores the storage, parent path, kind and listener and marks the command FILLED,
 * setName supplies the name afterwards, and createCommand joins parent path and name into the full
 * path.
 */
package com.manager.smart.task;

import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.PathUtils;

public class CompressCommandFactory extends Command {
    
    private FileSystem storage;
    
    private String parentPath;
    
    private String name;
    
    private boolean isFolder;
    
    public static CompressCommandFactory create() {
        return new CompressCommandFactory();
    }
    
    public void configure(FileSystem storage, String parentPath, boolean isFolder, CommandListener listener) {
        this.storage = storage;
        this.parentPath = parentPath;
        this.isFolder = isFolder;
        
        setListener(listener);
        setState(CommandState.FILLED);
    }

    @Override
    public BaseCommand createCommand() {
        // Uses whatever name is set at this point, so setName must run before this.
        return new CreateItemCommand(getListener(), storage,
                PathUtils.joinPath(parentPath, name), isFolder);
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getParentPath() {
        return parentPath;
    }
}
