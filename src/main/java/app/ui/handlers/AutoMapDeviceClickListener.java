/*
 * Starts controller auto-mapping for one pad from a preference click. The click builds a
 * ControllerAutoMapper for the fragment's pad index and scans the system input devices for
 * connected gamepads that pass both EmulationSurfaceView checks. It then shows either a "no
 * devices" notice or a pick list of device names. The chosen list position, the device list and
 * the mapper all go to ActionClickListener, so the names and the devices must stay in the same
 * order.
 */
package app.ui.handlers;

import android.view.InputDevice;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.kunpo88.baba2.say.R;

import java.util.ArrayList;

import xyz.calvevia.android.ControllerAutoMapper;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationSurfaceView;

public final class AutoMapDeviceClickListener implements Preference.OnPreferenceClickListener, ControllerAutoMapper.Host {
	public final androidx.preference.ListPreference listPreference;
	public final ControllerSettingsFragment.PadSettingsFragment settingsFragment;

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		ControllerSettingsFragment.PadSettingsFragment fragment = this.settingsFragment;
		
		// The mapper's host is a new listener for the same fragment and list preference.
		ControllerAutoMapper controllerAutoMapper = new ControllerAutoMapper(fragment.requireContext(), fragment.padIndex,
				new AutoMapDeviceClickListener(fragment, this.listPreference, 1));
				
		ArrayList arrayList = new ArrayList();
		for (int id : InputDevice.getDeviceIds()) {
			// getDevice can return null for an id whose device went away after getDeviceIds was
			// read, hence the null test.
			InputDevice device = InputDevice.getDevice(id);
			if (device != null && EmulationSurfaceView.isGamepadDevice(device) && EmulationSurfaceView.isSupportedDevice(device)) {
				arrayList.add(device);
			}
		}

		if (arrayList.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(controllerAutoMapper.context);
			builder.setMessage(R.string.controller_auto_mapping_no_devices);
			// ACTION_2 handles "OK"
			builder.setPositiveButton(R.string.android_progress_callback_ok, DialogActionListener.ACTION_2);
			builder.create().show();
		} else {
			// deviceNames[i] is the name of arrayList[i], so the dialog's item index picks the
			// matching device.
			String[] deviceNames = new String[arrayList.size()];
			for (int i = 0; i < arrayList.size(); i++) {
				deviceNames[i] = ((InputDevice) arrayList.get(i)).getName();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(controllerAutoMapper.context);
			builder.setTitle(R.string.controller_auto_mapping_select_device);
			ActionClickListener listener = new ActionClickListener(controllerAutoMapper, arrayList);
			builder.setItems(deviceNames, listener);
			builder.create().show();
		}
		// true tells the preference framework that the click was handled.
		return true;
	}

	public AutoMapDeviceClickListener(ControllerSettingsFragment.PadSettingsFragment padSettingsFragment,
			androidx.preference.ListPreference listPreference, int action) {
		this.settingsFragment = padSettingsFragment;
		this.listPreference = listPreference;
	}
}
