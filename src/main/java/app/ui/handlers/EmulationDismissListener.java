/*
 * Dismiss listener that tells EmulationActivity its dialog has closed. Both branches call
 * onDialogClosed, so every kind value gives the same result.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final EmulationActivity activity;

    public EmulationDismissListener(EmulationActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override  // android.content.DialogInterface$OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        switch(this.kind) {
            case 0: {
                this.activity.onDialogClosed();
                break;
            }

            default: {
                this.activity.onDialogClosed();
            }
        }
    }
}
