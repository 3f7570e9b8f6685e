/*
 * Shows the settings of one game as six tabbed preference pages, all backed by a single
 * FilePreferenceStore opened from a path derived from the game's CRC. The pager adapter creates a
 * summary page, four pages defined in XML resources and a memory card page built in code; every
 * page except the summary uses the shared store as its data store and stays in preferenceFragments
 * while its view exists. applyPreset has native code rewrite the settings file, then reloads the
 * store and rebuilds the registered pages. copySetting and copySettingsFromXml copy values from
 * SharedPreferences into the store, and list preferences open a dialog with an extra first entry
 * for the global setting.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.kunpo88.baba2.say.R;

import app.ui.handlers.DialogActionListener;
import app.ui.handlers.DialogClickListener;
import app.ui.handlers.FilePreferenceStore;
import app.ui.handlers.PreferenceActionListener;
import app.ui.handlers.TabTitleBinder;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Set;

public class GamePropertiesFragment extends Fragment {
    public final GameListEntry entry;
    /**
     * Shared by every BasePreferencesFragment page as its preference data store, so edits on any
     * tab go to the same per-game file.
     */
    public final FilePreferenceStore settings;

    public ViewPager2 viewPager;
    /**
     * Pages whose preferences are built and whose view is not yet destroyed; entries are added in
     * onCreatePreferences and removed in onDestroyView.
     */
    public final ArrayList<BasePreferencesFragment> preferenceFragments = new ArrayList<>();
    public GamePropertiesPagerAdapter pagerAdapter;

    /**
     * Adapter for the Game Properties view pager
     */
    public static class GamePropertiesPagerAdapter extends FragmentStateAdapter {
        public final GamePropertiesFragment owner;
        public GamePropertiesPagerAdapter(GamePropertiesFragment owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public Fragment createFragment(int position) {
            // Positions map to tabs: 0 summary, 1 system, 2 graphics, 3 memory cards, 4 game
            // fixes, 5 advanced. The null return is only reached outside 0 to 5, which
            // getItemCount keeps ViewPager2 from asking for.
            switch (position) {
                case 0:
                    return new SummaryPreferencesFragment(owner);
                case 1:
                    return new XmlPreferencesFragment(owner, R.xml.system_game_settings_preferences);
                case 2:
                    return new XmlPreferencesFragment(owner, R.xml.graphics_game_settings_preferences);
                case 3:
                    return new MemoryCardPreferencesFragment(owner);
                case 4:
                    return new XmlPreferencesFragment(owner, R.xml.game_fix_preferences);
                case 5:
                    return new XmlPreferencesFragment(owner, R.xml.advanced_game_settings_preferences);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // Must equal the number of cases handled in createFragment.
            return 6;
        }
    }

    public GamePropertiesFragment(Context context, GameListEntry entry) {
        this.entry = entry;
        // A parse failure only shows a toast; the fragment is still built and uses whatever the
        // store holds.
        this.settings = new FilePreferenceStore(NativeLibrary.getGameSettingsPath(entry.getCRC()));
        if (this.settings.loadFailed)
            Toast.makeText(context, R.string.game_properties_failed_to_parse_ini, Toast.LENGTH_LONG)
                    .show();
    }

    public static void applyPreset(GamePropertiesFragment fragment, boolean enableGsHwFix) {
        // Order matters: native code writes the defaults to the file first, load() then rereads it
        // into the store, and only afterwards are the pages rebuilt, so they show the new values
        // rather than the ones cached in the store.
        NativeLibrary.setDefaultSettingsToIni(fragment.settings.filePath, enableGsHwFix);
        fragment.settings.load();
        fragment.refreshPreferenceFragments();

        Toast.makeText(fragment.requireContext(), R.string.game_properties_preset_applied, Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout is expected to contain the view_pager and tab_layout views looked up in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_controller_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Instantiate a ViewPager2 and a PagerAdapter.
        pagerAdapter = new GamePropertiesPagerAdapter(this);
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // TabTitleBinder names each tab; attach() links the tabs and the pager so selecting one
        // moves the other.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, TabTitleBinder.INSTANCE);
        tabLayoutMediator.attach();
    }

    /**
     * Copies a single setting from the given preferences into the game settings.
     */
    public final boolean copySetting(SharedPreferences src, String key) {
        // A missing key copies nothing and returns false before any getter is tried.
        if (!src.contains(key))
            return false;

        String value = null;
        // SharedPreferences getters throw ClassCastException when the stored value has another
        // type, so the types are tried in turn: string, int, float, boolean, then string set. For
        // example a stored int 3 fails getString and becomes "3", and a boolean true becomes
        // "true".
        try {
            value = src.getString(key, null);
        } catch (ClassCastException e) {
            try {
                value = String.valueOf(src.getInt(key, 0));
            } catch (ClassCastException e2) {
                try {
                    value = String.valueOf(src.getFloat(key, 0.0f));
                } catch (ClassCastException e3) {
                    try {
                        value = src.getBoolean(key, false) ? "true" : "false";
                    } catch (ClassCastException e4) {
                        try {
                            Set<String> values = src.getStringSet(key, null);
                            // A set with exactly one element copies that element; an empty set or
                            // one with several leaves value null, so nothing is copied and false
                            // is returned.
                            if (values != null) {
                                if (values.size() == 1) {
                                    value = values.iterator().next();
                                } else {
                                    Log.e("GameProperties", String.format("%s has %d values, cannot copy", key, values.size()));
                                }
                            }
                        } catch (ClassCastException e5) {

                        }
                    }
                }
            }
        }

        // Every copied value is written as a string, whatever its type in the source.
        if (value != null) {
            settings.putString(key, value);
            return true;
        }

        return false;
    }

    /**
     * Walks the preference XML resource and copies each element's key from src, skipping keys that
     * start with "__", as used by the summary page's action and information entries. Any exception
     * is printed and ends the walk; settings already copied remain in the store.
     */
    public final void copySettingsFromXml(SharedPreferences src, int xmlResId) {
        XmlResourceParser preferences = requireContext().getResources()
                .getXml(xmlResId);

        // Try-with-resources on the existing parser closes it on every exit, including the early
        // returns.
        try (preferences) {
            int type, depth;
            // Search for the next element
            do {
                type = preferences.next();
            } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);

            if (type != XmlPullParser.START_TAG)
                return;

            // Depth of the root element; the walk ends when the matching end tag closes it, so
            // nested elements such as categories are visited too, but the root's own attributes
            // are never read.
            depth = preferences.getDepth();
            while (true) {
                type = preferences.next();
                // An end tag at or above the root depth means the root element has closed.
                if ((type == XmlPullParser.END_TAG && preferences.getDepth() <= depth) || type == XmlPullParser.END_DOCUMENT)
                    return;

                if (type != XmlPullParser.START_TAG)
                    continue;

                final AttributeSet attrs = Xml.asAttributeSet(preferences);
                for (int i = 0; i < attrs.getAttributeCount(); i++) {
                    if (!attrs.getAttributeName(i).equals("key"))
                        continue;

                    if (!attrs.getAttributeValue(i).startsWith("__"))
                        copySetting(src, attrs.getAttributeValue(i));
                    // Only the first key attribute of an element is used.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the preferences of every open page. Used after a game settings preset is applied.
     */
    public void refreshPreferenceFragments() {
        // Only pages currently registered are rebuilt, meaning those that were created and have
        // not yet run onDestroyView(). The data store and dialog listener are reattached before
        // createPreferences, as in onCreatePreferences.
        for (BasePreferencesFragment fragment : preferenceFragments) {
            // The screen is emptied before createPreferences adds the rebuilt preferences.
            fragment.getPreferenceScreen().removeAll();
            fragment.getPreferenceManager().setPreferenceDataStore(fragment.owner.settings);
            fragment.getPreferenceManager().setOnDisplayPreferenceDialogListener(fragment);
            fragment.createPreferences();
        }
    }

    /**
     * A PreferenceFragment that is instantiated from an XML resource defining the preferences.
     */
    public static class XmlPreferencesFragment extends BasePreferencesFragment {
        /**
         * Preference XML resource this page is built from, fixed per tab by createFragment.
         */
        public final int xmlResId;
        public XmlPreferencesFragment(GamePropertiesFragment owner, int xmlResId) {
            super(owner);
            this.xmlResId = xmlResId;
        }

        @Override
        public void createPreferences() {
            // A null root key inflates the whole resource as this page's screen.
            setPreferencesFromResource(xmlResId, null);
        }
    }

    /**
     * A PreferenceFragment that builds the memory card slot settings.
     */
    public static class MemoryCardPreferencesFragment extends BasePreferencesFragment {
        public MemoryCardPreferencesFragment(GamePropertiesFragment owner) {
            super(owner);
        }

        @Override
        public void createPreferences() {
            // A fresh screen from the preference manager replaces any previous one, so repeated
            // calls do not duplicate the slots.
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));

            // Two slots, i = 1 and i = 2; the enable key for slot 1 is "MemoryCards/Slot1_Enable".
            for (int i = 1; i <= 2; i++) {
                PreferenceCategory slotCategory = new PreferenceCategory(requireContext(), null);
                slotCategory.setTitle(requireContext().getString(R.string.memory_card_category_title, i));
                slotCategory.setIconSpaceReserved(false);
                getPreferenceScreen().addPreference(slotCategory);

                ListPreference slotEnableSetting = new ListPreference(requireContext(), null);
                slotEnableSetting.setKey(String.format("MemoryCards/Slot%d_Enable", i));
                slotEnableSetting.setTitle(R.string.memory_card_enabled);
                slotEnableSetting.setEntries(R.array.settings_boolean_entries);
                slotEnableSetting.setEntryValues(R.array.settings_boolean_values);
                slotEnableSetting.setIconSpaceReserved(false);
                slotEnableSetting.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
                slotCategory.addPreference(slotEnableSetting);

                MemoryCardNamePreference slotNameSetting = new MemoryCardNamePreference(requireContext());
                slotNameSetting.setTitle(R.string.memory_card_name);
                slotNameSetting.setSlot(i);
                slotNameSetting.useGlobal = true;
                slotCategory.addPreference(slotNameSetting);
            }
        }
    }

    /**
     * A PreferenceFragment that is used to generate the summary page.
     */
    public static class SummaryPreferencesFragment extends PreferenceFragmentCompat {
        public final GamePropertiesFragment owner;

        public SummaryPreferencesFragment(GamePropertiesFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.game_summary_preferences, null);

            // Set up click actions
            PreferenceActionListener clickSafePreset = new PreferenceActionListener(this, 0);
            Preference presetReset = getPreferenceScreen().findPreference("__RESET_PRESET_SAFE__");
            if (presetReset != null)
                presetReset.setOnPreferenceClickListener(clickSafePreset);

            PreferenceActionListener clickUnsafePreset = new PreferenceActionListener(this, 1);
            presetReset = getPreferenceScreen().findPreference("__RESET_PRESET_UNSAFE__");
            if (presetReset != null)
                presetReset.setOnPreferenceClickListener(clickUnsafePreset);

            PreferenceActionListener clickClear = new PreferenceActionListener(this, 2);
            Preference clearSettings = getPreferenceScreen().findPreference("__CLEAR_GAME_SETTINGS__");
            if (clearSettings != null)
                clearSettings.setOnPreferenceClickListener(clickClear);

            PreferenceActionListener clickCopyGameSettings = new PreferenceActionListener(this, 3);
            Preference copyGameSettings = getPreferenceScreen().findPreference("__COPY_GAME_SETTINGS__");
            if (copyGameSettings != null)
                copyGameSettings.setOnPreferenceClickListener(clickCopyGameSettings);

            PreferenceActionListener clickCopyControllerBindings = new PreferenceActionListener(this, 4);
            Preference copyControllerBindings = getPreferenceScreen().findPreference("__COPY_CONTROLLER_BINDINGS__");
            if (copyControllerBindings != null)
                copyControllerBindings.setOnPreferenceClickListener(clickCopyControllerBindings);

            PreferenceActionListener clickCopyHotkeyBindings = new PreferenceActionListener(this, 5);
            Preference copyHotkeyBindings = getPreferenceScreen().findPreference("__COPY_HOTKEY_BINDINGS__");
            if (copyHotkeyBindings != null)
                copyHotkeyBindings.setOnPreferenceClickListener(clickCopyHotkeyBindings);

            // Set up information labels
            GameListEntry gameEntry = owner.entry;
            // Without an entry the action listeners stay wired but the information labels keep
            // their XML values.
            if (gameEntry == null)
                return;

            String gameTitle = gameEntry.getTitle();
            Preference infoGameTitle = getPreferenceScreen().findPreference("__GAME_PROPERTIES_TITLE__");
            if (infoGameTitle != null)
                PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(infoGameTitle, gameTitle);

            String gameSerial = gameEntry.getSerial();
            Preference infoGameSerial = getPreferenceScreen().findPreference("__GAME_PROPERTIES_SERIAL__");
            if (infoGameSerial != null)
                PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(infoGameSerial, gameSerial);

            // Eight uppercase hex digits, zero-padded, so a CRC of 0x1A2B shows as "00001A2B".
            String gameCrc = String.format("%08X", gameEntry.getCRC());
            Preference infoGameCrc = getPreferenceScreen().findPreference("__GAME_PROPERTIES_CRC__");
            if (infoGameCrc != null)
                PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(infoGameCrc, gameCrc);

            String gameType = gameEntry.getType().toString();
            Preference infoGameType = getPreferenceScreen().findPreference("__GAME_PROPERTIES_TYPE__");
            if (infoGameType != null)
                PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(infoGameType, gameType);

            String gameRegion = gameEntry.getRegion().toString();
            Preference infoGameRegion = getPreferenceScreen().findPreference("__GAME_PROPERTIES_REGION__");
            if (infoGameRegion != null)
                PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(infoGameRegion, gameRegion);


            String gameCompatibilityRating = gameEntry.getCompatibilityRating().toString();
            Preference infoGameCompatibilityRating = getPreferenceScreen().findPreference("__GAME_PROPERTIES_COMPATIBILITY_RATING__");
            if (infoGameCompatibilityRating != null)
                PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(infoGameCompatibilityRating, gameCompatibilityRating);

            String gamePath = gameEntry.getPath();
            Preference infoGamePath = getPreferenceScreen().findPreference("__GAME_PROPERTIES_PATH__");
            if (infoGamePath != null)
                PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(infoGamePath, gamePath);
        }
    }

    public static abstract class BasePreferencesFragment extends PreferenceFragmentCompat {
        /**
         * Position of the added "use global setting" entry in the list dialog; the preference's
         * own entries follow from index 1.
         */
        public static final int DEFAULT_INDEX = 0;
        public final GamePropertiesFragment owner;

        public BasePreferencesFragment(GamePropertiesFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The data store and dialog listener are set before createPreferences so the new
            // preferences read and write the game store and route dialogs through this class.
            getPreferenceManager().setPreferenceDataStore(owner.settings);
            getPreferenceManager().setOnDisplayPreferenceDialogListener(this);
            createPreferences();
            // Registered so refreshPreferenceFragments can rebuild this page. Removed again in
            // onDestroyView().
            owner.preferenceFragments.add(this);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            owner.preferenceFragments.remove(this);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // Only list preferences get the custom dialog; all others use the library's default.
            if (!(preference instanceof ListPreference)) {
                super.onDisplayPreferenceDialog(preference);
                return;
            }

            ListPreference list = (ListPreference)preference;
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(list.getTitle());

            CharSequence[] origEntries = list.getEntries();
            // One slot longer than the preference's own entries, to make room for the global entry
            // at DEFAULT_INDEX.
            CharSequence[] newEntries = new CharSequence[origEntries.length + 1];
            newEntries[DEFAULT_INDEX] = getString(R.string.game_properties_use_global_setting);
            System.arraycopy(origEntries, 0, newEntries, 1, origEntries.length);

            // Shifted by one for the added entry. findIndexOfValue gives -1 when the current value
            // is not among the entry values, so that case selects the global entry at 0; a value
            // at index 2 selects position 3.
            int newIndex = list.findIndexOfValue(list.getValue()) + 1;
            DialogClickListener listener = new DialogClickListener(list);
            builder.setSingleChoiceItems(newEntries, newIndex, listener);

            builder.setNegativeButton(R.string.dialog_cancel, DialogActionListener.ACTION_0);
            builder.create()
                    .show();
        }

        /**
         * Builds this page's preferences; called from onCreatePreferences and again from
         * refreshPreferenceFragments after the screen is cleared.
         */
        public abstract void createPreferences();
    }
}
