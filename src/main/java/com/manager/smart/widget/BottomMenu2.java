/*
 * Bottom action bar with cancel, paste, save and select buttons, built by createButtons and then
 * switched between a paste/save state and a select state. createButtons must run before either
 * show method, since both dereference the button fields.
 */
package com.manager.smart.widget;

import android.view.View;

import com.smart.file.manager.commander.R;

public class BottomMenu2 extends BottomMenu {

	private View cancelButton;
	private View pasteButton;
	private View saveButton;
	private View selectButton;
	
	public BottomMenu2(android.support.v7.app.AppCompatActivity context, View anchorView) {
		super(context, anchorView);
	}
	
	public void createButtons() {
		cancelButton = addItem(R.id.bottom_menu_cancel, android.R.string.cancel, R.drawable.ic_close, null);
		pasteButton = addItem(R.id.bottom_menu_paste, R.string.menu_paste, R.drawable.ic_content_paste, null);
		saveButton = addItem(R.id.bottom_menu_save, R.string.menu_save, R.drawable.ic_save, null);
		selectButton = addItem(R.id.bottom_menu_select, R.string.menu_select, R.drawable.ic_done, null);
	}
	
	/**
	 * Shows exactly one of save (saveMode true) or paste (false) and hides select; hint dims the
	 * shown button. The cancel button is left untouched.
	 */
	public void showPasteItems(boolean saveMode, boolean hint) {
		pasteButton.setVisibility(View.GONE);
		saveButton.setVisibility(View.GONE);
		selectButton.setVisibility(View.GONE);
		if (saveMode) {
			saveButton.setVisibility(View.VISIBLE);
			if (hint) {
				setDimmed(saveButton, true);
			} else {
				setDimmed(saveButton, false);
			}
		} else {
			pasteButton.setVisibility(View.VISIBLE);
			if (hint) {
				setDimmed(pasteButton, true);
			} else {
				setDimmed(pasteButton, false);
			}
		}
	}
	
	/**
	 * Hides paste and save and shows select, dimmed when requested; cancel keeps whatever state it
	 * had.
	 */
	public void showSelectItems(boolean dimmed) {
		pasteButton.setVisibility(View.GONE);
		saveButton.setVisibility(View.GONE);
		selectButton.setVisibility(View.VISIBLE);
		if (dimmed) {
			setDimmed(selectButton, true);
		} else {
			setDimmed(selectButton, false);
		}
	}

}
