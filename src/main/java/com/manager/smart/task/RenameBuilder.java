/*
 * Collects the volume, item and listener for a rename and marks the command FILLED. createCommand
 * builds a RenameTask with whatever new name was set by that time, so setNewName can be called
 * before or after setup.
 */
package com.manager.smart.task;

import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;

public class RenameBuilder extends Command {
	private FileSystem volume;
	private FileItem item;
	private String newName;
	
	
	public static RenameBuilder newInstance() {
		return new RenameBuilder();
	}
	
	public void setup(FileSystem volume, FileItem item, CommandListener listener) {
		this.volume = volume;
		this.item = item;
		this.setListener(listener);
		setState(CommandState.FILLED);
	}
	
	@Override
	public BaseCommand createCommand() {
		return new RenameTask(getListener(), volume, getNewName(), item);
	}
	
	public void setNewName(String newName) {
		this.newName = newName;
	}

	public String getNewName(){
		return newName;
	}

}
