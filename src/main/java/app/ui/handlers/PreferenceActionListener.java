/*
 * Click handler for the action items of the per-game properties screen, with the action fixed at
 * construction. Each branch works on host.owner, the GamePropertiesFragment. Actions 0 and 1 apply
 * a preset with a false or true flag, and 2 deletes the per-game settings file and reloads it.
 * Action 3 copies the global system, graphics and advanced settings, 4 copies the controllers of
 * both ports, and any other value copies hotkey bindings. Each branch returns true, reporting the
 * click as handled.
 */
package app.ui.handlers;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.kunpo88.baba2.say.R;

import java.io.File;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.GamePropertiesFragment;
import xyz.calvevia.android.HotkeyInfo;
import xyz.calvevia.android.NativeLibrary;

/**
 * Listens for click on preference items.
 */
public final class PreferenceActionListener implements Preference.OnPreferenceClickListener {
	
	/**
	 * Values 0 to 4 select their own branches, and any other value takes the hotkey-copy branch.
	 */
	public final int action;
	public final GamePropertiesFragment.SummaryPreferencesFragment host;
	
	public PreferenceActionListener(GamePropertiesFragment.SummaryPreferencesFragment host, int action) {
		this.action = action;
		this.host = host;
	}
	
	@Override
	public final boolean onPreferenceClick(Preference pref) {
        switch (action) {
        	case 0:
        		GamePropertiesFragment.applyPreset(host.owner, false);
        		return true;
    		case 1:
    			GamePropertiesFragment.applyPreset(host.owner, true);
        		return true;
        	case 2: {
        		// Delete the per-game settings file and reload
        		GamePropertiesFragment fragment = host.owner;
        		// A failure while deleting, reloading or refreshing is only logged, with no toast,
        		// and the click still counts as handled.
        		try {
        			File file = new File(fragment.settings.filePath);
        			if (file.exists()) {
        				file.delete();
        			}
        			// The reload runs before refreshPreferenceFragments so that the refreshed
        			// screens show the reloaded settings.
        			fragment.settings.load();
        			fragment.refreshPreferenceFragments();
        			Toast.makeText(fragment.requireContext(), R.string.game_properties_settings_cleared, Toast.LENGTH_LONG).show();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		return true;
        	}
        	case 3: {
        		// Copy the global settings into the per-game settings
        		GamePropertiesFragment fragment = host.owner;
        		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
        		fragment.copySettingsFromXml(defaultSharedPreferences, R.xml.system_game_settings_preferences);
        		fragment.copySettingsFromXml(defaultSharedPreferences, R.xml.graphics_game_settings_preferences);
        		fragment.copySettingsFromXml(defaultSharedPreferences, R.xml.advanced_game_settings_preferences);
        		fragment.refreshPreferenceFragments();
        		Toast.makeText(fragment.requireContext(), R.string.game_properties_settings_copied, Toast.LENGTH_LONG).show();
        		return true;
        	}
        	case 4: {
        		// Copy the controller types and bindings of both ports
        		GamePropertiesFragment fragment = host.owner;
        		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
        		// Ports are numbered from 1, so the loop covers ports 1 and 2.
        		for (int port = 1; port <= 2; port++) {
        			String typeKey = ControllerSettingsFragment.getPadTypeKey(port);
        			String type = ControllerSettingsFragment.getPadType(defaultSharedPreferences, port);
        			// The type is written even when it is "None", so the game holds an explicit
        			// entry for that port. Only the binding copy is skipped.
        			fragment.settings.putString(typeKey, type);
        			if (!type.equals("None")) {
        				// Port 2 gives the prefix "Pad2/", so each bind name becomes a key of the
        				// form "Pad2/" followed by the name.
        				String prefix = String.format("Pad%d/", Integer.valueOf(port));
        				String[] padBindNames = NativeLibrary.getPadBindNames(type);
        				// A null name list from NativeLibrary copies no bindings for that port.
        				if (padBindNames != null) {
        					for (String bindName : padBindNames) {
        						fragment.copySetting(defaultSharedPreferences, prefix + bindName);
        					}
        				}
        				// Only the DualShock2 type also has an AxisScale setting to copy.
        				if (type.equals("DualShock2")) {
        					fragment.copySetting(defaultSharedPreferences, prefix + "AxisScale");
        				}
        			}
        		}
        		fragment.refreshPreferenceFragments();
        		Toast.makeText(fragment.requireContext(), R.string.game_properties_controller_bindings_copied, Toast.LENGTH_LONG).show();
        		return true;
        	}
        	default: {
        		GamePropertiesFragment fragment = host.owner;
        		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
        		HotkeyInfo[] hotkeyInfoList = NativeLibrary.getHotkeyInfoList();
        		// With no hotkey list, nothing is copied, refreshed or announced, but the click
        		// still counts as handled.
        		if (hotkeyInfoList != null) {
        			for (HotkeyInfo hotkeyInfo : hotkeyInfoList) {
        				fragment.copySetting(defaultSharedPreferences, hotkeyInfo.getBindingConfigKey());
        			}
        			fragment.refreshPreferenceFragments();
        			Toast.makeText(fragment.requireContext(), R.string.game_properties_hotkey_bindings_copied, Toast.LENGTH_LONG).show();
        		}
        		return true;
        	}
        }
	}
}
