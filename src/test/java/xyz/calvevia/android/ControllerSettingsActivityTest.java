/*
 * Drives ControllerSettingsActivity under Robolectric. open builds the activity and takes the
 * fragment placed in android.R.id.content, and page moves the pager and finds each page by its "f"
 * + position tag. connectGamepad registers device id 5 and wraps the input service so that it
 * reports two vibrators and counts vibrate calls. The dialog helpers click, let the main looper
 * run and then inspect the newest dialog. Key and motion events are tagged with the gamepad
 * device, so the binding dialogs attribute them to it. Results are read from the default
 * SharedPreferences and from the rows' summaries.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.IInputManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kunpo88.baba2.say.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * The controller settings as the drawer opens them: port pages, hotkeys and touchscreen page, with
 * bindings made through the binding dialog and by automatic mapping from a connected gamepad.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerSettingsActivityTest {
    /**
     * Device id of the fake gamepad; events carry it, while stored bindings name the device by its
     * descriptor, pad0.
     */
    private static final int PAD_ID = 5;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private ControllerSettingsFragment fragment;
    /**
     * Incremented by the proxied input service each time a vibrate method is called.
     */
    private int vibrations;

    private static void idle() {
        // Runs main-looper tasks due within 100 ms, so posted fragment, pager and dialog work has
        // happened before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void open() {
        ControllerSettingsActivity activity = Robolectric.buildActivity(ControllerSettingsActivity.class,
                new Intent(context, ControllerSettingsActivity.class)).setup().get();
        idle();
        fragment = (ControllerSettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @SuppressWarnings("unchecked")
    private <T extends PreferenceFragmentCompat> T page(int position) {
        // Switches without smooth scrolling, then idles, so the page fragment has been created
        // before it is looked up by tag.
        fragment.viewPager.setCurrentItem(position, false);
        idle();
        return (T) fragment.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    /**
     * A gamepad with sticks, a hat, a left trigger, face buttons A and B, and two vibrators.
     * Robolectric's input service knows no vibrators: a stand-in for it gives two and records
     * vibrations.
     */
    private void connectGamepad() {
        InputManagerGlobal global = InputManagerGlobal.getInstance();
        // mIm is the input service interface InputManagerGlobal calls; it is replaced with a proxy
        // around the original.
        IInputManager service = ReflectionHelpers.getField(global, "mIm");
        ReflectionHelpers.setField(global, "mIm", Proxy.newProxyInstance(IInputManager.class.getClassLoader(),
                new Class<?>[] {IInputManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getVibratorIds"))
                        return new int[] {0, 1};
                    if (method.getName().startsWith("vibrate")) {
                        vibrations++;
                        return null;
                    }
                    return method.invoke(service, args);
                }));

        InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(PAD_ID).setName("Test Pad")
                .setDescriptor("pad0").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .setHasVibrator(true);
        // Seven axes, each reported with a -1 to 1 range on the joystick source; the binding and
        // auto-mapping checks below depend on which of them exist.
        for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_LTRIGGER})
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        ShadowInputManager input = Shadow.extract(context.getSystemService(InputManager.class));
        input.addInputDevice(builder.build());
        // Only A and B are reported as present keys, so auto mapping leaves other face buttons
        // such as Triangle unbound.
        input.addInputDeviceKeys(PAD_ID, new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B});
    }

    private static Dialog clickRow(Preference row) {
        row.performClick();
        idle();
        // The dialog the row click opened, fetched after idling so that it has been shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Robolectric gives an event the device that the test sets on it. */
    private static <T extends InputEvent> T fromPad(T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(PAD_ID));
        return event;
    }

    private static void pressKey(Dialog dialog, int keyCode) {
        // Sends both down and up before idling, so the binding is checked after a complete press.
        dialog.dispatchKeyEvent(fromPad(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, PAD_ID, 0)));
        dialog.dispatchKeyEvent(fromPad(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, PAD_ID, 0)));
        idle();
    }

    private static void clickButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    private static void clickItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The position is passed as both the item position and its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void portPagesBindClearAndVibrate() {
        connectGamepad();
        open();
        ControllerSettingsFragment.PadSettingsFragment port2 = page(2);
        // Port 2 has no binding rows by default, unlike port 1.
        assertEquals(0, port2.bindingCategory.getPreferenceCount());
        ControllerSettingsFragment.PadSettingsFragment port1 = page(1);
        // 25 buttons and axes plus the axis scale slider; two motors, each with its scale slider.
        assertEquals(26, port1.bindingCategory.getPreferenceCount());
        assertEquals(4, port1.vibrationCategory.getPreferenceCount());

        // A key press binds a button; an axis moved past half its range binds that axis direction.
        ControllerBindingPreference cross = port1.findPreference("Pad1/Cross");
        pressKey(clickRow(cross), KeyEvent.KEYCODE_BUTTON_A);
        // A key binding is stored as the device descriptor plus the Android key code;
        // KEYCODE_BUTTON_A is 96.
        assertEquals("pad0/Button96", prefs.getString("Pad1/Cross", null));
        assertEquals("pad0/Button96", cross.getSummary());
        ControllerBindingPreference lUp = port1.findPreference("Pad1/LUp");
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_Y, -0.8f);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        // A single-pointer joystick move with AXIS_Y at -0.8, past half its range, so LUp binds
        // the negative side of axis 1, which is AXIS_Y.
        clickRow(lUp).dispatchGenericMotionEvent(fromPad(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1, 1, PAD_ID, 0, InputDevice.SOURCE_JOYSTICK, 0)));
        idle();
        assertEquals("pad0/-Axis1", prefs.getString("Pad1/LUp", null));

        // Cancel keeps the binding, clear removes it.
        clickButton(clickRow(cross), Dialog.BUTTON_NEGATIVE);
        assertEquals("pad0/Button96", prefs.getString("Pad1/Cross", null));
        // The neutral button clears both the preference and the row's summary.
        clickButton(clickRow(cross), Dialog.BUTTON_NEUTRAL);
        assertFalse(prefs.contains("Pad1/Cross"));
        assertNull(cross.getSummary());

        // A motor lists the pad's vibrators; choosing one stores it and runs a test vibration.
        ControllerBindingPreference largeMotor = port1.findPreference("Pad1/LargeMotor");
        AlertDialog vibrators = (AlertDialog) clickRow(largeMotor);
        // The two entries come from the proxied getVibratorIds.
        assertEquals(2, vibrators.getListView().getAdapter().getCount());
        clickItem(vibrators, 1);
        assertEquals("pad0/Vibrator1", prefs.getString("Pad1/LargeMotor", null));
        assertEquals("pad0/Vibrator1", largeMotor.getSummary());
        // Choosing a motor produced exactly one vibrate call through the proxy.
        assertEquals(1, vibrations);

        // A scale slider stores its value; clear all asks first, then removes every binding of
        // the port but keeps the sliders.
        RecyclerView list = port1.getListView();
        // The slider row may be off screen and so have no view holder; its adapter position is
        // found and scrolled to first.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition("Pad1/AxisScale");
        list.scrollToPosition(position);
        idle();
        SeekBar slider = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.seekbar);
        // One DPAD_RIGHT press moves the SeekBar, and the preference stores the new value at once.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1.09f, prefs.getFloat("Pad1/AxisScale", 0), 0.001f);
        // The third row of the screen is the clear-all row; LUp is checked as still bound to show
        // that nothing is removed before confirming.
        AlertDialog confirm = (AlertDialog) clickRow(port1.getPreferenceScreen().getPreference(2));
        assertEquals("pad0/-Axis1", prefs.getString("Pad1/LUp", null));
        clickButton(confirm, Dialog.BUTTON_POSITIVE);
        assertFalse(prefs.contains("Pad1/LUp"));
        assertFalse(prefs.contains("Pad1/LargeMotor"));
        assertNull(lUp.getSummary());
        // The scale slider keeps its value, because clear all removes bindings only.
        assertEquals(1.09f, prefs.getFloat("Pad1/AxisScale", 0), 0.001f);
        assertEquals(context.getString(R.string.controller_settings_clear_controller_bindings_done, 1),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hotkeysBindAndClear() {
        connectGamepad();
        open();
        PreferenceFragmentCompat hotkeys = page(3);
        ControllerBindingPreference turbo = hotkeys.findPreference("Hotkeys/ToggleTurbo");
        // Hotkey rows take a readable title and are grouped under a category, here System.
        assertEquals("Toggle Turbo", turbo.getTitle());
        assertEquals("System", turbo.getParent().getTitle());

        pressKey(clickRow(turbo), KeyEvent.KEYCODE_BUTTON_B);
        assertEquals("pad0/Button97", prefs.getString("Hotkeys/ToggleTurbo", null));
        clickButton(clickRow(turbo), Dialog.BUTTON_NEUTRAL);
        assertFalse(prefs.contains("Hotkeys/ToggleTurbo"));
    }

    @Test
    public void touchscreenEditingNeedsAnOverlay() {
        open();
        PreferenceFragmentCompat touchscreen = page(0);
        // No touchscreen overlay exists in this test, so the rows that edit it start disabled,
        // while the view choice stays enabled.
        for (String key : new String[] {"AddRemoveButtons", "EditPositions", "EditScale"})
            assertFalse(touchscreen.findPreference("TouchscreenController/" + key).isEnabled());
        assertTrue(touchscreen.findPreference("TouchscreenController/View").isEnabled());
    }

    @Test
    public void typeChangeRebuildsRowsOfTheNewType() {
        open();
        ControllerSettingsFragment.PadSettingsFragment port1 = page(1);
        ListPreference type = port1.findPreference(ControllerSettingsFragment.getPadTypeKey(1));
        // The fragment's list of binding rows covers every page, so its size changes only by port
        // 1's rows.
        int rows = fragment.bindingPreferences.size();

        // Switching port 1 to None removes 27 rows, which matches its 25 button and axis rows plus
        // the 2 motor rows; the slider rows are not counted as binding preferences.
        assertTrue(type.callChangeListener("None"));
        assertEquals(0, port1.bindingCategory.getPreferenceCount());
        assertEquals(0, port1.vibrationCategory.getPreferenceCount());
        assertEquals(rows - 27, fragment.bindingPreferences.size());
        type.callChangeListener("DualShock2");
        // Switching back to DualShock2 rebuilds exactly as many rows as were removed.
        assertEquals(rows, fragment.bindingPreferences.size());
    }

    /**
     * Automatic mapping: without a gamepad it says so. With one, an alternative axis wins over the
     * key, axes go in list order, keys the device lacks stay unbound, and of two vibrators the second
     * drives the large motor; the page then shows what was written.
     */
    @Test
    public void autoMappingFollowsTheDevicesAxesAndKeys() {
        open();
        ControllerSettingsFragment.PadSettingsFragment port1 = page(1);
        // The second row of the screen is automatic mapping.
        Preference autoMap = port1.getPreferenceScreen().getPreference(1);
        AlertDialog none = (AlertDialog) clickRow(autoMap);
        assertEquals(context.getString(R.string.controller_auto_mapping_no_devices),
                ((TextView) none.findViewById(android.R.id.message)).getText().toString());
        // Dismisses the no-devices message before a gamepad is connected.
        clickButton(none, Dialog.BUTTON_POSITIVE);

        connectGamepad();
        // Picks the first listed device, the gamepad just connected.
        clickItem((AlertDialog) clickRow(autoMap), 0);
        // Axis numbers are Android axis constants: 0 is AXIS_X, 11 AXIS_Z, 14 AXIS_RZ, 15 and 16
        // the hat axes, and 17 AXIS_LTRIGGER; the d-pad directions map onto the hat axes.
        String[][] expected = {
                {"Cross", "pad0/Button96"}, {"Circle", "pad0/Button97"}, {"Up", "pad0/-Axis16"},
                {"Right", "pad0/+Axis15"}, {"L2", "pad0/+Axis17"}, {"LLeft", "pad0/-Axis0"},
                {"R2", "pad0/+Axis14"}, {"RUp", "pad0/-Axis14"}, {"RRight", "pad0/+Axis11"},
                {"LargeMotor", "pad0/Vibrator1"},
                {"SmallMotor", "pad0/Vibrator0"}};
        for (String[] bind : expected) {
            // The bind name is the assertion message, so a failure shows which bind differed.
            assertEquals(bind[0], bind[1], prefs.getString("Pad1/" + bind[0], null));
            assertEquals(bind[1], port1.findPreference("Pad1/" + bind[0]).getSummary());
        }
        // The device lacks a key for Triangle, so auto mapping writes no preference for it.
        assertFalse(prefs.contains("Pad1/Triangle"));
        assertEquals(context.getString(R.string.controller_auto_mapping_complete), ShadowToast.getTextOfLatestToast());
    }
}
