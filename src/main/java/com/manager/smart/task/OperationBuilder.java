/*
 * Collects a storage, a listener and the given items, then builds a DownloadTask from them in
 * createCommand. setup must run first. It keeps only the non-null items, sends a report with the
 * storage label and the input size for each null, and marks the command FILLED.
 */
package com.manager.smart.task;

import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class OperationBuilder extends Command {
    private FileSystem storage;
    private List<FileItem> files;

    public static OperationBuilder create() {
        return new OperationBuilder();
    }

    public void setup(FileSystem storage, List<FileItem> fileInfos, CommandListener listener) {
        this.storage = storage;
        setListener(listener);
        files = new ArrayList<FileItem>();
        for(FileItem file : fileInfos){
            if(file != null){
                files.add(file);
            }else{
                Reporter.newReport().build()
                        .message("FileInfo == null").withStackTrace().extra("Location:" + storage.getLocation().getLabel() + ",size:" + fileInfos.size()).send();
            }

        }

        setState(CommandState.FILLED);
    }

    @Override
    public BaseCommand createCommand() {
        // Receives the filtered list, so no null items reach the DownloadTask.
        DownloadTask op = new DownloadTask(getListener(), storage, files);
        return op;
    }

}
