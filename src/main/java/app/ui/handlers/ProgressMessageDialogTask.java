package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;

import com.kunpo88.baba2.say.R;

import xyz.calvevia.android.AndroidProgressCallback;

/**
 * Kind 0 shows an information dialog and any other kind an error dialog, each with an OK button.
 * Extra is handed to the dismiss listener.
 */
public final class ProgressMessageDialogTask implements Runnable {
	public final int kind;
	public final AndroidProgressCallback progressCallback;
	public final String message;
	public final Object extra;

	public void run() { switch (kind) {
		// information
		case 0:
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				progressCallback.context);
			dialogBuilder.a.d = progressCallback.context.getString(R.string.android_progress_callback_information);
			dialogBuilder.a.f = message;
			dialogBuilder.f(progressCallback.context.getString(R.string.android_progress_callback_ok), DialogActionListener.INFORMATION_OK);
			
        	// The listener gets 1 here and 0 for the error dialog, along with the same extra
        	// object.
        	dialogBuilder.a.n = new app.ui.handlers.NotifyDismissListener(extra, 1);
			dialogBuilder.a().show();
		}
		break;
		// error
		default:
		{
			AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(progressCallback.context);
			// The error title is a fixed string, not a localized resource.
			dialogBuilder.a.d = "Error";
			dialogBuilder.a.f = message;
			dialogBuilder.f(progressCallback.context.getString(R.string.android_progress_callback_ok), DialogActionListener.ERROR_OK);
			dialogBuilder.a.n = new app.ui.handlers.NotifyDismissListener(extra, 0);
			dialogBuilder.a().show();	
		}
	}}
	public ProgressMessageDialogTask(final AndroidProgressCallback progressCallback,	final String message, final Object extra, int kind) {
		this.kind = kind; this.progressCallback = progressCallback; this.message = message; this.extra = extra;}
}
