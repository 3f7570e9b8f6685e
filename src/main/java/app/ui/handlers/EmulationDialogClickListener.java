/*
 * Routes button clicks from EmulationActivity's dialogs back to the activity. Kind 0 confirms
 * patch codes, kind 2 also turns off the patch code warning before confirming, kind 3 deletes
 * patches, and kind 1 and every other kind just report that the dialog closed.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;

public final class EmulationDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final EmulationActivity activity;

    public EmulationDialogClickListener(EmulationActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch(this.kind) {
            case 0: {
                this.activity.onPatchCodesConfirmed();
                break;
            }
            case 1: {
                this.activity.onDialogClosed();
                break;
            }
            case 2: {
                // Disable patch code warning
                EmulationActivity me = activity;
                SharedPreferences.Editor prefs = me.preferences.edit();
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads see false straight away.
                prefs.putBoolean("UI/DisplayPatchCodeWarning", false);
                prefs.apply();
                me.onPatchCodesConfirmed();
                break;
            }
            case 3: {
                // Delete patch codes
                EmulationActivity me = activity;
                // deletePatches reports success, and patches are reloaded only in that case.
                if(NativeLibrary.deletePatches()) {
                    Toast.makeText(me, "Successfully deleted patches.", Toast.LENGTH_LONG).show();
                    NativeLibrary.reloadPatches();
                } else {
                    Toast.makeText(me, "Failed to delete patches.", Toast.LENGTH_LONG).show();
                }

                // The activity is told the dialog closed on both outcomes, not only after a
                // successful delete.
                me.onDialogClosed();
                break;
            }
            default: {
                this.activity.onDialogClosed();
            }
        }
    }
}
