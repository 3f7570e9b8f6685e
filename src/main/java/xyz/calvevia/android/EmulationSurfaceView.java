package xyz.calvevia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The surface the core draws into. The activity hands it every key and motion event: those of the
 * connected controllers go to the core under the device's index in the activity's controller list.
 */
public class EmulationSurfaceView extends SurfaceView {
    public EmulationSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean isGamepadDevice(InputDevice device) {
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * A real device with buttons or sticks: keyboards, gamepads and joysticks. Virtual devices (the
     * on-screen keyboard) and pure pointer devices are left out.
     */
    public static boolean isSupportedDevice(InputDevice device) {
        return !device.isVirtual()
                && (device.getSources() & (InputDevice.SOURCE_CLASS_BUTTON | InputDevice.SOURCE_CLASS_JOYSTICK)) != 0;
    }

    /**
     * Returns false when the device is not in the controller list or nothing is bound to the key,
     * so the key keeps its normal meaning (back, volume).
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP)
            return false;

        int device = ((EmulationActivity) getContext()).controllerManager.getDeviceIndex(event.getDeviceId());
        if (device < 0 || !NativeLibrary.hasAnyBindingsForControllerButton(device, event.getKeyCode()))
            return false;

        NativeLibrary.handleControllerButtonEvent(device, event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN);
        return true;
    }

    /**
     * Every joystick axis of the device is passed on each move, with its current value.
     */
    public boolean handleMotionEvent(MotionEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK) || event.getAction() != MotionEvent.ACTION_MOVE)
            return false;

        EmulationActivity.ControllerManager controllerManager = ((EmulationActivity) getContext()).controllerManager;
        int device = controllerManager.getDeviceIndex(event.getDeviceId());
        if (device < 0)
            return false;

        for (InputDevice.MotionRange range : controllerManager.devices.get(device).getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                NativeLibrary.handleControllerAxisEvent(device, range.getAxis(), event.getAxisValue(range.getAxis()));
        }
        return true;
    }
}
