/*
 * Wraps a dialog click listener so that only the first click on an instance runs onAction; later
 * clicks are reported through Reporter with the class name. The flag is set after onAction
 * returns, so a click whose action throws can be retried.
 */
package com.manager.smart.dialog;

import android.content.DialogInterface;

import com.sylalor.commons.reporter.Reporter;

public abstract class SingleClickListener implements DialogInterface.OnClickListener {
    boolean clicked;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (!clicked) {
            onAction(dialogInterface, i);
            clicked = true;
        } else {
            Reporter.newReport().event().message("onClick called more than once")
                    .attach((Object) this.getClass().getName()).send();
        }
    }

    public abstract void onAction(DialogInterface dialogInterface, int i);
}
