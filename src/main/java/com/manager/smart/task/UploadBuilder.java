/*
 * Holds the arguments for uploading one local file: the source volume, the local File, the
 * destination volume and the destination item. setup marks the command FILLED, and createCommand
 * passes the values unchanged to a new UploadTask.
 */
package com.manager.smart.task;

import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;

import java.io.File;

public class UploadBuilder extends Command {
	private FileSystem volume;
	private File source;
	private FileSystem destination;
	private FileItem item;
	
	public static UploadBuilder newInstance() {
		return new UploadBuilder();
	}
	
	public void setup(FileSystem volume, File file, FileSystem dest, FileItem destPos, CommandListener listener) {
		this.volume = volume;
		this.source = file;
		this.destination = dest;
		this.item = destPos;
		
		this.setListener(listener);
		setState(CommandState.FILLED);
	}
	
	@Override
	public BaseCommand createCommand() {
		return new UploadTask(getListener(), volume, source, destination, item);
	}

}
