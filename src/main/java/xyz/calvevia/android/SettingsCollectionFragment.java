/*
 * Builds a tabbed settings screen: a ViewPager2 with eight pages, and a TabLayout linked to it
 * through TabLayoutMediator, with SettingsEventHandler labelling the tabs. SettingsPagerAdapter
 * maps each position to a page. Four pages inflate preference XML, and the memory-card, BIOS and
 * advanced pages add preferences in code. The BIOS page lists files in the data directory's "bios"
 * folder that NativeLibrary can describe. It rebuilds that list after a successful import arrives
 * through onActivityResult.
 */
package xyz.calvevia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.kunpo88.baba2.say.R;

import app.ui.handlers.BiosPreferenceListener;
import app.ui.handlers.GameDirectoriesFragment;
import app.ui.handlers.SettingsEventHandler;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;

public class SettingsCollectionFragment extends Fragment {
	public ViewPager2 viewPager;
	public SettingsPagerAdapter pagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_collection, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The adapter is given this fragment, so the pages it creates follow this fragment's
		// lifecycle.
		this.pagerAdapter = new SettingsPagerAdapter(this);

		this.viewPager = view.findViewById(R.id.view_pager);
		this.viewPager.setAdapter(this.pagerAdapter);

		TabLayout tabLayout = view.findViewById(R.id.tab_layout);
		TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, this.viewPager, new SettingsEventHandler(this));
		// attach must come after setAdapter, because TabLayoutMediator throws if the ViewPager2
		// has no adapter yet.
		mediator.attach();
	}

	public static final int DEFAULT_INDEX = 0;

	public static class SettingsPagerAdapter extends FragmentStateAdapter {
		public SettingsPagerAdapter(Fragment fragment) {
			super(fragment);
		}

		@Override
		public Fragment createFragment(int position) {
			// Positions 0 to 7 each map to one page and must agree with getItemCount's 8. Any
			// other position gets a blank Fragment.
			switch (position) {
				case 0:
					return new PreferenceXmlFragment(R.xml.general_preferences);
				case 1:
					return new PreferenceXmlFragment(R.xml.system_preferences);
				case 2:
					return new PreferenceXmlFragment(R.xml.graphics_preferences);
				case 3:
					return new PreferenceXmlFragment(R.xml.audio_preferences);
				case 4:
					return new MemoryCardPreferencesFragment();
				case 5:
					return new GameDirectoriesFragment();
				case 6:
					return new BiosPreferencesFragment();
				case 7:
					return new AdvancedPreferencesFragment();
			}
			return new Fragment();
		}

		@Override
		public int getItemCount() {
			return 8;
		}
	}

	public static class PreferenceXmlFragment extends PreferenceFragmentCompat {
		public int xmlResId;

		/**
		 * The framework uses this no-argument constructor to recreate the page, so the resource id
		 * must also be stored in the arguments.
		 */
		public PreferenceXmlFragment() {
		}

		public PreferenceXmlFragment(int xmlResId) {
			this.xmlResId = xmlResId;
			Bundle arguments = new Bundle();
			// This key must match the one read back in onCreatePreferences.
			arguments.putInt("xmlResId", xmlResId);
			setArguments(arguments);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// A page restored through the empty constructor takes its resource id from its arguments.
			this.xmlResId = requireArguments().getInt("xmlResId");
			setPreferencesFromResource(this.xmlResId, rootKey);
		}
	}

	public static class MemoryCardPreferencesFragment extends PreferenceFragmentCompat {
		public static final int UNUSED_DEFAULT = 0;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.memory_card_preferences, rootKey);

			// For the "Create New Memory Card" button.
			Preference createCard = getPreferenceScreen().findPreference("__CREATE_NEW_MEMORY_CARD__");
			// If the XML has no preference with this key, no click handler is attached.
			if (createCard != null) {
				createCard.setOnPreferenceClickListener(new SettingsEventHandler(this));
			}

			// One category is built per slot. Slot 1, for example, gets the switch key
			// "MemoryCards/Slot1_Enable".
			for (int i = 1; i <= 2; i++) {
				PreferenceCategory category = new PreferenceCategory(this.requireContext(), null);
				category.setTitle(this.requireContext().getString(R.string.memory_card_category_title, i));
				category.setIconSpaceReserved(false);
				getPreferenceScreen().addPreference(category);

				// Memory card enabled toggle
				Preference enabled = new SwitchPreferenceCompat(this.requireContext(), null);
				enabled.setKey(String.format("MemoryCards/Slot%d_Enable", i));
				enabled.setDefaultValue(i <= 2);
				enabled.setTitle(R.string.memory_card_enabled);
				enabled.setSummary(R.string.memory_card_enabled_summary);
				enabled.setIconSpaceReserved(false);
				category.addPreference(enabled);

				// Memory card name selector
				MemoryCardNamePreference name = new MemoryCardNamePreference(this.requireContext());
				name.setTitle(R.string.memory_card_name);
				// The slot number is passed to the name selector, so each selector belongs to its
				// own card.
				name.setSlot(i);
				category.addPreference(name);
			}
		}
	}

	public static class AdvancedPreferencesFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.advanced_preferences, rootKey);

			// The device line is the manufacturer and device name joined by a space.
			PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(getPreferenceScreen(), "__DEVICE_INFO__", String.format("%s %s", Build.MANUFACTURER, Build.DEVICE));
			String driverInfo = NativeLibrary.getDriverInfo();
			// When NativeLibrary has no driver information, a localized "unavailable" text is
			// shown instead.
			PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(getPreferenceScreen(), "__DRIVER_INFO__", driverInfo == null ? this.requireContext().getString(R.string.settings_driver_info_unavailable) : driverInfo);
		}
	}

	public static class BiosPreferencesFragment extends PreferenceFragmentCompat {
		public static final int UNUSED_DEFAULT = 0;
		/**
		 * The request code an import must come back with. Results for any other code go to the
		 * superclass unchanged.
		 */
		public int REQUEST_IMPORT_BIOS = 1;
		public ArrayList<RadioButtonPreference> biosPreferences = new ArrayList<>();

		@Override
		public void onActivityResult(int request, int result, Intent data) {
			if (request != REQUEST_IMPORT_BIOS) {
				super.onActivityResult(request, result, data);
				return;
			}
			// The list is rebuilt only after a successful import, so a cancelled or failed pick
			// leaves it as it was.
			if (result == Activity.RESULT_OK && NativeLibrary.importBIOS(this.requireContext(), data.getData())) {
				refreshBiosList();
			}
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// The screen is created empty in code instead of from XML, and refreshBiosList fills
			// it.
			setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this.requireContext()));
			refreshBiosList();
		}

		public final void refreshBiosList() {
			// Clearing both the screen and the list first means a refresh replaces the entries
			// instead of appending duplicates.
			getPreferenceScreen().removeAll();
			this.biosPreferences.clear();

			// First, add the import preference.
			Preference importBios = new Preference(this.requireContext());
			importBios.setTitle(R.string.settings_import_bios);
			importBios.setSummary(R.string.settings_summary_import_bios);
			importBios.setIcon(android.R.drawable.ic_input_add);
			importBios.setOnPreferenceClickListener(new SettingsEventHandler(this));
			getPreferenceScreen().addPreference(importBios);

			final String biosDirPath = Paths.get(NativeLibrary.getDataDirectory(), "bios").toAbsolutePath().toString();
			// A null value means no BIOS has been chosen, so no radio button starts checked.
			final String selectedBIOSFilename = getPreferenceManager().getSharedPreferences().getString("Filenames/BIOS", null);
			// Each file in the BIOS directory that is a valid BIOS is listed.
			File[] biosFiles = new File(biosDirPath).listFiles();
			// listFiles returns null when the directory is missing or unreadable. The screen then
			// holds only the import entry.
			if (biosFiles == null) return;
			for (File biosFile : biosFiles) {
				// A null description means the native code does not recognise the file as a BIOS,
				// so the file is skipped.
				String biosDescription = NativeLibrary.getBIOSDescription(biosFile.getAbsolutePath());
				if (biosDescription != null) {
					String filename = biosFile.getName();
					RadioButtonPreference preference = new RadioButtonPreference(this.requireContext(), null);

					final boolean selected = filename.equals(selectedBIOSFilename);
					preference.setTitle(biosDescription);
					preference.setSummary(filename);
					preference.setChecked(selected);
					preference.setOnPreferenceClickListener(new BiosPreferenceListener(this, filename));
					// The icon comes from the description's prefix; for example, "Japan …" gets
					// the Japanese flag. Any other prefix gets the help icon.
					if (biosDescription.startsWith("USA")) {
						preference.setIcon(R.drawable.flag_us);
					} else if (biosDescription.startsWith("Europe")) {
						preference.setIcon(R.drawable.flag_eu);
					} else if (biosDescription.startsWith("Japan")) {
						preference.setIcon(R.drawable.flag_jp);
					} else {
						preference.setIcon(R.drawable.ic_baseline_help_24);
					}
					getPreferenceScreen().addPreference(preference);
					// The list keeps every radio button shown, in directory-listing order,
					// alongside the screen's own copy.
					this.biosPreferences.add(preference);
				}
			}
		}
	}
}
