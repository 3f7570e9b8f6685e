/*
 * Handles a pad's bindings preferences. A changed value rebuilds the pad's settings, and a click
 * asks for confirmation before the fragment's bindings are cleared through DialogClickListener.
 */
package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.kunpo88.baba2.say.R;

import xyz.calvevia.android.ControllerSettingsFragment;

public final class ControllerBindingsListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	public final ControllerSettingsFragment.PadSettingsFragment settingsFragment;

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		// The old pad preferences are cleared first so the ones populatePad adds for the new value
		// don't mix with the previous set.
		this.settingsFragment.clearPadPreferences();
		this.settingsFragment.populatePad(newValue.toString());
		// Returning true lets the preference keep the new value.
		return true;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		ControllerSettingsFragment.PadSettingsFragment fragment = this.settingsFragment;
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
		builder.setMessage(R.string.controller_settings_clear_controller_bindings_confirm);
		// DialogClickListener handles "Yes"
		DialogClickListener okListener = new DialogClickListener(fragment);
		builder.setPositiveButton(R.string.main_activity_yes, okListener);
		// The "No" button uses the shared ACTION_5 handler.
		builder.setNegativeButton(R.string.main_activity_no, DialogActionListener.ACTION_5);
		builder.create().show();
		return true;
	}

	public ControllerBindingsListener(ControllerSettingsFragment.PadSettingsFragment padSettingsFragment, int action) {
		this.settingsFragment = padSettingsFragment;
	}
}
