/*
 * Builds restore commands from recycle-bin paths. The static start method runs RestoreInfoLoader
 * at HIGH priority to read an index entry for each path in the background. On the main thread, it
 * then sets up a FILLED RestoreBuilder and passes it to the callback through onActionDone(builder,
 * true). Later, createCommand turns the collected entries into a RestoreTask on the given volume.
 */
package com.manager.smart.task;

import com.manager.smart.StorageLocation2;
import com.manager.smart.util.PriorityAsyncTask;
import com.manager.smart.error.StorageException;
import com.manager.smart.fragment.FileActionCallback;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.RecycleBin;
import com.manager.smart.smb.ViewerCache;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class RestoreBuilder extends Command {
	
	public static RestoreBuilder newInstance() {
		return new RestoreBuilder();
	}
	
	private FileSystem volume;
	private List<FileItem> entries;
	
	public void setup(FileSystem volume, List<FileItem> entries, CommandListener listener) {
		this.setListener(listener);
		this.volume = volume;
		this.entries = entries;
		setState(CommandState.FILLED);
	}

	@Override
	public BaseCommand createCommand() {
		return new RestoreTask(getListener(), volume, entries);
	}

	public static void start(FileActionCallback callback, FileSystem volume, List<String> paths, CommandListener listener) {
		RestoreInfoLoader builder = new RestoreInfoLoader(callback, volume, paths, listener);
		builder.executeParallel();
	}
	
	static class RestoreInfoLoader extends PriorityAsyncTask<Void, Void, List<FileItem>> {

		FileActionCallback callback;
		FileSystem volume;
		CommandListener action;
		List<String> paths;
		
		RestoreInfoLoader(FileActionCallback callback, FileSystem volume, List<String> paths,  CommandListener action) {
			super(Priority.HIGH);
			this.callback = callback;
			this.volume = volume;
			this.action = action;
			this.paths =  paths;
		}
		
		@Override
		protected List<FileItem> doInBackground(Void... params) {
			// Entries are read from the recycle-bin viewer's file source for location RECYCLE_BIN
			// with index 0, not from the volume argument. The volume is only carried into the
			// builder.
			RecycleBin vol = (RecycleBin) ViewerCache.getViewerForLocation(StorageLocation2.RECYCLE_BIN, 0).getFileSource();
			List<FileItem> items = new ArrayList<FileItem>();
			for (String path: paths) {
				try {
					// A path whose entry cannot be read is reported and left out. For example,
					// three paths with one unreadable entry give two items.
					items.add(vol.readIndexEntry(path));
				} catch (StorageException e) {
					Reporter.newReport().asError().message("RESTORE TASK BUILD INFO").exception(e).send();
				}
			}
			
			return items;
		}
		
		@Override
		protected void onPostExecute(List<FileItem> items) {
			// When no entry could be read, including when no paths were given, the callback is
			// never called.
			if(items.size() >0) {
				RestoreBuilder builder = RestoreBuilder.newInstance();
				builder.setup(volume, items, action);
				callback.onActionDone(builder, true);
			}
		}
	}

}
