/*
 * Makes a group of radio button preferences act as a single choice, and tells the native library
 * whether to use default settings.
 */
package app.ui.handlers;

import androidx.preference.Preference;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.RadioButtonPreference;
import xyz.calvevia.android.SetupWizardActivity;

public final class PreferenceExclusiveListener implements Preference.OnPreferenceClickListener {
	public final SetupWizardActivity.SettingsPage.RadioPreferenceGroup group;
  public final boolean useDefaults;

	@Override
	public boolean onPreferenceClick(Preference pref) {
		// Every button except the clicked one is unchecked. The flag given at construction then
		// goes to the native library.
		for (RadioButtonPreference it: group.radioButtons)
			if (it != pref)
				it.setChecked(false);
		NativeLibrary.setDefaultSettings(useDefaults);
		return true;
	}

  public PreferenceExclusiveListener(SetupWizardActivity.SettingsPage.RadioPreferenceGroup group, boolean useDefaults) {
      this.group = group;
      this.useDefaults = useDefaults;
  }
}
