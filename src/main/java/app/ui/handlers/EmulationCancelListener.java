/*
 * When the dialog is cancelled, for example by back or a touch outside it, the emulation activity
 * is told through onMenuClosed that its menu has closed.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationCancelListener implements DialogInterface.OnCancelListener {
public final EmulationActivity activity;

@Override
public final void onCancel(DialogInterface dialogInterface) {
this.activity.onMenuClosed();
}

public EmulationCancelListener(EmulationActivity emulationActivity) {
this.activity = emulationActivity;
}
}
