/*
 * Button handler for a confirmation dialog. Kind 0 records confirmed as true and any other kind
 * records false, and both then dismiss the dialog.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import xyz.calvevia.android.AndroidProgressCallback;

public final class ProgressDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AndroidProgressCallback.ConfirmationCallback callbackState;

    public ProgressDialogClickListener(AndroidProgressCallback.ConfirmationCallback callbackState, int kind) {
        super();
        this.kind = kind;
        this.callbackState = callbackState;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch(this.kind) {
            case 0: {
                // confirmed is set before dismiss, so any dismiss listener that runs during
                // dismiss, such as one waking a waiting thread, already sees the choice.
                this.callbackState.confirmed = true;
                dialog.dismiss();
                break;
            }
            default: {
                this.callbackState.confirmed = false;
                dialog.dismiss();
            }
        }
    }
}
