/*
 * Applies a checked or unchecked item from a multi-choice dialog to the touchscreen controller
 * overlay. It shows or hides the matching control and saves its visibility under the control's
 * config name.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.view.View;

import xyz.calvevia.android.TouchscreenControllerAxisView;
import xyz.calvevia.android.TouchscreenControllerButtonView;
import xyz.calvevia.android.TouchscreenControllerOverlay;

public final class TouchscreenChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	public final TouchscreenControllerOverlay overlay;
	public void onClick(DialogInterface dialog, int which, boolean value)
	{
		// Item indices cover the buttons first, then the axes, then the d-pad. For example, with
		// 10 buttons and 2 axes, which 11 is axis 1 and which 12 is the d-pad.
		if (which < overlay.buttonViews.size())
		{
			TouchscreenControllerButtonView button = overlay.buttonViews.get(which);
			// An unchecked control becomes INVISIBLE rather than GONE.
			button.setVisibility(value ? View.VISIBLE : View.INVISIBLE);

			String buttonName = button.getConfigName();
			overlay.saveVisibility(buttonName, value);
		}
		else if (which - overlay.buttonViews.size() < overlay.axisViews.size())
		{
			final int axisIndex = which - overlay.buttonViews.size();
			TouchscreenControllerAxisView axis = overlay.axisViews.get(axisIndex);
			axis.setVisibility(value ? View.VISIBLE : View.INVISIBLE);

			String axisName = axis.getConfigName();
			overlay.saveVisibility(axisName, value);
		}
		else if (overlay.dpadView != null)
		{
			overlay.dpadView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
			overlay.saveVisibility(overlay.dpadView.getConfigName(), value);
		}
	}
	public TouchscreenChoiceListener(final TouchscreenControllerOverlay overlay) {this.overlay = overlay;}
}
