/*
 * Shows a settings panel for a file fragment as a fully expanded bottom sheet, in one of two kinds
 * chosen by the factory used. The factories store the kind, the viewer location and its key in the
 * arguments, and initArguments reads the kind back. On first show, a matching child fragment is
 * built from those arguments and placed in the sheet's content view. notifyParentClosed then
 * reports back to the fragment registered as target.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.manager.smart.StorageLocation2;
import com.manager.smart.fragment.BaseFileFragment;
import com.manager.smart.fragment.LocationSettingsFragment;
import com.manager.smart.fragment.SelectionSettingsFragment;
import com.smart.file.manager.commander.R;

public class BottomSheetOptionsDialog extends BaseDialogFragment {
    /**
     * 1 means selection settings and 2 means location settings; the value comes from the
     * DIALOG_TYPE argument.
     */
    int dialogType;
    BottomSheetBehavior behavior;

    /**
     * Builds the selection-settings kind (type 1) for the given fragment.
     */
    public static BottomSheetOptionsDialog newInstance(BaseFileFragment fragment) {
        BottomSheetOptionsDialog dialog = new BottomSheetOptionsDialog();
        Bundle args = new Bundle();
        args.putInt("DIALOG_TYPE", 1);
        args.putSerializable("location", fragment.getViewerType());
        args.putInt("locationKey", fragment.getSelectionKey());
        // Registers the calling fragment as target so notifyParentClosed can reach it later
        // through getTargetFragment().
        dialog.setTargetFragment(fragment, 0);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Builds the location-settings kind (type 2); showAnalyze is forwarded to the child as
     * show_analysis.
     */
    public static BottomSheetOptionsDialog newInstance(BaseFileFragment fragment, boolean showAnalyze) {
        BottomSheetOptionsDialog dialog = new BottomSheetOptionsDialog();
        Bundle args = new Bundle();
        args.putInt("DIALOG_TYPE", 2);
        args.putSerializable("location", fragment.getViewerType());
        args.putInt("locationKey", fragment.getSelectionKey());
        args.putBoolean("show_analysis", showAnalyze);
        dialog.setTargetFragment(fragment, 0);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void initArguments() {
        super.initArguments();
        // Bundle.getInt returns 0 when DIALOG_TYPE is absent, and 0 matches neither branch in
        // onFirstShow or notifyParentClosed.
        dialogType = getArguments().getInt("DIALOG_TYPE");
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_popup_settings, container, false);
    }

    @Override
    public Dialog createDialog() {
        return new BottomSheetDialog(getActivity());
    }

    @Override
    public void onFirstShow() {
        // The child receives a fresh Bundle that copies only the keys its kind needs, not this
        // dialog's whole argument set.
        Fragment fragment = null;
        if (dialogType == 1) {
            fragment = new SelectionSettingsFragment();
            Bundle args = new Bundle();
            args.putSerializable("location", (StorageLocation2)getArguments().getSerializable("location"));
            args.putInt("locationKey", getArguments().getInt("locationKey"));
            fragment.setArguments(args);
        } else if (dialogType == 2) {
            fragment = new LocationSettingsFragment();
            Bundle args = new Bundle();
            args.putSerializable("location", (StorageLocation2)getArguments().getSerializable("location"));
            args.putInt("locationKey", getArguments().getInt("locationKey"));
            args.putBoolean("show_analysis", getArguments().getBoolean("show_analysis"));
            fragment.setArguments(args);
        }

        getChildFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The behavior is attached to the parent of the inflated view, which is the sheet
        // container of BottomSheetDialog. Forcing STATE_EXPANDED on every start opens the sheet at
        // full height instead of its collapsed peek height.
        behavior = BottomSheetBehavior.from((View)getView().getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    /**
     * Type 1 only refreshes the parent's action mode and leaves the sheet open. Type 2 refreshes
     * the parent and closes the sheet, using dismissAllowingStateLoss so closing still works after
     * the host's state is saved. Nothing happens when the target is missing or is not a
     * BaseFileFragment.
     */
    public void notifyParentClosed() {
        Fragment parent = getTargetFragment();
        if (parent != null && parent instanceof BaseFileFragment) {
            if (dialogType == 1) {
                ((BaseFileFragment) parent).invalidateActionMode();
            } else if (dialogType == 2) {
                ((BaseFileFragment) parent).refresh();
                dismissAllowingStateLoss();
            }
        }
    }
}
