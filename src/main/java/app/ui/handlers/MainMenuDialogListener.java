/*
 * Handles main-screen dialog buttons, chosen by action. Action 0 opens the system file picker, 1
 * and 2 reset the emulator settings to defaults with a confirming toast, and any other value
 * closes the dialog and opens controller settings. The pressed button index is not used.
 */
package app.ui.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.kunpo88.baba2.say.R;

import java.util.Objects;

import xyz.calvevia.android.ControllerSettingsActivity;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;

public final class MainMenuDialogListener implements DialogInterface.OnClickListener {
	public final int action;
	public final MainActivity activity;

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		switch (this.action) {
			case 0: {
				MainActivity activity = this.activity;
				Objects.requireNonNull(activity);
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				activity.startActivityForResult(intent, 3);
				break;
			}
			case 1: {
				MainActivity activity = this.activity;
				Objects.requireNonNull(activity);
				// false loads the safe defaults and true the unsafe ones, matching each toast.
				NativeLibrary.setDefaultSettings(false);
				Toast.makeText(activity, R.string.reset_settings_safe_loaded, Toast.LENGTH_LONG).show();
				break;
			}
			case 2: {
				MainActivity activity = this.activity;
				Objects.requireNonNull(activity);
				NativeLibrary.setDefaultSettings(true);
				Toast.makeText(activity, R.string.reset_settings_unsafe_loaded, Toast.LENGTH_LONG).show();
				break;
			}
			default: {
				Activity activity = this.activity;
				// The dialog is dismissed first, and then ControllerSettingsActivity is launched.
				dialogInterface.dismiss();
				activity.startActivity(new Intent(activity, ControllerSettingsActivity.class));
				break;
			}
		}
	}

	public MainMenuDialogListener(MainActivity mainActivity, int i) {
		this.action = i;
		this.activity = mainActivity;
	}
}
