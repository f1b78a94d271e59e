/*
 * Renames one item on a volume as a background command. The constructor acquires the volume, and
 * releaseSources releases it. start records one item of the item's size in the progress and runs
 * RenameWorker. The worker moves the item to its parent path joined with the new name. When the
 * old and new names differ only in letter case, it goes through a temporary file first.
 * onPostExecute records one success or failure and calls complete, and onComplete turns those
 * counts into the result. The worker sets nameConflict, and getResultMessage reads it to pick its
 * text.
 */
package com.manager.smart.task;

import com.manager.smart.Analytics;
import com.manager.smart.util.PriorityAsyncTask;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.PathUtils;
import com.smart.file.manager.commander.R;

public class RenameTask extends BaseCommand {
	private FileSystem volume;
	private String newName;
	private FileItem item;
	private RenameWorker worker;
	/**
	 * True only when the target path already exists. getResultMessage then shows the "file exists"
	 * text instead of the generic rename failure.
	 */
	private boolean nameConflict;

	public RenameTask(Command.CommandListener listener, FileSystem volume, String newName, FileItem item) {
		super(listener);
		this.volume = volume;
		this.newName = newName;
		this.item = item;

		// Held until releaseSources is called.
		this.volume.acquire();
		addAffectedItem(this.volume.getRoot());
	}

	@Override
	public String getSourceName() {
		if (item == null) {
			return "";
		}
		return item.getPath();
	}

	@Override
	public String getTargetName() {
		// The same joined path that the worker moves the item to. Returns an empty string when
		// there is no item, rather than throwing.
		return item == null ? "" : PathUtils.joinPath(item.getParentPath(), newName);
	}

	@Override
	public String getDisplayTargetName() {
		return getDisplaySource();
	}

	@Override
	public void start() {
		attachService();
		// Progress totals are set between attachService and detachService, before the worker
		// starts reporting.
		getProgress().setTotalBytes(item.getSize());
		getProgress().setTotalCount(1);
		getProgress().setCurrentFileSize(item.getSize());
		detachService();

		worker = new RenameWorker();
		worker.executeParallel();
	}

	@Override
	public int getCommandType() {
		return 8;
	}

	@Override
	public String getProgressText() {
		return getContext().getString(R.string.dialog_title_rename_file);
	}

	@Override
	public String getResultMessage() {
		String result = null;
		switch (getResult()) {
		case SUCCESS:
			result = getContext().getResources().getString(R.string.msg_rename_file_success);
			break;
		case FAILURE:
			result = nameConflict ? getContext().getResources().getString(R.string.msg_file_exists) : getContext().getResources().getString(R.string.msg_rename_file_failure);
			break;
		case CANCELLED:
			result = getContext().getResources().getString(R.string.cancelled);
			break;
		}
		return result;
	}

	@Override
	protected String getErrorMessage() {
		return "";
	}

	@Override
	public void recordResult() {
		String result = Analytics.OperationStatus.toLabel(getResult());
		Analytics.newEvent().put("command", "file_rename")
				.put("result", result)
				.put("loc", volume.getLocation().getLabel()).send();

	}

	@Override
	protected void onCancel() {
		// If the worker is still running, it is cancelled and its onCancelled calls finish.
		// Otherwise finish is called here, so either path ends the command.
		boolean alreadyFinished = true;
		if (isRunning(worker)) {
			worker.cancel();
			alreadyFinished = false;
		}
		setResult(Command.CommandResult.CANCELLED);
		notifyStopped();
		if (alreadyFinished) {
			finish();
		}
	}

	@Override
	public void releaseSources() {
		volume.release();
	}

	@Override
	protected void onComplete() {
		// The total count is always 1, so SUCCESS needs exactly the one success that onPostExecute
		// records for a true result.
		if (getProgress().getTotalCount() == getProgress().getSuccessCount()) {
			setResult(Command.CommandResult.SUCCESS);
		} else {
			setResult(Command.CommandResult.FAILURE);
		}
		notifyCompleted();
		finish();
	}

	private class RenameWorker extends PriorityAsyncTask<Void, Void, Boolean> {

		public RenameWorker() {
			super(Priority.NORMAL);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Reset on each run, so a conflict from an earlier attempt cannot change the message.
			nameConflict = false;
			String newPath = PathUtils.joinPath(item.getParentPath(), newName);
			FileItem workingSrc;
			// a case-only rename goes through a temporary file first
			if (PathUtils.isSameNameIgnoreCase(item.getName(), newName)) {
				try {
					FileItem tmp = FileUtils.createUniqueTempFile(volume, item);
					// No temporary item could be made, and nothing has moved yet.
					if (tmp == null) {
						return false;
					} else {
						volume.move(item, tmp, this, null);
						// Looked up again after the move, so the final move starts from the item
						// at its temporary path.
						workingSrc = volume.getFile(tmp.getPath());
						if (workingSrc == null) {
							return false;
						}
					}
				} catch (StorageException e) {
					return false;
				} catch (CancelledException e) {
					return false;
				}
			} else {
				workingSrc = item;
			}
			// Tells the finally block whether the final move took place. That block also runs
			// after the early returns at the null and conflict checks.
			boolean renamed = false;
			try {
				FileItem dest = volume.getFile(newPath);
				// A target that cannot be resolved counts as a plain failure, not a name conflict.
				if (dest == null) {
					return false;
				} else if (dest.exists()) {
					nameConflict = true;
					return false;
				}
				volume.move(workingSrc, dest, this, null);
				renamed = true;
				return true;
			} catch (StorageException e) {
				e.printStackTrace();
			} catch (CancelledException e) {
				e.printStackTrace();
			} finally {
				// A rollback is needed only when the temporary detour was taken. When workingSrc
				// is item, nothing has moved yet.
				if (!renamed && workingSrc != item) {
					restoreName(workingSrc);
				}
			}
			return false;

		}

		private void restoreName(FileItem tmp) {
			try {
				FileItem original = volume.getFile(item.getPath());
				if (original != null) {
					// Moves the temporary file back to the original path. It passes null where the
					// forward moves pass the worker.
					volume.move(tmp, original, null, null);
				}
			} catch (StorageException e) {
				e.printStackTrace();
			} catch (CancelledException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				getProgress().addResult(TransferStats.ItemResult.SUCCESS, 1);
			} else {
				getProgress().addResult(TransferStats.ItemResult.FAILURE, 1);
			}
			complete();
		}

		@Override
		protected void onCancelled(Boolean result) {
			// A cancelled worker ends the command here, because onCancel skips finish while the
			// worker is running.
			finish();
		}
	}
}
