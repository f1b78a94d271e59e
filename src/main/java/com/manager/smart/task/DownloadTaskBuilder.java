/*
 * Stores the values passed to setup, sets the listener and moves the state to FILLED;
 * createCommand then builds an ExtractTask that receives name as its archive path.
 */
package com.manager.smart.task;

import com.manager.smart.smb.FileSystem;

import java.util.List;

public class DownloadTaskBuilder extends Command  {
    
    private String name;
    private List<String> files;
    private String destination;
    private FileSystem source;

    public static DownloadTaskBuilder create() {
        return new DownloadTaskBuilder();
    }

    public void setup(String name, FileSystem source, String destination, List<String> files, CommandListener listener) {
        this.source = source;
        this.name = name;
        this.destination = destination;
        this.files = files;
        setListener(listener);

        setState(CommandState.FILLED);
    }

    @Override
    public BaseCommand createCommand() {

        return new ExtractTask(getListener(), name, source, destination, files);
    } 


}
