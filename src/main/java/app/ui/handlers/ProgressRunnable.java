/*
 * Runnable that carries one int value to apply later. Kind 0 sets the progress bar maximum and
 * kind 1 its current progress, each followed by updateDialog. The Vibrator constructor fixes kind
 * 2, which vibrates at that intensity.
 */
package app.ui.handlers;

import android.os.Vibrator;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.NativeLibrary;

public final class ProgressRunnable implements Runnable {
    public final int kind;
    public final int value;
    public final Object target;

    /**
     * The value comes before the kind, so new ProgressRunnable(callback, 100, 0) sets the maximum
     * to 100.
     */
    public ProgressRunnable(AndroidProgressCallback target, int val, int k) {
        kind = k;
        this.target = target;
        value = val;
    }

    public ProgressRunnable(Vibrator vibrator, int intensity) {
        super();
        this.kind = 2;
        this.target = vibrator;
        this.value = intensity;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                AndroidProgressCallback me = (AndroidProgressCallback)this.target;
                me.progressBar.setMax(this.value);
                me.updateDialog();
                break;
            }
            case 1: {
                AndroidProgressCallback me = (AndroidProgressCallback)this.target;
                me.progressBar.setProgress(this.value);
                me.updateDialog();
                break;
            }
            // Any kind other than 0 or 1 casts target to Vibrator, so the first constructor must
            // only be given kind 0 or 1.
            default: {
                NativeLibrary.vibrateWithIntensity(((Vibrator)this.target), this.value);
            }
        }
    }
}
