package app.ui.handlers;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.kunpo88.baba2.say.R;

/**
 * Waits for a key press or an axis moving past half its range and stores it under the row's key,
 * in the forms ControllerAutoMapper writes: "<descriptor>/Button<code>", "<descriptor>/+Axis<n>"
 * or "<descriptor>/-Axis<n>". A sensor can be chosen instead, or the binding cleared.
 */
public class ControllerBindingDialog extends AlertDialog {
    public static final float AXIS_THRESHOLD = 0.5f;

    public final String settingKey;
    public String binding;

    public ControllerBindingDialog(Context context, String displayName, String settingKey) {
        super(context);
        this.settingKey = settingKey;

        setTitle(displayName);
        setMessage(context.getString(R.string.controller_binding_dialog_message));
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_controller_binding, null);
        view.findViewById(R.id.sensor_button).setOnClickListener(new ButtonClickListener(this));
        setView(view);
        setButton(BUTTON_NEUTRAL, context.getString(R.string.controller_binding_clear), new SensorBindingClickListener(this, 1));
        setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_cancel), new SensorBindingClickListener(this, 0));
        // Keys reach the listener before the dialog's buttons can take them.
        setOnKeyListener(new DialogKeyListener(this));
    }

    /**
     * Stores the binding; null removes it.
     */
    public void saveBinding() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(settingKey, binding).commit();
    }

    /**
     * A key from an input device is bound when it is released, so the release does not reach the
     * screen below. Keys without a device get the default handling (back cancels).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return event.getDevice() != null || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        InputDevice device = event.getDevice();
        if (device == null)
            return super.onKeyUp(keyCode, event);

        binding = String.format("%s/Button%d", device.getDescriptor(), keyCode);
        saveBinding();
        dismiss();
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        InputDevice device = event.getDevice();
        if (device == null || (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0)
            return super.onGenericMotionEvent(event);

        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            final float value = event.getAxisValue(range.getAxis());
            if (Math.abs(value) >= AXIS_THRESHOLD) {
                binding = String.format("%s/%cAxis%d", device.getDescriptor(), (value < 0) ? '-' : '+', range.getAxis());
                saveBinding();
                dismiss();
                return true;
            }
        }
        return true;
    }
}
