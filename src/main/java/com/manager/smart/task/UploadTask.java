/*
 * Copies one local file to a destination item as a background command. The constructor acquires
 * both volumes and registers both roots as affected, and releaseSources releases them in the same
 * order. start takes the progress totals from the file's length and runs UploadWorker. The worker
 * looks up the local path through the source volume and calls copyFile with a ProgressListener.
 * onPostExecute records one success or failure and calls complete. onComplete reports SUCCESS only
 * when that single item succeeded.
 */
package com.manager.smart.task;

import com.manager.smart.Analytics;
import com.manager.smart.util.PriorityAsyncTask;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.smart.file.manager.commander.R;

import java.io.File;

public class UploadTask extends BaseCommand {
	private FileSystem sourceVolume;
	private File localFile;
	private FileSystem destinationVolume;
	private FileItem item;
	private UploadWorker worker;

	public UploadTask(Command.CommandListener listener, FileSystem sourceVolume, File file, FileSystem dest, FileItem destPos) {
		super(listener);
		this.sourceVolume = sourceVolume;
		this.localFile = file;
		this.destinationVolume = dest;
		this.item = destPos;

		// Both volumes stay acquired until releaseSources releases them in the same pair.
		this.sourceVolume.acquire();
		this.destinationVolume.acquire();
		addAffectedItem(this.sourceVolume.getRoot());
		addAffectedItem(this.destinationVolume.getRoot());
	}

	@Override
	public void start() {
		attachService();
		// java.io.File.length returns 0 for a missing file, so the totals would then be 0.
		getProgress().setTotalBytes(localFile.length());
		getProgress().setTotalCount(1);
		getProgress().setCurrentFileSize(localFile.length());
		detachService();
		worker = new UploadWorker();
		worker.executeParallel();
	}

	@Override
	public String getSourceName() {
		// The same absolute path the worker uses to look up the source item.
		return localFile == null ? "" : localFile.getAbsolutePath();
	}

	@Override
	public String getTargetName() {
		return item == null ? "" : item.getPath();
	}

	@Override
	public String getDisplayTargetName() {
		return getDisplayTargetText();
	}

	@Override
	public int getCommandType() {
		return 5;
	}

	@Override
	public String getProgressText() {
		return getContext().getString(R.string.dialog_title_upload_file);
	}

	@Override
	public String getResultMessage() {
		String result = null;
		switch (getResult()) {
		case SUCCESS:
			result = getContext().getResources().getString(R.string.msg_upload_complete);
			break;
		case FAILURE:
			result = getContext().getResources().getString(R.string.msg_upload_failed);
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
		// The analytics location label comes from the destination volume, not the source.
		Analytics.newEvent()
				.put("command", "file_update")
				.put("result", result)
				.put("loc", destinationVolume.getLocation().getLabel())
				.send();
	}

	@Override
	protected void onCancel() {
		boolean alreadyFinished = true;
		// If the worker is still running, its onCancelled calls finish. Otherwise the command
		// finishes here.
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
		sourceVolume.release();
		destinationVolume.release();
	}

	@Override
	protected void onComplete() {
		if (getProgress().getTotalCount() == getProgress().getSuccessCount()) {
			setResult(Command.CommandResult.SUCCESS);
		} else {
			setResult(Command.CommandResult.FAILURE);
		}
		notifyCompleted();
		finish();
	}

	private class UploadWorker extends PriorityAsyncTask<Void, Void, Boolean> {

		public UploadWorker() {
			super(Priority.NORMAL);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				FileItem src = sourceVolume.getFile(localFile.getAbsolutePath());
				// The boolean returned by copyFile is the outcome. StorageException and
				// CancelledException both map to false.
				result = sourceVolume.copyFile(src, destinationVolume, item, this, new ProgressListener());
			} catch (StorageException e) {
				result = false;
			} catch (CancelledException e) {
				result = false;
			}
			return result;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				getProgress().addResult(TransferStats.ItemResult.SUCCESS, 1);
				// Progress is notified only on success. Either way, complete moves the command on
				// to onComplete.
				notifyProgress(true);
			} else {
				getProgress().addResult(TransferStats.ItemResult.FAILURE, 1);
			}
			complete();
		}

		@Override
		protected void onCancelled() {
			finish();
		}
	}
}
