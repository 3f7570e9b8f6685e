/*
 * Handles clicks on the emulation menu's preference items, one instance per item, with the integer
 * kind fixed at construction choosing the action. Each action works on the host's activity and
 * menu dialog, closes the menu with a true or false flag, and reports the click as handled by
 * returning true. Actions call into the native library, open a warning dialog or a file chooser,
 * or end the activity.
 */
package app.ui.handlers;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.kunpo88.baba2.say.R;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;

public final class EmulationMenuListener implements Preference.OnPreferenceClickListener {
	/**
	 * Kinds 0 to 6 have their own case, and any other value falls to the default, which resets the
	 * VM.
	 */
	public final int kind;	public final EmulationActivity.EmulationMenuHost owner;

	@Override
	public boolean onPreferenceClick(Preference preference) { switch (kind) {
	
	case 0:
	{
		EmulationActivity.handleMenuAction(owner.activity, false);
		owner.menuDialog.closeMenu(false);
		return true;
	}
	case 1:
	{
		EmulationActivity.handleMenuAction(owner.activity, true);
		owner.menuDialog.closeMenu(false);
		return true;
	}
	// toggleLimiterMode
	case 2:
	{
		NativeLibrary.toggleLimiterMode(NativeLibrary.LIMITER_MODE_UNLIMITED);
		owner.menuDialog.closeMenu(true);
		return true;
	}
	// toggleSoftwareRenderer
	case 3:
	{
		NativeLibrary.toggleSoftwareRenderer();
		owner.menuDialog.closeMenu(true);
		return true;
	}
	// quitEmulation
	case 4:
	{
		// The menu is closed before the emulation thread is stopped and the activity is finished.
		owner.menuDialog.closeMenu(false);
		NativeLibrary.stopEmulationThread();
		owner.activity.finish();
		return true;
	}
	// Patch codes, after a warning unless it was turned off
	case 5:
	{
		owner.menuDialog.closeMenu(false);
		EmulationActivity activity = owner.activity;
		// The setting defaults to true, so the warning shows until false is stored. The menu is
		// already closed on both paths.
		if (!activity.preferences.getBoolean("UI/DisplayPatchCodeWarning", true))
			activity.showPatchCodes();
		else
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setMessage(R.string.emulation_activity_patch_code_warning);
			alertDialogBuilder.setPositiveButton(R.string.main_activity_yes, new app.ui.handlers.EmulationDialogClickListener(activity, 0));
			alertDialogBuilder.setNegativeButton(R.string.main_activity_no, new app.ui.handlers.EmulationDialogClickListener(activity, 1));
			alertDialogBuilder.setNeutralButton(R.string.emulation_activity_patch_code_warning_dont_ask_again, new app.ui.handlers.EmulationDialogClickListener(activity, 2));
			alertDialogBuilder.create().show();
		}
		return true;
	}
	// Choose a disc image
	case 6:
	{
		owner.menuDialog.closeMenu(true);
		ComponentActivity activity = owner.activity;
		final String title = "Choose Disc Image";
		Intent target = new Intent(Intent.ACTION_GET_CONTENT);
		target.setType("*/*");
		target.addCategory(Intent.CATEGORY_OPENABLE);
		// The chosen file comes back through the activity's result callback under request code 1.
		activity.startActivityForResult(Intent.createChooser(target, title), 1);
		return true;
	}
	default:
	// resetVM
	{
		NativeLibrary.resetVM();
		owner.menuDialog.closeMenu(true);
		return true;
	}
	}}

	public EmulationMenuListener(final EmulationActivity.EmulationMenuHost owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}
}
