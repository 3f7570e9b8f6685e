/*
 * Shows a one-button message dialog in a progress callback's context. Kind 0 gives an information
 * dialog with a localized title, and any other kind gives an error dialog titled "Error". Both
 * hand extra to a dismiss listener, with kind 1 for information and kind 0 for error.
 */
package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;

import com.kunpo88.baba2.say.R;

import xyz.calvevia.android.AndroidProgressCallback;

public final class ProgressMessageDialogTask implements Runnable {
	public final int kind;
	public final AndroidProgressCallback progressCallback;
	public final String message;
	/**
	 * Untyped here, because it is only passed on to the dismiss listener.
	 */
	public final Object extra;

	public void run() { switch (kind) {
		// information
		case 0:
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				progressCallback.context);
			dialogBuilder.setTitle(progressCallback.context.getString(R.string.android_progress_callback_information));
			dialogBuilder.setMessage(message);
			// The OK button uses a shared listener constant. Closing the dialog by any route also
			// fires the dismiss listener set below.
			dialogBuilder.setPositiveButton(progressCallback.context.getString(R.string.android_progress_callback_ok), DialogActionListener.ACTION_20);
			
        	dialogBuilder.setOnDismissListener(new app.ui.handlers.NotifyDismissListener(extra, 1));
			dialogBuilder.create().show();
		}
		break;
		// error
		default:
		{
			AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(progressCallback.context);
			dialogBuilder.setTitle("Error");
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton(progressCallback.context.getString(R.string.android_progress_callback_ok), DialogActionListener.ACTION_20);
			dialogBuilder.setOnDismissListener(new app.ui.handlers.NotifyDismissListener(extra, 0));
			dialogBuilder.create().show();	
		}
	}}
	public ProgressMessageDialogTask(final AndroidProgressCallback progressCallback,	final String message, final Object extra, int kind) {
		this.kind = kind; this.progressCallback = progressCallback; this.message = message; this.extra = extra;}
}
