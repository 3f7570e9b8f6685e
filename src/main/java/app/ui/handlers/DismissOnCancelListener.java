/*
 * Shared cancel listener that dismisses whichever dialog was cancelled; it keeps no state, so the
 * one INSTANCE serves every dialog.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
public static final DismissOnCancelListener INSTANCE = new DismissOnCancelListener();

@Override
public final void onCancel(DialogInterface dialogInterface) {
dialogInterface.dismiss();
}
}
