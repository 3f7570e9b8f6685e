/*
 * Checks RippleColors' static helpers. Validating a colour list returns the list itself, or a
 * transparent list for null. Resolving a state doubles the alpha, caps it at 255, and gives 0 for
 * a null list. The enabled-interactive check accepts hovered with enabled but rejects the other
 * state sets tried.
 */
package ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RippleColorsTest {
    @Test
    public void validatesResolvesAndChecksStates() {
        // The first entry is the pressed state; the empty state set matches any state, so it is
        // the fallback.
        ColorStateList colors = new ColorStateList(
                new int[][]{RippleColors.PRESSED_STATE, new int[0]},
                new int[]{Color.argb(64, 255, 0, 0), Color.argb(200, 0, 0, 255)});

        assertSame(colors, RippleColors.validateColorStateList(colors));
        assertEquals(Color.TRANSPARENT, RippleColors.validateColorStateList(null).getDefaultColor());

        // The resolved alpha is doubled and capped at 255; a null list stays transparent.
        assertEquals(Color.argb(128, 255, 0, 0), RippleColors.resolveStateColor(colors, RippleColors.PRESSED_STATE));
        // An empty state set misses the pressed entry and falls to the fallback, whose alpha of
        // 200 doubles to 400 and is capped at 255.
        assertEquals(Color.argb(255, 0, 0, 255), RippleColors.resolveStateColor(colors, new int[0]));
        assertEquals(0, RippleColors.resolveStateColor(null, RippleColors.PRESSED_STATE));

        assertTrue(RippleColors.hasEnabledInteractiveState(
                new int[]{android.R.attr.state_hovered, android.R.attr.state_enabled}));
        // Enabled with selected is not enough; selected doesn't count as interactive in this
        // check.
        assertFalse(RippleColors.hasEnabledInteractiveState(
                new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}));
        assertFalse(RippleColors.hasEnabledInteractiveState(RippleColors.PRESSED_STATE));
        assertFalse(RippleColors.hasEnabledInteractiveState(new int[0]));
    }
}
