/*
 * Base for dialog fragments that are shown only once: when the framework re-creates one from saved
 * state, it dismisses it instead of rebuilding it. Subclasses supply initArguments, createDialog
 * or createView, and onFirstShow. The final lifecycle overrides call these only when there is no
 * saved state, in the order onCreate, then dialog or view creation, then onActivityCreated.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 *  The onCreate method is called on a clean slate.
 */
public abstract class BaseDialogFragment extends AppCompatDialogFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            // Passing null keeps the superclass from restoring any saved state, and an
            // IllegalStateException from it is swallowed so that setup can go on.
            super.onCreate((Bundle) null);
        } catch (IllegalStateException e) {
            // do nothing
        }
        // A restored instance turns off dialog mode and dismisses itself, so initArguments never
        // runs for it.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
            return;
        }
        initArguments();
    }

    public void initArguments() {
    }

    public Dialog createDialog() {
        return null;
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void onFirstShow() {
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return null;
        }
        return createDialog();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return null;
        }
        return createView(inflater, container);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            onFirstShow();
        }
    }
}
