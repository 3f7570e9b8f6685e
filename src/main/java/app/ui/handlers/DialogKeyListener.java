/*
 * Forwards a dialog's key-down and key-up events to the binding dialog's onKeyDown and onKeyUp,
 * and returns their result as the consumed flag.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final ControllerBindingDialog dialog;

    public DialogKeyListener(ControllerBindingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            return this.dialog.onKeyDown(keyCode, keyEvent);
        } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            return this.dialog.onKeyUp(keyCode, keyEvent);
        }

        // Other key actions are not consumed.
        return false;
    }
}
