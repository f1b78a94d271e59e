/*
 * Collects the progress counters of one command (planned totals, per-result counts and byte
 * amounts) and turns them into text and progress-bar values. Commands add to the totals while
 * planning and call addResult as items finish; each call moves doneCount together with one of the
 * success, failure or skipped counters. The name getters forward to the owning BaseCommand.
 * getProgressTotal decides whether byte values are scaled to KiB and stores that in kbMode, which
 * getProgressValue reads, so the total should be fetched before the value.
 */
package com.manager.smart.task;

import android.content.Context;

import com.manager.smart.smb.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Progress counters for one command. totalCount holds the number of items planned, while doneCount
 * is the number of results recorded so far. The count text and percent read recorded over planned.
 */
public class TransferStats {
	public enum ItemResult {
		SUCCESS, FAILURE, SKIPPED
	}

	private BaseCommand owner;

	private int totalCount;

	private int successCount;

	private int failureCount;

	private int skippedCount;

	private ArrayList<String> failedItems;

	private ArrayList<String> succeededItems;

	private ArrayList<String> skippedNames;

	private long totalBytes;

	private long doneBytes;
	/**
	 * Sum of all amounts passed to addResult, so it equals successCount + failureCount +
	 * skippedCount.
	 */
	private int doneCount;

	private long currentFileSize;

	private boolean sizeUnknown;

	/**
	 * Set by getProgressTotal when totalBytes exceeds Integer.MAX_VALUE; it makes getProgressValue
	 * report KiB.
	 */
	private boolean kbMode;

	/**
	 * When true, progress value, total and percent use item counts instead of bytes.
	 */
	private boolean countMode;

	public TransferStats(BaseCommand owner) {
		this.owner = owner;
		this.totalCount = 0;
		this.successCount = 0;
		this.failureCount = 0;
		this.skippedCount = 0;
		this.doneCount = 0;
		this.totalBytes = 0;
		this.doneBytes = 0;
		this.currentFileSize = 0;
		this.countMode = false;
		this.failedItems = new ArrayList<String>();
		this.succeededItems = new ArrayList<String>();
		this.skippedNames = new ArrayList<String>();
	}

	public void setCountMode(boolean countMode) {
		this.countMode = countMode;
	}

	public String getDisplayTargetName() {
		return owner.getDisplayTargetName();
	}

	public String getSourceName() {
		return owner.getSourceName();
	}

	public String getDisplaySource() {
		return owner.getDisplaySource();
	}

	public String getTargetName() {
		return owner.getTargetName();
	}

	public String getDisplayTargetText() {
		return owner.getDisplayTargetText();
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void addTotalBytes(long byteCount) {
		this.totalBytes += byteCount;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int count) {
		totalCount = count;
	}

	public void addTotalCount(int count) {
		totalCount += count;
	}

	public long getDoneBytes() {
		return doneBytes;
	}

	public void addDoneBytes(long byteCount) {
		this.doneBytes += byteCount;
	}

	/**
	 * amount may exceed 1, as when a command skips several entries in one call; doneCount grows by
	 * the same amount.
	 */
	public void addResult(ItemResult result, int amount) {
		doneCount += amount;
		switch (result) {
		case SUCCESS:
			successCount += amount;
			break;
		case FAILURE:
			failureCount += amount;
			break;
		case SKIPPED:
			skippedCount += amount;
			break;
		}
	}

	public int getDoneCount() {
		return doneCount;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public int getSkippedCount() {
		return skippedCount;
	}

	public void setCurrentFileSize(long currentFileSize) {
		this.currentFileSize = currentFileSize;
	}

	public void addFailedItem(String name) {
		failedItems.add(name);
	}

	public ArrayList<String> getFailedItems() {
		return failedItems;
	}

	public ArrayList<String> getSucceededItems() {
		return succeededItems;
	}

	public void addSkippedName(String name) {
		skippedNames.add(name);
	}

	public ArrayList<String> getSkippedNames() {
		return skippedNames;
	}

	/**
	 * Marks the byte total as unreliable, for example when a source gave no length.
	 */
	public void setSizeUnknown(boolean sizeUnknown) {
		this.sizeUnknown = sizeUnknown;
	}

	public String getSizeText(Context context) {
		// A total of -1 is treated like an unknown size, so only the formatted done bytes are
		// shown instead of "done / total".
		if (sizeUnknown || totalBytes == -1) {
			return String.format("%s",
					FileUtils.formatSize(context, getDoneBytes()));
		}
		return String.format("%s / %s",
				FileUtils.formatSize(context, getDoneBytes()),
				FileUtils.formatSize(context, getTotalBytes()));
	}

	public String getCountText() {

		// Recorded results over planned items, for example "3 / 10".
		return getDoneCount() + " / " + getTotalCount();
	}

	public int getProgressValue() {
		if (countMode) {
			return getDoneCount();
		}
		if (kbMode) {
			// Integer division truncates to whole KiB, so 1536 bytes show as 1.
			return (int) (doneBytes / 1024);
		}
		return (int) doneBytes;
	}

	public String getPercentText() {
		if (countMode) {
			// Two decimals via String.format in the default locale; 3 of 4 items give "75.00%",
			// and a zero total gives "0%" instead of dividing by zero.
			return totalCount > 0 ? String.format("%.2f%%",
					(getDoneCount() / (float) getTotalCount()) * 100.0f) : "0%";
		}
		return totalBytes > 0 ? String.format(
				"%.2f%%",
				(((doneBytes) / (float) getTotalBytes())) * 100.0f) : "0%";
	}

	public int getProgressTotal() {
		if (countMode) {
			return getTotalCount();
		}
		
		// A 3 GiB total (3221225472 bytes) exceeds Integer.MAX_VALUE, so it is returned as 3145728
		// KiB and getProgressValue switches to KiB too; smaller totals are returned in bytes.
		if (totalBytes > Integer.MAX_VALUE) {
			kbMode = true;
			return (int) (totalBytes / 1024);
		} else {
			kbMode = false;
			return (int) totalBytes;
		}
	}

	/**
	 * The counters as analytics parameters.
	 */
	public Map<String, Object> getStats() {
		// Counter values are boxed at call time, and the name lists are not included.
		Map<String, Object> stats = new HashMap<String, Object>();
		stats.put("total_count", totalCount);
		stats.put("done_count", doneCount);
		stats.put("success_count", successCount);
		stats.put("failure_count", failureCount);
		stats.put("skipped_count", skippedCount);
		stats.put("total_bytes", totalBytes);
		stats.put("done_bytes", doneBytes);
		return stats;
	}
}
