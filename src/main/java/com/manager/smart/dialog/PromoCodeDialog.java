/*
 * Builds an alert dialog around one single-line text field, padded inside a FrameLayout. Only the
 * OK button reads the field, when it is pressed; cancel just closes the dialog.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.smart.file.manager.commander.R;

/**
 * Asks for a promo code and hands it (trimmed, when not empty) to the host activity, which must
 * implement {@link PromoCodeListener}; the host redeems it with the licence server.
 */
public class PromoCodeDialog extends BaseDialogFragment {

    public interface PromoCodeListener {
        void onPromoCodeEntered(String code);
    }

    @Override
    public Dialog createDialog() {
        final EditText input = new EditText(getContext());
        input.setSingleLine(true);
        // The capital-letters flag only asks the keyboard for capitals; typed lower-case letters
        // stay as they are.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setHint(R.string.promo_code_hint);
        FrameLayout container = new FrameLayout(getContext());
        // 20 dp in pixels: at density 2.0 that is 40 px on the sides and 20 px at the top.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.promo_code_title)
                .setView(container)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = input.getText().toString().trim();
                        // An empty or blank code, or a host that is not a listener or has already
                        // detached, leaves the code unused while the dialog still closes.
                        if (code.length() > 0 && getActivity() instanceof PromoCodeListener) {
                            ((PromoCodeListener) getActivity()).onPromoCodeEntered(code);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
