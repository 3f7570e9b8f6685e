/*
 * Handles touchscreen settings preference clicks, chosen by action. Action 0 shows the dialog
 * built by the touchscreen overlay. Action 1 and every other value hide the emulation menu when a
 * page listener is set, then put the overlay into edit mode 2 or 3.
 */
package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;

public final class EmulationMenuClickListener2 implements Preference.OnPreferenceClickListener {
	public final int action;
	public final ControllerSettingsFragment.TouchscreenSettingsFragment host;

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		switch (this.action) {
			case 0: {
				ControllerSettingsFragment.TouchscreenSettingsFragment fragment = this.host;
				AlertDialog.Builder builder = fragment.controllerFragment.touchscreenOverlay.createDialogBuilder(fragment.requireContext());
				builder.create().show();
				return true;
			}
			case 1: {
				ControllerSettingsFragment.TouchscreenSettingsFragment fragment = this.host;
				ControllerSettingsFragment.ControllerPageListener listener = fragment.controllerFragment.pageListener;
				if (listener != null) {
					// The page listener is cast to PreferenceChangeListener to reach its owning
					// menu fragment; any other ControllerPageListener type would throw
					// ClassCastException here.
					EmulationActivity.MenuFragment menu = ((PreferenceChangeListener) listener).owner;
					// With no page listener, edit mode still starts but no menu is hidden.
					menu.updateMenuState(false, false);
					menu.setMenuVisible(false);
				}
				// Mode 2 here and mode 3 in the default branch are the only difference between the
				// two edit cases.
				fragment.controllerFragment.touchscreenOverlay.startEditMode(2);
				return true;
			}
			default: {
				ControllerSettingsFragment.TouchscreenSettingsFragment fragment = this.host;
				ControllerSettingsFragment.ControllerPageListener listener = fragment.controllerFragment.pageListener;
				if (listener != null) {
					EmulationActivity.MenuFragment menu = ((PreferenceChangeListener) listener).owner;
					menu.updateMenuState(false, false);
					menu.setMenuVisible(false);
				}
				fragment.controllerFragment.touchscreenOverlay.startEditMode(3);
				return true;
			}
		}
	}

	public EmulationMenuClickListener2(ControllerSettingsFragment.TouchscreenSettingsFragment touchscreenSettingsFragment, int action) {
		this.action = action;
		this.host = touchscreenSettingsFragment;
	}
}
