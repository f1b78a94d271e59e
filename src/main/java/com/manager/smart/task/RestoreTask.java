/*
 * Restores recycle-bin entries to their original paths one at a time on a background worker. The
 * constructor sorts the entries, sums their sizes and acquires the volume. start sets count-mode
 * progress and fills the pending queue. The worker drains the queue until it is empty, the worker
 * is cancelled, or a restore meets an existing target. In that last case, onPostExecute shows a
 * FileConflictDialog. The user's choice starts a new worker that first settles currentItem with
 * that choice and then continues with the queue. currentItem is shared by the workers, the dialog
 * and getTargetName.
 */
package com.manager.smart.task;

import android.os.Bundle;

import com.manager.smart.Analytics;
import com.manager.smart.util.PriorityAsyncTask;
import com.manager.smart.dialog.FileConflictDialog;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.FlagException;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.RecycleBin;
import com.manager.smart.smb.RecycleBinFileInfo;
import com.manager.smart.smb.SortOrder;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RestoreTask extends BaseCommand {

	private RestoreWorker worker;
	private List<RecycleBinFileInfo> items;
	/**
	 * A conflicting item has already been taken off this queue, so after a conflict it is kept
	 * only in currentItem.
	 */
	private ConcurrentLinkedQueue<RecycleBinFileInfo> pending = new ConcurrentLinkedQueue<RecycleBinFileInfo>();

	private FileSystem volume;
	private long totalSize;
	/**
	 * The item most recently passed to restoreItem. It names the dialog target and drives the
	 * resumed restore.
	 */
	private RecycleBinFileInfo currentItem;
	FileConflictDialog progressDialog;
	
	public RestoreTask(Command.CommandListener listener, FileSystem volume, List<FileItem> entries) {
		super(listener);
		this.volume = volume;
		// Holds the volume until releaseSources; each acquire here is paired with that release.
		this.volume.acquire();
		items = new ArrayList<RecycleBinFileInfo>(); 
		for(FileItem item : FileUtils.sortFiles(entries, SortOrder.fromName("DateUpNoSeparate"))) {
			// Each entry must be a RecycleBinFileInfo, or this cast throws. Items follow the
			// "DateUpNoSeparate" sort order.
			items.add((RecycleBinFileInfo) item);
			totalSize += item.getSize();
		}
		addAffectedItem(this.volume.getRoot());
	}
	
	@Override
	public void start() {
		attachService();
		getProgress().setCountMode(true);
		getProgress().setTotalBytes(totalSize);
		getProgress().setTotalCount(items.size());
		detachService();
		
		pending.addAll(items);
		worker = new RestoreWorker(false, 0);
		worker.executeParallel();
	}

	@Override
	protected void onComplete() {
		// Skipped items count toward success. For example, with 5 items, 3 restored and 2 skipped
		// gives SUCCESS, but a single failure gives FAILURE.
		if(getProgress().getSuccessCount() + getProgress().getSkippedCount() == items.size()) {
			setResult(Command.CommandResult.SUCCESS);
		} else {
			setResult(Command.CommandResult.FAILURE);
		}
		notifyCompleted();
		finish();
	}

	@Override
	protected void onCancel() {
		boolean alreadyFinished = true;
		if (isRunning(worker)) {
			worker.cancel();
			alreadyFinished = false;
		}
		// The dialog is closed only if it is attached. If it is not resumed, the dismissal is
		// deferred until it resumes.
		if (progressDialog != null && progressDialog.isAdded()) {
			if (progressDialog.isResumed()) {
				progressDialog.dismiss();
			} else {
				progressDialog.setDismissOnResume(true);
			}
		}
		setResult(Command.CommandResult.CANCELLED);
		notifyStopped();
		
		if (alreadyFinished) {
			finish();
		}
	}

	private void showConflictDialog(boolean isDirectory, int errCode) {
		progressDialog = new FileConflictDialog();
		Bundle args = new Bundle();
		args.putString("progressTypeString", getProgressText());
		args.putString("fileName", getDisplayTargetName());
		args.putBoolean("isDirectory", isDirectory);
		args.putInt("errCode", errCode);
		args.putBoolean("applyToAll", false);
		args.putBoolean("directoryRename", true);
		
		progressDialog.setArguments(args);
		progressDialog.setListener(new FileConflictDialog.ConflictChoiceListener() {
			
			@Override
			public void onChoice(int errCode, boolean applyToAll) {
				// The chosen code becomes the resolution of a new worker with overwrite set. That
				// worker handles currentItem before the rest of the queue.
				worker = new RestoreWorker(true, errCode);
				worker.executeParallel();
				
			}
		});
		getService().showDialog(this, progressDialog);
	}

	@Override
	public void releaseSources() {
		volume.release();
	}
	
	private class RestoreWorker extends PriorityAsyncTask<Void, Void, Integer> {

		boolean overwrite;
		int resolution;

		public RestoreWorker(boolean overwrite, int resolution) {
			super(Priority.NORMAL);
			this.overwrite = overwrite;
			this.resolution = resolution;
		}

		int resolveConflict(RecycleBinFileInfo tobe, int choice) {
			int errCode = 0;
			switch (choice) {
			// Choice 2 records the item as skipped without touching storage. Choices 3 and 4 are
			// passed unchanged to RecycleBin.restoreFile as the policy.
			case 2:
				getProgress().addResult(TransferStats.ItemResult.SKIPPED, 1);
				return errCode;
			case 3:
				errCode = restoreItem(tobe, 3);
				return errCode;
			case 4:
				errCode = restoreItem(tobe, 4);
				return errCode;
			}
			return errCode;
		}

		/**
		 * The normal pass uses policy 0. The function returns a conflict code from the
		 * FlagException path, and 0 in every other case.
		 */
		int restoreItem(RecycleBinFileInfo item, int policy) {
			currentItem = item;
			try {
				RecycleBin.restoreFile(volume, item, policy, this);
				// Bytes and the success count are added only after restoreFile returns. A conflict
				// records nothing and skips notifyProgress, so the item stays open until a choice
				// is made.
				getProgress().addDoneBytes(item.getSize());
				getProgress().addResult(TransferStats.ItemResult.SUCCESS, 1);
			} catch (FlagException e) {
				// 2 when the existing target is a directory, 1 otherwise
				int errorCode = e.getFlag() ? 2 : 1;
				return errorCode;
			} catch (StorageException | CancelledException e) {
				// A storage error or cancellation marks only this item as failed, and the loop
				// goes on to the next item.
				getProgress().addResult(TransferStats.ItemResult.FAILURE, 1);
				getProgress().addFailedItem(item.getName());
			}
			notifyProgress(true);
			return 0;
		};

		@Override
		protected Integer doInBackground(Void... params) {
			int errorCode = 0;

			if (overwrite) {
				errorCode = resolveConflict(currentItem, resolution);
				// A conflict on the resolved item is only reported. The queue is still drained
				// afterwards.
				if (errorCode != 0) {
					Reporter.newReport().message("PROCCED OVERWRITE RECYCLE BIN ERROR").extra(errorCode).send();
				}
			}
			while (!pending.isEmpty()) {
				// Cancellation is checked between items, not during a restore.
				if (isCancelled()) {
					return 0;
				}
				errorCode = restoreItem(pending.remove(), 0);
				if (errorCode != 0) {
					return errorCode;
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer errorCode) {
			if (errorCode == 0) {
				complete();
			} else {
				// A nonzero code comes only from a conflict in restoreItem, so currentItem is the
				// conflicting entry.
				showConflictDialog(currentItem.isDirectory(), errorCode);
			}
		}

		@Override
		protected void onCancelled(Integer result) {
			finish();
		}
	}
	
	@Override
	public String getSourceName() {
		return "";
	}

	@Override
	public String getTargetName() {
		return currentItem == null ? "" :currentItem.getOriginalPath();
	}

	@Override
	public String getDisplayTargetName() {
		return getDisplayTargetText();
	}

	@Override
	public int getCommandType() {
		return 10;
	}

	@Override
	public String getProgressText() {
		return getContext().getString(R.string.progress_restoring_from_recycle_bin);
	}

	@Override
	protected String getResultMessage() {
		String result = null;
		switch (getResult()) {
		case SUCCESS:
			int count = getProgress().getSuccessCount();
			if (count == 1) {
				// The name comes from the original path of the first sorted entry.
				String name = PathUtils.getFileName(items.get(0).getOriginalPath());
				result = getContext().getResources().getString(R.string.msg_restored_single_item, name);
			} else {
				// The count both selects the plural form and fills the number in the text.
				result = getContext().getResources().getQuantityString(R.plurals.msg_restored_items_plurals, count, count);
			}
			break;
		case FAILURE:
			result = getContext().getString(R.string.msg_restore_failed);
			break;
		case CANCELLED:
			result = getContext().getString(R.string.cancelled);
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
	
		Analytics.newEvent()
		
		.put("command", "file_restore")
		.put("result", result)
		
		.put("loc", volume.getLocation().getLabel())
		.putSummary(getProgress().getStats())
		
		.send();
	}
}
