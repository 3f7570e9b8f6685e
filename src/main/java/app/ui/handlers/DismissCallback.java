/*
 * Dismiss listener with three fixed behaviours, chosen by which constructor was called: it wakes a
 * thread waiting on a confirmation callback, tells a controller binding preference that its dialog
 * closed, or finishes MainActivity. The constructors set kind to 0, 1 or 2, and onDismiss branches
 * on it.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.ControllerBindingPreference;
import xyz.calvevia.android.MainActivity;

public final class DismissCallback implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissCallback(AndroidProgressCallback.ConfirmationCallback callback) {
        super();
        this.kind = 0;
        this.target = callback;
    }

    public DismissCallback(ControllerBindingPreference preference) {
        super();
        this.kind = 1;
        this.target = preference;
    }

    public DismissCallback(MainActivity activity) {
        super();
        this.kind = 2;
        this.target = activity;
    }

    @Override  // android.content.DialogInterface$OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        switch(this.kind) {
            case 0: {
                AndroidProgressCallback.ConfirmationCallback callback = (AndroidProgressCallback.ConfirmationCallback)this.target;
                // notify must run while holding the callback's monitor, or it throws
                // IllegalMonitorStateException. It wakes one thread blocked in wait on the same
                // object.
                synchronized(callback) {
                    callback.notify();
                    return;
                }
            }
            case 1: {
                ((ControllerBindingPreference)this.target).onBindingDialogDismissed();
                break;
            }
            // Reached only by the MainActivity constructor, which sets kind 2.
            default: {
                ((MainActivity)this.target).finish();
            }
        }
    }
}
