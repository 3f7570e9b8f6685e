/*
 * Carries one of three UI jobs, chosen by the constructor that built it. Its four untyped fields
 * hold different things for each kind, and run() casts them back. The jobs are a yes/no
 * confirmation dialog, installing a refreshed game list into its model, and an error toast.
 */
package app.ui.handlers;

import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.kunpo88.baba2.say.R;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.GameListModel;
import xyz.calvevia.android.NativeLibrary;

public final class ProgressCallbackTask implements Runnable {
	/**
	 * Field roles by kind: 0 holds the callback, message and confirmation; 1 holds the callback,
	 * model and entries; 2 holds the message, title and activity.
	 */
	public final int kind; public final Object target; public final Object payload; public final Object extra;

	public void run() { switch (kind) {
			
		// confirmation dialog
		case 0:
		{
			AndroidProgressCallback m = (AndroidProgressCallback) target;
			AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(m.context);
			dialogBuilder.setTitle(m.context.getString(R.string.android_progress_callback_confirmation));
			dialogBuilder.setMessage((String) payload);
			// Yes and No get listeners of kinds 0 and 1 on the same confirmation callback. Any
			// dismissal of the dialog also reaches that callback through DismissCallback.
			dialogBuilder.setPositiveButton(m.context.getString(R.string.android_progress_callback_yes), new app.ui.handlers.ProgressDialogClickListener((AndroidProgressCallback.ConfirmationCallback) extra, 0));
			String text = m.context.getString(R.string.android_progress_callback_no);
			final AndroidProgressCallback.ConfirmationCallback conf = (AndroidProgressCallback.ConfirmationCallback) extra;
			final ProgressDialogClickListener listener = new app.ui.handlers.ProgressDialogClickListener(conf, 1);
			dialogBuilder.setNegativeButton(text, listener);
			dialogBuilder.setOnDismissListener(new app.ui.handlers.DismissCallback(conf));
			dialogBuilder.create().show();
		}
		break;

		case 1:
		{
			final GameListModel model = (GameListModel) payload;
			final AndroidProgressCallback progressCallback = (AndroidProgressCallback) target;
			final GameListEntry[] result = (GameListEntry[]) extra;
			// If dismissing the progress dialog fails, the failure is only logged and the new
			// entries are still installed.
			try {
				progressCallback.dismiss();
			} catch (Exception e) {
				Log.e("GameList", "Exception dismissing refresh progress");
				e.printStackTrace();
			}
			model.entries = result;
			// An active filter or search goes over the new entries too; applyFilter notifies.
			if (model.filteredEntries != null)
				model.applyFilter();
			else
				model.notifyListeners();
		}
		break;

		default:
		// Kind 2 lands here: payload (the title) is passed first and target (the message) second.
		NativeLibrary.showErrorToast((String) payload, (String) target, (LocalizedActivity) extra);
	}}

	public ProgressCallbackTask(final AndroidProgressCallback callback, final String message, final AndroidProgressCallback.ConfirmationCallback confirmation) {kind = 0; target = callback; payload = message; extra = confirmation;}
	public ProgressCallbackTask(final GameListModel model, final AndroidProgressCallback callback, final GameListEntry[] result) {kind = 1; target = callback; payload = model; extra = result;}
	public ProgressCallbackTask(final String title, final String message, final LocalizedActivity activity) {kind = 2; target = message; payload = title; extra = activity;}
}
