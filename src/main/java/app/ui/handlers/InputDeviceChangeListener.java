/*
 * Listens for input devices being added, changed or removed, and re-syncs EmulationActivity's
 * controller state each time.
 */
package app.ui.handlers;

import android.hardware.input.InputManager;
import android.util.Log;

import xyz.calvevia.android.EmulationActivity;

// Used to keep input devices in sync
public class InputDeviceChangeListener implements InputManager.InputDeviceListener {
    public final EmulationActivity activity;

    public InputDeviceChangeListener(EmulationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInputDeviceAdded(int deviceID) {
        Log.i("EmulationActivity", String.format("InputDeviceAdded %d", deviceID));
        // The device id is only logged. Every event rebuilds the controller manager from the full
        // list of connected controllers, then refreshes the touchscreen controls.
        activity.controllerManager.update(activity.getConnectedControllers());
        activity.updateTouchscreenControls();
    }

    @Override
    public void onInputDeviceChanged(int deviceID) {
        Log.i("EmulationActivity", String.format("InputDeviceChanged %d", deviceID));
        activity.controllerManager.update(activity.getConnectedControllers());
        activity.updateTouchscreenControls();
    }

    @Override
    public void onInputDeviceRemoved(int deviceID) {
        Log.i("EmulationActivity", String.format("InputDeviceRemoved %d", deviceID));
        activity.controllerManager.update(activity.getConnectedControllers());
        activity.updateTouchscreenControls();
    }
}
