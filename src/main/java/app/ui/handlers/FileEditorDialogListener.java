/*
 * Handles a file editor dialog button: kind 0 saves, and any other kind sets a canceled result and
 * finishes the activity.
 */
package app.ui.handlers;

import android.app.Activity;
import android.content.DialogInterface;

import xyz.calvevia.android.FileEditorActivity;

public final class FileEditorDialogListener implements DialogInterface.OnClickListener {
	public final int kind; public final FileEditorActivity activity;

	public void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 0:
			{
				activity.save();
			}
			break;
			default:
			{
				// The result is set before finish so the calling activity receives
				// RESULT_CANCELED.
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
			}
		}
	}
	public FileEditorDialogListener(FileEditorActivity activity, int kind) {this.kind = kind; this.activity = activity;}
}
