/*
 * Writes automatic controller bindings for one input device into a SharedPreferences editor, one
 * entry per call under keyPrefix plus the preference name. device, editor and keyPrefix must be
 * assigned before any bind method runs, because the constructor leaves them unset. bindAxis and
 * bindButton search candidate axes or key codes in the order given and store at most one binding
 * each, using bindAxisDirection for axis matches. The editor is never committed here.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

/**
 * Class used for automatically mapping controllers to emulator buttons/axis.
 */
public class ControllerAutoMapper {
    public interface Host {
    }

    public final Context context;
    public final int deviceId;
    public final Host host;
    public InputDevice device;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public String keyPrefix;
    public String pendingName;

    /**
     * Leaves device, prefs, editor, keyPrefix and pendingName null.
     */
    public ControllerAutoMapper(Context context, int deviceId, Host host) {
        this.context = context;
        this.deviceId = deviceId;
        this.host = host;
    }

    public final void log(String fmt, Object... args) {
        final String message = String.format(fmt, args);
        Log.i("ControllerAutoMapper", message);
    }

    /**
     * Any direction of zero or more becomes '+'; for example, pref "X", axis 1, direction -1
     * stores "<descriptor>/-Axis1" under keyPrefix + "X".
     */
    public final void bindAxisDirection(String pref, int axis, int direction) {
        final char directionChar = (direction < 0) ? '-' : '+';
        log("Binding button '%s' to axis '%s' (%d) direction %c", pref, MotionEvent.axisToString(axis), axis,
                directionChar);
        String bindKey = keyPrefix + pref;
        String bindValue = String.format("%s/%cAxis%d", device.getDescriptor(), directionChar, axis);
        editor.putString(bindKey, bindValue);
    }

    /**
     * Returns on the first listed axis that the device reports a motion range for, so earlier
     * entries in axes take priority.
     */
    public final void bindAxis(String pref, int[] axes, int direction) {
        List<InputDevice.MotionRange> ranges = device.getMotionRanges();
        for (int a : axes) {
            for (InputDevice.MotionRange range : ranges) {
                if (range.getAxis() == a) {
                    bindAxisDirection(pref, a, direction);
                    return;
                }
            }
        }
        // Reached when axes is empty or none match; the preference is left untouched.
        log("No automatic bindings found for axis '%s'", pref);
    }

    /**
     * Each altAxes entry is an {axis, direction} pair, and these are tried before any key, so a
     * present axis always wins over keys.
     */
    public final void bindButton(String pref, int[] keys, int[][] altAxes) {
        // try axis override
        if (altAxes != null) {
            List<InputDevice.MotionRange> ranges = device.getMotionRanges();
            for (int[] ba : altAxes) {
                int axis = ba[0];
                int direction = ba[1];
                for (InputDevice.MotionRange range : ranges) {
                    if (range.getAxis() == axis) {
                        bindAxisDirection(pref, axis, direction);
                        return;
                    }
                }
            }
        }

        // hasKeys is parallel to keys, and i tracks the index, so the first supported key in keys
        // order is bound, for example keys {A, B} with result {false, true} binds B.
        boolean[] hasKeys = device.hasKeys(keys);
        int i = 0;
        for (boolean b : hasKeys) {
            if (b) {
                int keyCode = keys[i];
                log("Binding button '%s' to key '%s' (%d)", pref, KeyEvent.keyCodeToString(keyCode), keyCode);
                String bindKey = keyPrefix + pref;
                String bindValue = String.format("%s/Button%d", device.getDescriptor(), keyCode);
                editor.putString(bindKey, bindValue);
                return;
            }
            i++;
        }
        log("No automatic bindings found for button '%s'", pref);
    }
}
