package xyz.calvevia.android;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.ProgressCallbackTask;
import app.ui.handlers.ProgressMessageDialogTask;
import app.ui.handlers.ProgressRunnable;
import app.ui.handlers.ProgressUpdateTask;

/**
 * Progress of a native operation such as the game list scan. The core calls the set and modal
 * methods from its own thread; each posts its work to the UI thread, and the modal ones wait
 * until their dialog is dismissed.
 */
public class AndroidProgressCallback {
    /**
     * The answer of a confirmation dialog. The waiting thread is woken when the dialog is
     * dismissed, after a button has set confirmed.
     */
    public static class ConfirmationCallback {
        public boolean confirmed = false;
    }

    public final Activity context;
    public final AlertDialog dialog;
    public final ProgressBar progressBar;

    public AndroidProgressCallback(Activity context) {
        this.context = context;
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        progressBar.setPadding(padding, 0, padding, 0);
        // Title and message start non-empty so that the dialog keeps their views for later updates.
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.android_progress_callback_title)
                .setMessage("")
                .setView(progressBar)
                .setCancelable(false)
                .create();
    }

    /**
     * The dialog is shown by the first update, so an operation that reports nothing shows none.
     */
    public void updateDialog() {
        if (!dialog.isShowing())
            dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setTitle(String title) {
        context.runOnUiThread(new ProgressUpdateTask(this, title, 0));
    }

    public void setStatusText(String text) {
        context.runOnUiThread(new ProgressUpdateTask(this, text, 1));
    }

    public void setProgressRange(int range) {
        context.runOnUiThread(new ProgressRunnable(this, range, 0));
    }

    public void setProgressValue(int value) {
        context.runOnUiThread(new ProgressRunnable(this, value, 1));
    }

    public void modalError(String message) {
        showMessageAndWait(message, 1);
    }

    public void modalInformation(String message) {
        showMessageAndWait(message, 0);
    }

    /**
     * Blocks the calling (non-UI) thread until Yes or No is pressed.
     */
    public boolean modalConfirmation(String message) {
        ConfirmationCallback confirmation = new ConfirmationCallback();
        synchronized (confirmation) {
            context.runOnUiThread(new ProgressCallbackTask(this, message, confirmation));
            try {
                confirmation.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return confirmation.confirmed;
    }

    /**
     * Kind 0 is the information dialog and 1 the error dialog; the dialog's dismissal wakes this
     * thread.
     */
    public void showMessageAndWait(String message, int kind) {
        Object lock = new Object();
        synchronized (lock) {
            context.runOnUiThread(new ProgressMessageDialogTask(this, message, lock, kind));
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
