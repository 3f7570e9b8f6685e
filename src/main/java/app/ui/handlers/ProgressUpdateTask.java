/*
 * Posts one progress update. Kind 0 sets the progress dialog's title, kind 1 sets its message, and
 * any other kind cancels two vibrators through the native library.
 */
package app.ui.handlers;

import android.os.Vibrator;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.NativeLibrary;

public final class ProgressUpdateTask implements Runnable {
	public final int kind; public final Object target;
	public final Object payload;
	public void run() { switch (kind) {
		// setTitle
		case 0:
		{
			AndroidProgressCallback m = (AndroidProgressCallback) target;
			// The dialog text is changed first, and updateDialog runs after it.
			m.dialog.setTitle((String) payload);
			m.updateDialog();
		}
		break;
		// setMessage
		case 1:
        {
			AndroidProgressCallback m = (AndroidProgressCallback) target;
			m.dialog.setMessage((String) payload);
			m.updateDialog();
		}
		break;
		// cancelVibrators
		default: NativeLibrary.cancelVibrators((Vibrator) target, (Vibrator) payload);
	}}
	public ProgressUpdateTask(Vibrator vibrator0, Vibrator vibrator1) {kind = 2; target = vibrator0; payload = vibrator1;}
	/**
	 * Only kinds 0 and 1 suit this constructor; the two-vibrator constructor sets kind 2.
	 */
	public ProgressUpdateTask(final AndroidProgressCallback callback, final String text, int kind) {this.kind = kind; target = callback; payload = text;}
}
