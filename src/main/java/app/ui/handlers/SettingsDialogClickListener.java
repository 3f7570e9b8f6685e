/*
 * Handles dialog choices for the emulation patch menu and for the settings reset, picked by the
 * constructor that built the listener. The EmulationActivity constructor sets action 0 and the
 * SettingsActivity one sets action 1. In the emulation case the item index selects adding a patch
 * code, opening the game's pnach file in the editor, confirming a clear, toggling cheats, or
 * closing the menu. The reset case loads default settings and rebuilds the settings screen.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.kunpo88.baba2.say.R;

import java.nio.file.Path;
import java.util.Objects;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.FileEditorActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.SettingsActivity;

/**
 * DialogInterface.OnClickListener for the patch menu of the emulation screen and for resetting settings.
 */
public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
public final Object target; // EmulationActivity or SettingsActivity
/**
 * For emulation this is the current cheat state, which item 3 inverts; for settings it chooses the
 * unsafe (true) or safe (false) defaults.
 */
public final boolean flag;
public final int action; // 0=Emulation, 1=Settings

public SettingsDialogClickListener(EmulationActivity host, boolean isEnabled) {
this.target = host;
this.flag = isEnabled;
this.action = 0;
}

public SettingsDialogClickListener(SettingsActivity host, boolean resetAll) {
this.target = host;
this.flag = resetAll;
this.action = 1;
}

@Override
public final void onClick(DialogInterface dialog, int item) {
switch (this.action) {
case 0: { // Emulation
EmulationActivity emulationActivity = (EmulationActivity) this.target;
boolean isEnabled = this.flag;
Objects.requireNonNull(emulationActivity);
if (item == 0) {
AddPatchCodeDialogFragment addPatchCodeDialogFragment = new AddPatchCodeDialogFragment();
// The dismiss listener is kept on the fragment and also set on its dialog when one already exists,
// since getDialog can return null before show.
EmulationDismissListener emulationDismissListener = new EmulationDismissListener(emulationActivity, 1);
addPatchCodeDialogFragment.dismissListener = emulationDismissListener;
Dialog fragmentDialog = addPatchCodeDialogFragment.getDialog();
if (fragmentDialog != null) {
fragmentDialog.setOnDismissListener(emulationDismissListener);
}
addPatchCodeDialogFragment.importClickListener = new ButtonClickListener(emulationActivity);
addPatchCodeDialogFragment.show(emulationActivity.getSupportFragmentManager(), "fragment_add_patch_code");
} else if (item == 1) {
PatchFile gameInfo = NativeLibrary.getGameInfo();
Path pnachPath = gameInfo != null ? gameInfo.getPnachPath() : null;
// Without game info or a pnach path, only a toast is shown and the menu stays open.
if (pnachPath == null) {
Toast.makeText(emulationActivity, R.string.patches_menu_pnach_not_found, Toast.LENGTH_LONG).show();
return;
}
emulationActivity.onMenuClosed();
Intent intent = new Intent(emulationActivity, FileEditorActivity.class);
intent.setData(Uri.fromFile(pnachPath.toFile()));
// Request code 2 tags the editor's result returned to the activity.
emulationActivity.startActivityForResult(intent, 2);
} else if (item == 2) {
AlertDialog.Builder builder = new AlertDialog.Builder(emulationActivity);
builder.setTitle(R.string.confirm_clear);
builder.setMessage(R.string.patches_menu_confirm_clear_message);
// The confirm dialog's yes and no buttons use EmulationDialogClickListener actions 3 and 4.
builder.setPositiveButton(R.string.dialog_yes, new EmulationDialogClickListener(emulationActivity, 3));
builder.setNegativeButton(R.string.dialog_no, new EmulationDialogClickListener(emulationActivity, 4));
builder.create().show();
} else if (item == 3) {
SharedPreferences.Editor edit = emulationActivity.preferences.edit();
// With isEnabled true this stores false; applySettings then hands the change to the native side.
edit.putBoolean("EmuCore/EnableCheats", !isEnabled);
edit.apply();
NativeLibrary.applySettings();
emulationActivity.onMenuClosed();
} else if (item == 4) {
emulationActivity.onMenuClosed();
}
// Any item outside 0 to 4 reaches here and does nothing.
return;
}
default: { // Settings
SettingsActivity settingsActivity = (SettingsActivity) this.target;
boolean latest = this.flag;
Objects.requireNonNull(settingsActivity);
NativeLibrary.setDefaultSettings(latest);
Toast.makeText(settingsActivity, latest ? R.string.reset_settings_unsafe_loaded : R.string.reset_settings_safe_loaded, Toast.LENGTH_LONG).show();
// recreate rebuilds the activity, so its screens are created again after the reset.
settingsActivity.recreate();
return;
}
}
}
}
