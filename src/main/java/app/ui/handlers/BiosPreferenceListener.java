package app.ui.handlers;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import java.util.Iterator;

import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.RadioButtonPreference;

/**
 * owner and biosName are typed Object so both constructor shapes fit. b casts them to the BIOS
 * fragment and a String.
 */
public final class BiosPreferenceListener implements androidx.appcompat.widget.q0_2.a_2, Preference.e_2 {
    public final Object owner;
    public final Object biosName;

    public BiosPreferenceListener(MainActivity activity, GameListEntry entry) {
        super();
        this.owner = activity;
        this.biosName = entry;
    }

    public BiosPreferenceListener(xyz.calvevia.android.SettingsCollectionFragment.BiosPreferencesFragment fragment, String name) {
        super();
        this.owner = fragment;
        this.biosName = name;
    }

    @Override  // androidx.preference.Preference$e_2
    public boolean b(Preference preference) {
        xyz.calvevia.android.SettingsCollectionFragment.BiosPreferencesFragment fragment = (xyz.calvevia.android.SettingsCollectionFragment.BiosPreferencesFragment)this.owner;
        String name = (String)this.biosName;
        // Uncheck every other BIOS entry, then select the clicked one
        Iterator<RadioButtonPreference> iterator = fragment.biosPreferences.iterator();
        while(iterator.hasNext()) {
            CheckBoxPreference other = iterator.next();
            // Identity comparison: the clicked preference is skipped here and set after the loop.
            if(other == preference) {
                continue;
            }

            other.R(false);
        }

        ((RadioButtonPreference)preference).R(true);
        // commit() writes synchronously. The stored value is the name passed to the constructor.
        fragment.viewPager.getSharedPreferences().edit().putString("Filenames/BIOS", name).commit();
        return true;
    }
}
