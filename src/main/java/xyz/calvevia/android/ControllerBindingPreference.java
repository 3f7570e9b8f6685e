package xyz.calvevia.android;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.InputDevice;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.kunpo88.baba2.say.R;

import java.util.ArrayList;

import app.ui.handlers.ControllerBindingDialog;
import app.ui.handlers.DialogClickListener;
import app.ui.handlers.DismissCallback;
import app.ui.handlers.VibrationTestListener;

/**
 * One binding row: a pad button or axis, a vibration motor or a hotkey. Its summary shows the
 * stored binding; a click opens the binding dialog, or for a motor the list of vibrators.
 */
public class ControllerBindingPreference extends Preference {
    public static final int TYPE_MOTOR = 2;

    public String bindingName;
    public String displayName;
    public int bindingMode;
    /**
     * 1 is a pad button or axis, 2 a vibration motor (setupPadBinding) and 3 a hotkey.
     */
    public int bindingType;

    public ControllerBindingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIconSpaceReserved(false);
    }

    /**
     * Makes this row the motor "name" of pad "port", stored under "Pad<port>/<name>".
     */
    public void setupPadBinding(int port, String name, String displayName) {
        this.bindingName = name;
        this.displayName = displayName;
        this.bindingMode = 1;
        this.bindingType = TYPE_MOTOR;
        setKey(String.format("Pad%d/%s", port, name));
        updateValue();
    }

    /**
     * Reads the stored binding. Rows are filled before they join a screen, so the default shared
     * preferences are read directly.
     */
    public void updateValue() {
        setTitle(displayName);
        setValue(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), null));
    }

    /**
     * Shows a binding without storing it; null shows none.
     */
    public void setValue(String value) {
        setSummary(value);
    }

    public void onBindingDialogDismissed() {
        updateValue();
    }

    @Override
    protected void onClick() {
        if (bindingType == TYPE_MOTOR) {
            showVibratorDialog();
            return;
        }

        ControllerBindingDialog dialog = new ControllerBindingDialog(getContext(), displayName, getKey());
        dialog.setOnDismissListener(new DismissCallback(this));
        dialog.show();
    }

    /**
     * Lists the vibrators of the connected devices under the names ControllerAutoMapper stores,
     * "<descriptor>/Vibrator<n>" with n counting the device's vibrators.
     */
    public void showVibratorDialog() {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Pair<VibratorManager, Vibrator>> vibrators = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null)
                continue;

            int count = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = device.getVibratorManager();
                for (int vibratorId : vm.getVibratorIds()) {
                    Vibrator vibrator = vm.getVibrator(vibratorId);
                    if (vibrator != null && vibrator.hasVibrator()) {
                        labels.add(String.format("%s/Vibrator%d", device.getDescriptor(), count++));
                        vibrators.add(new Pair<>(vm, vibrator));
                    }
                }
            }

            // Without a vibrator manager's entries, the device's single vibrator is offered.
            Vibrator vibrator = device.getVibrator();
            if (count == 0 && vibrator != null && vibrator.hasVibrator()) {
                labels.add(String.format("%s/Vibrator0", device.getDescriptor()));
                vibrators.add(new Pair<>(null, vibrator));
            }
        }

        new AlertDialog.Builder(getContext())
                .setTitle(displayName)
                .setItems(labels.toArray(new String[0]), new VibrationTestListener(this, labels, vibrators))
                .setPositiveButton(R.string.controller_binding_clear, new DialogClickListener(this))
                .setNegativeButton(R.string.dialog_cancel, null)
                .create()
                .show();
    }
}
