/*
 * Preference change listener that clears the activity's touchscreenControlsHidden flag whenever a
 * watched preference changes.
 */
package app.ui.handlers;

import androidx.preference.Preference;

import xyz.calvevia.android.EmulationActivity;

public final class PreferenceChangeListener implements xyz.calvevia.android.ControllerSettingsFragment.ControllerPageListener, Preference.OnPreferenceChangeListener {
    public final EmulationActivity.MenuFragment owner;

    public PreferenceChangeListener(EmulationActivity.MenuFragment owner, int kind) {
        super();
        this.owner = owner;
    }

    @Override  // androidx.preference.Preference$OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        owner.activity.touchscreenControlsHidden = false;
        // Returning true lets the preference store the new value.
        return true;
    }

}
