/*
 * Builds the controller settings screen as a four-page tabbed pager: a touchscreen page, one page
 * each for pads 1 and 2, and a hotkey page. Each page fragment gets the outer fragment and appends
 * the binding rows it creates to the shared bindingPreferences list. Pad pages read the pad type
 * stored under a "Pad<n>/Type" key and ask NativeLibrary which bindings and vibration motors that
 * type has, then build rows from the answer. The touchscreen page reads touchscreenOverlay and
 * viewClickListener once, when it builds its screen, so both must be set before then.
 */
package xyz.calvevia.android;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.ui.handlers.SettingsEventHandler;
import app.ui.handlers.ControllerBindingsListener;
import app.ui.handlers.AutoMapDeviceClickListener;
import app.ui.handlers.EmulationMenuClickListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ControllerSettingsFragment extends Fragment
{

	/**
	 * Shared by all pages: pad and hotkey pages append each ControllerBindingPreference they build
	 * here, and clearPadPreferences takes a pad's rows out again.
	 */
	public final ArrayList<ControllerBindingPreference> bindingPreferences = new ArrayList<>();
	
	public ControllerPageListener pageListener;
	/**
	 * Only checked for null; when it is absent, the touchscreen page disables its three editing
	 * actions.
	 */
	public TouchscreenControllerOverlay touchscreenOverlay;
	/**
	 * Read only when the touchscreen page builds its screen, so setting it afterwards does not
	 * reach a page that is already built.
	 */
	public Preference.OnPreferenceChangeListener viewClickListener;

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(com.kunpo88.baba2.say.R.layout.fragment_controller_settings, container, false);
	}
	
	public static final int INITIAL_TAB = 0;
	
	
	public ControllerPagerAdapter pagerAdapter;
	
	public ViewPager2 viewPager;
	
	/**
	 * The adapter is set on the pager before the mediator attaches, because
	 * TabLayoutMediator.attach() throws when the ViewPager2 has no adapter; the handler is then
	 * asked to configure each tab.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		pagerAdapter = new ControllerPagerAdapter(this, 0);
		viewPager = view.findViewById(com.kunpo88.baba2.say.R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);
		
		TabLayout tabLayout = view.findViewById(com.kunpo88.baba2.say.R.id.tab_layout);
		
		new TabLayoutMediator(tabLayout, viewPager, new SettingsEventHandler(this))
				.attach();
	}
	
	
	public static class ControllerPagerAdapter extends FragmentStateAdapter
	{
		
		public final ControllerSettingsFragment controllerFragment;
		
		public ControllerPagerAdapter(ControllerSettingsFragment fragment, int unused)
		{
			super(fragment);
			this.controllerFragment = fragment;
		}
		
		@Override
		public int getItemCount()
		{
			return 4;
		}
		
		/**
		 * Position 0 is the touchscreen page, and 1 and 2 become pad pages that use the position
		 * as their pad index, so their keys read "Pad1/…" and "Pad2/…". Any higher position falls
		 * through to the hotkey page.
		 */
		@Override
		public Fragment createFragment(int position)
		{
			if (position == 0)
			{
				return new TouchscreenSettingsFragment(controllerFragment);
			} else if (position <= 2)
			{
				return new PadSettingsFragment(controllerFragment, position);
			}
			return new HotkeyPreferenceFragment(controllerFragment);
		}
	}
	
	public interface ControllerPageListener { }
	
	/**
	 * Settings page for pad number padIndex. Its three categories are kept in fields so that
	 * populatePad can fill them and clearPadPreferences can empty them after onCreatePreferences
	 * has added them.
	 */
	public static class PadSettingsFragment extends PreferenceFragmentCompat{
		
		public static final int DEFAULT_PAD_INDEX = 0;
		public final ControllerSettingsFragment controllerFragment;
		public final int padIndex;
		
		public PreferenceCategory bindingCategory;
		public PreferenceCategory vibrationCategory;
		public PreferenceCategory settingsCategory;
		
		public PadSettingsFragment(ControllerSettingsFragment controllerFragment, int padIndex)
		{
			this.controllerFragment = controllerFragment;
			this.padIndex = padIndex;
		}
		
		
		
		/**
		 * Builds the screen in code, in this on-screen order: type selector, automatic mapping,
		 * clear bindings, then three empty categories. populatePad has to run last because it
		 * writes into the category fields assigned here.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
			setPreferenceScreen(screen);
			
			PreferenceGroup categoryList = getPreferenceScreen();
			final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
			String padType = getPadType(sharedPreferences, padIndex);
			
			
			ListPreference controllerTypePreference = new ListPreference(requireContext(), null);
			controllerTypePreference.setEntries(com.kunpo88.baba2.say.R.array.settings_controller_type_entries);
			controllerTypePreference.setEntryValues(com.kunpo88.baba2.say.R.array.settings_controller_type_values);
			// Uses the same key that getPadType reads. The value is set explicitly so the list
			// shows the resolved default even when nothing is stored yet.
			controllerTypePreference.setKey(getPadTypeKey(padIndex));
			controllerTypePreference.setValue(padType);
			controllerTypePreference.setTitle(com.kunpo88.baba2.say.R.string.settings_controller_type);
			controllerTypePreference.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
			controllerTypePreference.setIconSpaceReserved(false);
			controllerTypePreference.setOnPreferenceChangeListener(new ControllerBindingsListener(
					this,
					0
			));
			categoryList.addPreference(controllerTypePreference);
			
			Preference autoMappingPreference = new Preference(requireContext());
			autoMappingPreference.setTitle(com.kunpo88.baba2.say.R.string.controller_settings_automatic_mapping);
			autoMappingPreference.setSummary(com.kunpo88.baba2.say.R.string.controller_settings_summary_automatic_mapping);
			autoMappingPreference.setIconSpaceReserved(false);
			autoMappingPreference.setOnPreferenceClickListener(new AutoMapDeviceClickListener(
					this,
					controllerTypePreference,
					0
			));
			categoryList.addPreference(autoMappingPreference);
		
			Preference clearBindingsPreference = new Preference(requireContext());
			clearBindingsPreference.setTitle(com.kunpo88.baba2.say.R.string.controller_settings_clear_controller_bindings);
			clearBindingsPreference.setSummary(com.kunpo88.baba2.say.R.string.controller_settings_summary_clear_controller_bindings);
			clearBindingsPreference.setIconSpaceReserved(false);
			clearBindingsPreference.setOnPreferenceClickListener(new ControllerBindingsListener(
					this,
					1
			));
			categoryList.addPreference(clearBindingsPreference);
			
			bindingCategory = new PreferenceCategory(requireContext(), null);
			bindingCategory.setTitle(com.kunpo88.baba2.say.R.string.controller_settings_category_bindings);
			bindingCategory.setIconSpaceReserved(false);
			categoryList.addPreference(bindingCategory);
			
			vibrationCategory = new PreferenceCategory(requireContext(), null);
			vibrationCategory.setTitle(com.kunpo88.baba2.say.R.string.controller_settings_category_vibration);
			vibrationCategory.setIconSpaceReserved(false);
			categoryList.addPreference(vibrationCategory);
			
			settingsCategory = new PreferenceCategory(requireContext(), null);
			settingsCategory.setTitle(com.kunpo88.baba2.say.R.string.controller_settings_category_settings);
			settingsCategory.setIconSpaceReserved(false);
			categoryList.addPreference(settingsCategory);
			
			populatePad(padType);
		}
		
		/**
		 * Only ControllerBindingPreference rows are touched: each one's key is removed through
		 * editor and its shown value is set to null, while seek bars stay as they are. Exceptions
		 * from remove are swallowed so the loop goes on. The caller must still commit or apply
		 * editor for the removals to be stored.
		 */
		public static void removeBindings(SharedPreferences.Editor editor, PreferenceCategory category)
		{
			for (int i = 0; i < category.getPreferenceCount(); i++)
			{
				Preference pref = category.getPreference(i);
				if (pref instanceof ControllerBindingPreference)
				{
					ControllerBindingPreference bindingPref = (ControllerBindingPreference) pref;
					try
					{
						editor.remove(bindingPref.getKey());
					}
					catch (Exception e)
					{
						// Failures to remove the stored key are ignored
					}
					bindingPref.setValue(null);
				}
			}
		}
		
		/**
		 * Only appends rows and never removes any, so calling it again without clearPadPreferences
		 * doubles the rows and the shared list entries. Each native binding name gets a key
		 * "Pad<n>/<name>"; for example, pad 1 and the name "Up" give "Pad1/Up". A null binding
		 * list adds no binding rows.
		 */
		@SuppressLint("DefaultLocale")
		public final void populatePad(final String padType)
		{
			final PreferenceGroup category = getPreferenceScreen();
			final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
			final String[] bindings = NativeLibrary.getPadBindNames(padType);
			final int vibration = NativeLibrary.getPadVibrationCapabilities(padType);
			
			if (bindings != null)
			{
				for (String binding : bindings)
				{
					ControllerBindingPreference pref = new ControllerBindingPreference(requireContext(), null);
					pref.bindingName = binding;
					pref.displayName = binding;
					pref.bindingMode = 1;
					pref.bindingType = 1;
					pref.setKey(String.format("Pad%d/%s", padIndex, binding));
					pref.updateValue();
					bindingCategory.addPreference(pref);
					controllerFragment.bindingPreferences.add(pref);
				}
			}
			
			// With two motors, each motor gets a binding row followed by its own scale slider:
			// 0.25x to 4.0x in steps of 0.1, default 1.0x.
			if (vibration == NativeLibrary.PAD_VIBRATION_CAPABILITIES_LARGE_SMALL_MOTORS)
			{
				ControllerBindingPreference largeMotor = new ControllerBindingPreference(requireContext(), null);
				largeMotor.setupPadBinding(padIndex, "LargeMotor", getString(com.kunpo88.baba2.say.R.string.binding_large_motor));
				vibrationCategory.addPreference(largeMotor);
				controllerFragment.bindingPreferences.add(largeMotor);
				
				vibrationCategory.addPreference(createScaleSeekBar(
						String.format("Pad%d/LargeMotorScale", padIndex),
						com.kunpo88.baba2.say.R.string.settings_large_motor_vibration_scale,
						0.25f, 4.0f, 0.1f, 1.0f, "%.2fx"
				));
				
				ControllerBindingPreference smallMotor = new ControllerBindingPreference(requireContext(), null);
				smallMotor.setupPadBinding(padIndex, "SmallMotor", getString(com.kunpo88.baba2.say.R.string.binding_small_motor));
				vibrationCategory.addPreference(smallMotor);
				controllerFragment.bindingPreferences.add(smallMotor);
				
				vibrationCategory.addPreference(createScaleSeekBar(
						String.format("Pad%d/SmallMotorScale", padIndex),
						com.kunpo88.baba2.say.R.string.settings_small_motor_vibration_scale,
						0.25f, 4.0f, 0.1f, 1.0f, "%.2fx"
				));
			}
			else if (vibration == NativeLibrary.PAD_VIBRATION_CAPABILITIES_SINGLE_MOTOR)
			{
				// A single motor gets a binding row with a fixed title and no slider, placed in
				// the settings category. Any other capability value adds no vibration rows.
				ControllerBindingPreference motor = new ControllerBindingPreference(requireContext(), null);
				motor.setupPadBinding(padIndex, "Motor", "Vibration Motor");
				settingsCategory.addPreference(motor);
				controllerFragment.bindingPreferences.add(motor);
			}
			
			// padType must not be null here. The axis slider (0.25x to 2.0x, step 0.01, default
			// 1.0x) lands after the binding rows.
			if (padType.equals("DualShock2"))
			{
				bindingCategory.addPreference(createScaleSeekBar(
						String.format("Pad%d/AxisScale", padIndex),
						com.kunpo88.baba2.say.R.string.settings_axis_scale,
						0.25f, 2.0f, 0.01f, 1.0f, "%.2fx"
				));
			}
		}
		
		/**
		 * Returns a detached row for the caller to add. label is resolved as a string resource id,
		 * and def is the value used while key has nothing stored. Under String.format, "%.2fx"
		 * shows 1.5 as "1.50x".
		 */
		public final FloatSeekBarPreference createScaleSeekBar(String key, int label, float min, float max, float step, float def, String format)
		{
			String labelStr = getResources().getString(label);
			FloatSeekBarPreference pref = new FloatSeekBarPreference(requireContext(), null);
			pref.setKey(key);
			pref.setTitle(labelStr);
			pref.setIconSpaceReserved(false);
			pref.minValue = min;
			pref.maxValue = max;
			pref.step = step;
			pref.setDefaultValue(def);
			pref.format = format;
			return pref;
		}

		
		/**
		 * Each category's rows leave the shared list before removeAll, because
		 * getPreferenceCount() drops to 0 after removeAll. Seek bars are not in the list, so
		 * removing them there does nothing. The type selector and action rows sit directly on the
		 * screen and stay.
		 */
		public final void clearPadPreferences()
		{
			for (int i = 0; i < bindingCategory.getPreferenceCount(); i++) controllerFragment.bindingPreferences
					.remove(bindingCategory.getPreference(i));
			bindingCategory.removeAll();
			for (int i = 0; i < vibrationCategory.getPreferenceCount(); i++) controllerFragment.bindingPreferences
					.remove(vibrationCategory.getPreference(i));
			vibrationCategory.removeAll();
			for (int i = 0; i < settingsCategory.getPreferenceCount(); i++) controllerFragment.bindingPreferences
					.remove(settingsCategory.getPreference(i));
			settingsCategory.removeAll();
		}
	}
	
	
	
	/**
	 * One binding row per hotkey from NativeLibrary, grouped by each hotkey's category name; a
	 * null list gives an empty screen.
	 */
	public static class HotkeyPreferenceFragment extends PreferenceFragmentCompat
	{
		public final HotkeyInfo[] hotkeys;
		public final ControllerSettingsFragment controllerFragment;
		
		public HotkeyPreferenceFragment(ControllerSettingsFragment controllerFragment)
		{
			this.controllerFragment = controllerFragment;
			hotkeys = NativeLibrary.getHotkeyInfoList();
		}
		
		
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
			
			if (hotkeys != null)
			{
				// Hotkeys with the same category name share one group. Groups appear in the order
				// of their first hotkey, and rows keep list order within a group.
				Map<String, PreferenceCategory> categories = new HashMap<>();
				
				for (HotkeyInfo hotkey : hotkeys)
				{
					PreferenceCategory category = null;
					if (categories.containsKey(hotkey.getCategory()))
					{
						category = categories.get(hotkey.getCategory());
					}
					
					if (category == null)
					{
						category = new PreferenceCategory(requireContext(), null);
						category.setTitle(hotkey.getCategory());
						category.setIconSpaceReserved(false);
						categories.put(hotkey.getCategory(), category);
						screen.addPreference(category);
					}
					
					ControllerBindingPreference pref = new ControllerBindingPreference(requireContext(), null);
					pref.bindingName = hotkey.getName();
					pref.displayName = hotkey.getDisplayName();
					pref.bindingMode = 1;
					// Keyed by the hotkey's own config key rather than a "Pad<n>/" key, with
					// binding type 3 where pad rows use 1.
					pref.bindingType = 3;
					pref.setKey(hotkey.getBindingConfigKey());
					pref.updateValue();
					category.addPreference(pref);
					controllerFragment.bindingPreferences.add(pref);
				}
			}
			setPreferenceScreen(screen);
		}
	}
	
	
	
	public static class TouchscreenSettingsFragment extends PreferenceFragmentCompat
	{
		public final ControllerSettingsFragment controllerFragment;
		
		public TouchscreenSettingsFragment(ControllerSettingsFragment controllerFragment)
		{
			this.controllerFragment = controllerFragment;
		}
		
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			setPreferencesFromResource(com.kunpo88.baba2.say.R.xml.touchscreen_controller_preferences, rootKey);
			
			// Checked once: an overlay set after this page is built does not enable the three
			// actions.
			boolean touchscreenEnabled = controllerFragment.touchscreenOverlay != null;
			setPreferenceEnabled("TouchscreenController/AddRemoveButtons", touchscreenEnabled);
			setPreferenceEnabled("TouchscreenController/EditPositions", touchscreenEnabled);
			setPreferenceEnabled("TouchscreenController/EditScale", touchscreenEnabled);
			
			
			// Each action gets its own handler, told apart by 0, 1 or 2. A key missing from the
			// XML leaves that action without a handler.
			EmulationMenuClickListener2 addRemoveButtonsListener = new EmulationMenuClickListener2(this, 0);
			Preference addRemoveButtons = getPreferenceScreen().findPreference("TouchscreenController/AddRemoveButtons");
			if (addRemoveButtons != null)
			{
				addRemoveButtons.setOnPreferenceClickListener(addRemoveButtonsListener);
			}
			
			EmulationMenuClickListener2 editPositionsListener = new EmulationMenuClickListener2(this, 1);
			Preference editPositions = getPreferenceScreen().findPreference("TouchscreenController/EditPositions");
			if (editPositions != null)
			{
				editPositions.setOnPreferenceClickListener(editPositionsListener);
			}
			
			EmulationMenuClickListener2 editScaleListener = new EmulationMenuClickListener2(this, 2);
			Preference editScale = getPreferenceScreen().findPreference("TouchscreenController/EditScale");
			if (editScale != null)
			{
				editScale.setOnPreferenceClickListener(editScaleListener);
			}
			
			Preference viewPreference = getPreferenceScreen().findPreference("TouchscreenController/View");
			if (viewPreference != null && controllerFragment.viewClickListener != null)
			{
				viewPreference.setOnPreferenceChangeListener(controllerFragment.viewClickListener);
			}
		}
		
		/**
		 * Keys that are not on the screen are ignored, and setEnabled runs only when the state
		 * differs.
		 */
		public final void setPreferenceEnabled(String key, boolean enabled) {
			Preference pref = getPreferenceScreen().findPreference(key);
			if (pref != null && pref.isEnabled() != enabled)
			{
				pref.setEnabled(enabled);
			}
		}
	}
	
	/**
	 * Index 1 defaults to "DualShock2" and any other index to "None"; for example, index 2 with
	 * nothing stored returns "None".
	 */
	public static String getPadType(SharedPreferences prefs, int index)
	{
		final String defaultType = (index == 1)
				? "DualShock2"
				: "None";
		return prefs.getString(getPadTypeKey(index), defaultType);
	}
	
	/**
	 * Key shared by getPadType and the type list; index 2 gives "Pad2/Type".
	 */
	public static String getPadTypeKey(int index)
	{
		return String.format("Pad%d/Type", index);
	}
}
