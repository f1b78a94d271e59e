/*
 * Lists running commands with their progress, one recycled row per command. getView reuses the
 * holder stored in a view's tag, and bind copies the command's TransferStats into the row's texts
 * and progress bar on every call. The holder keeps the command it last bound, so its cancel button
 * acts on the command currently shown.
 */
package com.manager.smart.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.task.BaseCommand;
import com.manager.smart.task.TransferStats;
import com.smart.file.manager.commander.R;

import java.util.List;

public class ProgressListAdapter extends ArrayAdapter<BaseCommand> {

	private Context context;

	public ProgressListAdapter(Context context, List<BaseCommand> objects) {
		super(context, 0, objects);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProgressViewHolder holder;
		BaseCommand item = getItem(position);
		if (convertView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.file_progress_item, parent, false);
			holder = new ProgressViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ProgressViewHolder) convertView.getTag();
		}
		holder.bind(item, position);
		return convertView;
	}
	
	public class ProgressViewHolder {
		private BaseCommand item;
		private TextView progressTypeView;
		private ImageButton cancelButton;
		private TextView fileNameView;
		private TextView sizeView;
		private TextView percentView;
		private TextView countView;
		private ProgressBar totalProgressBar;
		
		public ProgressViewHolder(View itemView) {
			bindViews(itemView);
		}

		private void bindViews(View convertView) {
			this.progressTypeView = (TextView) convertView.findViewById(R.id.file_progress_item_tv_progress_type);
			this.fileNameView = (TextView) convertView.findViewById(R.id.file_progress_item_tv_file_name);
			this.sizeView = (TextView) convertView.findViewById(R.id.file_progress_item_tv_progress_size);
			this.percentView = (TextView) convertView.findViewById(R.id.file_progress_item_tv_progress_percent);
			this.countView = (TextView) convertView.findViewById(R.id.file_progress_item_tv_progress_count);
			this.cancelButton = (ImageButton) convertView.findViewById(R.id.file_progress_item_ib_cancel);
			// Debounced so rapid taps give one cancel; item is read at click time, not captured
			// when the listener is set.
			cancelButton.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onDebouncedClick(View v) {
					item.cancel();
				}
			});
			this.totalProgressBar = (ProgressBar) convertView.findViewById(R.id.file_progress_item_pb_total_progress);
		}

		public void bind(BaseCommand item, int position){
			if (item != null){
				TransferStats status = item.getProgress();
				// Type text and bar maximum are refreshed only when a different command object is
				// bound; the other fields are refreshed on every call.
				if (this.item == null || this.item != item){
					this.item = item;
					progressTypeView.setText(item.getProgressText());
					totalProgressBar.setMax(status.getProgressTotal());
				}
				fileNameView.setText(status.getDisplayTargetName());
				sizeView.setText(status.getSizeText(getContext()));
				percentView.setText(status.getPercentText());
				// The count text is wrapped in the simple_progress_size format.
				countView.setText(context.getString(R.string.simple_progress_size, status.getCountText()));
				totalProgressBar.setProgress(status.getProgressValue());
			}
		}
	}
}
