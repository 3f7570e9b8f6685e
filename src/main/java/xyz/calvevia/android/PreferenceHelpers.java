package xyz.calvevia.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Information rows whose summary is copied to the clipboard on click, and string-set preferences
 * edited one entry at a time.
 */
public class PreferenceHelpers {
    /**
     * A key missing from the group is skipped.
     */
    public static void fillInformationPreferenceAndMakeCopyable(PreferenceGroup group, String key, String value) {
        Preference preference = group.findPreference(key);
        if (preference != null)
            fillInformationPreferenceAndMakeCopyable(preference, value);
    }

    public static void fillInformationPreferenceAndMakeCopyable(Preference preference, String value) {
        preference.setSummary(value);
        preference.setOnPreferenceClickListener(clicked -> {
            ClipboardManager clipboard = (ClipboardManager) clicked.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null)
                clipboard.setPrimaryClip(ClipData.newPlainText(clicked.getTitle(), value));
            return true;
        });
    }

    /**
     * The stored set is copied before it changes: a set returned by getStringSet must not be
     * modified.
     */
    public static void addToStringList(SharedPreferences prefs, String key, String value) {
        Set<String> values = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        if (values.add(value))
            prefs.edit().putStringSet(key, values).commit();
    }

    public static void removeFromStringList(SharedPreferences prefs, String key, String value) {
        Set<String> values = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        if (values.remove(value))
            prefs.edit().putStringSet(key, values).commit();
    }
}
