package ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/* Utility class for ripple colors. */
@SuppressWarnings("deprecation")
public class RippleColors {

  public static final String TAG = RippleColors.class.getSimpleName();

  public static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
  public static final int[] ENABLED_PRESSED_STATE = {
      android.R.attr.state_enabled, android.R.attr.state_pressed};
  public static final int[] SELECTED_PRESSED_STATE = {
      android.R.attr.state_selected, android.R.attr.state_pressed};
  public static final int[] SELECTED_STATE = {android.R.attr.state_selected};


  /**
   * Returns the provided ripple color, or a transparent one if none is given. On API 27 and below
   * a warning is logged when the default color is transparent but the enabled and pressed color
   * is not.
   *
   * @param rippleColorStateList A ColorStateList to be used as the ripple color.
   * @return The same rippleColor, or a transparent color if it was null.
   */
  @NonNull
  public static ColorStateList validateColorStateList(@Nullable ColorStateList rippleColorStateList) {
    // A null list becomes a fully transparent list, so callers always get a non-null
    // ColorStateList.
    if (rippleColorStateList != null) {
      // This check runs only on API 27 and below. It only logs and never changes the list.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
          && Color.alpha(rippleColorStateList.getDefaultColor()) == 0
          && Color.alpha(rippleColorStateList.getColorForState(ENABLED_PRESSED_STATE, Color.TRANSPARENT)) != 0) {
        Log.w(TAG, "Use a non-transparent color for the default color as it will be used to finish ripple animations.");
      }
      // The caller's list is returned as given, even when the warning was logged.
      return rippleColorStateList;
    }
    return ColorStateList.valueOf(Color.TRANSPARENT);
  }

  /**
   * Resolves the ripple color based on the view state.
   *
   * @param rippleColor A ColorStateList of ripple colors.
   * @param stateList The state list of the animating View.
   * @return The resolved ripple color.
   */
  @ColorInt
  public static int resolveStateColor(
      @Nullable ColorStateList rippleColor,
      int[] stateList) {
    // With a null list the color is 0, so the result stays fully transparent whatever the doubling
    // gives.
    int currentRippleColor =
        rippleColor != null ? rippleColor.getColorForState(stateList, rippleColor.getDefaultColor()) : 0;

    // Double the alpha of the resolved color, capped at fully opaque.
    int alpha = Color.alpha(currentRippleColor);
    int minHoveredAlpha = 255;
    // Example: alpha 64 becomes 128, and alpha 200 would be 400, so it is clamped to 255.
    int hoveredAlphaAlpha = Math.min(alpha * 2, minHoveredAlpha);

    return androidx.core.graphics.ColorUtils.setAlphaComponent(currentRippleColor, hoveredAlphaAlpha);
  }

  /**
   * True only when state_enabled and at least one of focused, pressed or hovered appear, in any
   * order. An empty array gives false.
   */
  public static boolean hasEnabledInteractiveState(int[] stateList) {
    boolean hasEnabledState = false;
    boolean hasInteractiveState = false;
    for (int state : stateList) {
      if (state == android.R.attr.state_enabled) {
        hasEnabledState = true;
      } else if (state == android.R.attr.state_focused
          || state == android.R.attr.state_pressed
          || state == android.R.attr.state_hovered) {
        hasInteractiveState = true;
      }
    }
    return hasEnabledState && hasInteractiveState;
  }
}
