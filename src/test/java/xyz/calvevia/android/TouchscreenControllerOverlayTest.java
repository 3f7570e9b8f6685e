/*
 * Boots a game in EmulationActivity with EmulationActivityTest's helpers and drives the
 * touchscreen controller overlay with single-pointer MotionEvents dispatched to it. Play touches
 * cover buttons, the analog stick and the d-pad. Editing starts from the pause menu or
 * startEditMode(): touch mode 2 drags controls and 3 scales them, and after stop editing the mode
 * is 1. The layout menu is a list dialog opened from the edit button. Changes are stored in
 * default preferences under keys the overlay builds, and a fresh overlay must read them back. The
 * emulation thread is stopped after each test.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.kunpo88.baba2.say.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.ui.handlers.ActivityRunnable;

@RunWith(RobolectricTestRunner.class)
public class TouchscreenControllerOverlayTest {
    private EmulationActivity activity;
    private TouchscreenControllerOverlay overlay;
    private SharedPreferences prefs;
    private float dp;

    // The game runs on the stand-in core, with the controls over it.
    @Before
    public void setUp() throws Exception {
        activity = EmulationActivityTest.boot(EmulationActivityTest.gameIntent("TouchTest.iso")).get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Pixels per dp, used to turn dp distances into event coordinates.
        dp = activity.getResources().getDisplayMetrics().density;
        overlay = activity.touchscreenOverlay;
    }

    @After
    public void tearDown() {
        // Stops the emulation thread so the next test boots a fresh game.
        NativeLibrary.stopEmulationThread();
    }

    // Hides the controls and shows them again, as the in-game toggle does: a new overlay.
    private TouchscreenControllerOverlay newOverlay() {
        // Running it twice hides the controls and then builds a new overlay, which reads its
        // layout from preferences.
        new ActivityRunnable(activity, 1).run();
        assertEquals(null, activity.touchscreenOverlay);
        new ActivityRunnable(activity, 1).run();
        idle();
        return activity.touchscreenOverlay;
    }

    private static void idle() {
        // Moves the clock on by 100 ms, so delayed tasks also run, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer, with the same down and event time and no meta state. The event is recycled
        // once dispatched.
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        overlay.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static Rect hit(View view) {
        Rect rect = new Rect();
        // The bounds in the parent's coordinates, with translation and scale included. The tests
        // use them as overlay coordinates.
        view.getHitRect(rect);
        return rect;
    }

    private TouchscreenControllerButtonView button(TouchscreenControllerOverlay o, String name) {
        for (TouchscreenControllerButtonView b : o.buttonViews)
            if (b.getConfigName().equals(name))
                return b;
        // Names the missing control, so a renamed config name fails clearly.
        throw new AssertionError(name);
    }

    // Opens the layout menu from the edit layout button and picks an entry.
    private void layoutMenu(int item) {
        overlay.editLayoutButton.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the entry by its position in the menu list.
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that checks the view itself first and returns the first match, or
        // null.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void controlsPlayAndTheLayoutMenuEditsAndStoresTheLayout() {
        // Play: a button is pressed while touched, the stick follows its pointer, the d-pad's top
        // third presses Up; the last lift releases each.
        TouchscreenControllerButtonView cross = button(overlay, "Cross");
        Rect r = hit(cross);
        touch(MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
        assertTrue(cross.isPressed());
        touch(MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY());
        assertFalse(cross.isPressed());

        TouchscreenControllerAxisView axis = overlay.axisViews.get(0);
        r = hit(axis);
        touch(MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
        // 40 dp past the right edge, beyond the stick's reach: X pins at 1 and Y stays 0.
        touch(MotionEvent.ACTION_MOVE, r.right + 40 * dp, r.exactCenterY());
        assertEquals(1.0f, axis.axisX, 0.001f);
        assertEquals(0.0f, axis.axisY, 0.001f);
        touch(MotionEvent.ACTION_UP, r.right + 40 * dp, r.exactCenterY());
        // Lifting the pointer recentres the stick.
        assertEquals(0.0f, axis.axisX, 0.001f);

        r = hit(overlay.dpadView);
        // 5 dp below the d-pad's top edge falls in its top third.
        touch(MotionEvent.ACTION_DOWN, r.exactCenterX(), r.top + 5 * dp);
        assertTrue(overlay.dpadView.pressed[0]);
        assertFalse(overlay.dpadView.pressed[2]);
        touch(MotionEvent.ACTION_UP, r.exactCenterX(), r.top + 5 * dp);
        assertFalse(overlay.dpadView.pressed[0]);

        // The pause menu's touchscreen page starts editing positions and hides the menu.
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.menu_controllers).performClick();
        idle();
        ControllerSettingsFragment settings = (ControllerSettingsFragment) activity.menuFragment
                .getChildFragmentManager().findFragmentById(R.id.menu_page);
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getChildFragmentManager().findFragmentByTag("f0");
        page.findPreference("TouchscreenController/EditPositions").performClick();
        idle();
        // Edit-positions mode, with the pause menu hidden and the layout button shown.
        assertEquals(2, overlay.touchMode);
        assertEquals(View.GONE, activity.menuFragment.getView().getVisibility());
        assertEquals(View.VISIBLE, overlay.editLayoutButton.getVisibility());

        // A drag moves L1 and stores where it went.
        TouchscreenControllerButtonView l1 = button(overlay, "L1");
        r = hit(l1);
        touch(MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
        // Drags by 50 dp across and 30 dp down. Both offsets are stored as translations.
        touch(MotionEvent.ACTION_MOVE, r.exactCenterX() + 50 * dp, r.exactCenterY() + 30 * dp);
        touch(MotionEvent.ACTION_UP, r.exactCenterX() + 50 * dp, r.exactCenterY() + 30 * dp);
        assertEquals(50 * dp, l1.getTranslationX(), 0.5f);
        assertEquals(30 * dp, prefs.getFloat(overlay.getTranslationYKey("L1"), 0), 0.5f);

        // Edit scale: 25 dp farther from the control's corner is scale 1.5.
        layoutMenu(3);
        assertEquals(3, overlay.touchMode);
        // getX includes the drag above, so the press lands 10 dp inside the moved control.
        float x = l1.getX() + 10 * dp, y = l1.getY() + 10 * dp;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // From a start scale of 1, 25 dp adds 0.5 of it.
        touch(MotionEvent.ACTION_MOVE, x + 25 * dp, y + 25 * dp);
        touch(MotionEvent.ACTION_UP, x + 25 * dp, y + 25 * dp);
        assertEquals(1.5f, l1.getScaleY(), 0.001f);

        // Add/remove: unchecking L1 hides it and is stored.
        layoutMenu(1);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        int l1Index = overlay.buttonViews.indexOf(l1);
        // The add/remove list's position for a control is its index in buttonViews.
        choices.getListView().performItemClick(null, l1Index, l1Index);
        assertEquals(View.INVISIBLE, l1.getVisibility());

        // Opacity from the seek bar is applied and stored.
        layoutMenu(0);
        // The seek bar is searched for inside the opacity dialog. A progress of 40 becomes an
        // opacity of 40 and an alpha of 0.4.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class).setProgress(40);
        assertEquals(40, overlay.opacity);
        assertEquals(0.4f, overlay.mainLayout.getAlpha(), 0.001f);

        // A new overlay reads the layout back.
        overlay = newOverlay();
        TouchscreenControllerButtonView restored = button(overlay, "L1");
        assertEquals(50 * dp, restored.getTranslationX(), 0.5f);
        assertEquals(1.5f, restored.getScaleX(), 0.001f);
        assertEquals(View.INVISIBLE, restored.getVisibility());
        assertEquals(40, overlay.opacity);

        // Re-adding shows it again; reset puts it back; stop editing returns to play.
        overlay.startEditMode(2);
        layoutMenu(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, l1Index, l1Index);
        assertEquals(View.VISIBLE, restored.getVisibility());
        assertTrue(prefs.getBoolean(overlay.getVisibleKey("L1"), false));
        // Reset returns the translation to 0 and the scale to 1, and removes the stored scale key.
        layoutMenu(4);
        assertEquals(0.0f, restored.getTranslationX(), 0.0f);
        assertEquals(1.0f, restored.getScaleX(), 0.0f);
        assertFalse(prefs.contains(overlay.getScaleKey("L1")));
        // Stop editing returns to touch mode 1 and hides the layout button.
        layoutMenu(5);
        assertEquals(1, overlay.touchMode);
        assertEquals(View.GONE, overlay.editLayoutButton.getVisibility());
    }

    @Test
    public void scaleSnapsToTenthsOfTheStartScaleAndStaysWithinLimits() {
        TouchscreenControllerButtonView cross = button(overlay, "Cross");
        // Scale mode is entered directly, without the pause menu.
        overlay.startEditMode(3);
        // Pressed 45 dp in from the corner; moves are measured from the press.
        float x = cross.getX() + 45 * dp, y = cross.getY() + 45 * dp;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 27 dp is 0.54 of 50 dp: snapped to 0.5.
        touch(MotionEvent.ACTION_MOVE, x + 27 * dp, y);
        // The start scale is 1, so the snapped 0.5 gives 1.5.
        assertEquals(1.5f, cross.getScaleX(), 0.001f);
        // 23 dp is 0.46: snapped to 0.5 as well.
        touch(MotionEvent.ACTION_MOVE, x, y + 23 * dp);
        assertEquals(1.5f, cross.getScaleX(), 0.001f);
        // Far out stops at 10, back at the corner stops at 0.25.
        touch(MotionEvent.ACTION_MOVE, x + 1000 * dp, y);
        assertEquals(10.0f, cross.getScaleX(), 0.001f);
        // Back at the corner the change is 45 dp inward, which falls below the floor of 0.25.
        touch(MotionEvent.ACTION_MOVE, cross.getX(), cross.getY());
        assertEquals(0.25f, cross.getScaleX(), 0.001f);
        touch(MotionEvent.ACTION_UP, cross.getX(), cross.getY());
        // The scale is stored only on release, so the final 0.25 is what persists.
        assertEquals(0.25f, prefs.getFloat(overlay.getScaleKey("Cross"), 1.0f), 0.001f);

        // The next drag starts from the stored scale: 0.25 grows in steps of 0.025.
        x = cross.getX() + 20 * dp;
        y = cross.getY() + 20 * dp;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 50 * dp, y);
        assertEquals(0.5f, cross.getScaleX(), 0.001f);
    }
}
