/*
 * Handles clicks on a float spin box preference's controls: kind 0 is the enable checkbox, kind 1
 * steps the value up, and any other kind steps it down.
 */
package app.ui.handlers;

import android.view.View;

import xyz.calvevia.android.FloatSpinBoxPreference;

public final class FloatSpinBoxClickListener implements View.OnClickListener {
	public final int kind;
	public final FloatSpinBoxPreference spinBox;

	public void onClick(View v) { switch(kind) {
		// enable checkbox
		case 0:
		{
			final FloatSpinBoxPreference sb = spinBox;
			// Checking stores the default as the current value and persists it. Unchecking clears
			// the value and persists null, and the views then refresh.
			if (sb.enableCheckBox.isChecked())
				sb.persistFloat((sb.currentValue = sb.defaultValue));
			else
			{
				sb.currentValue = null;
				sb.persistString(null);
			}
			sb.updateViews();
		}
		break;
		// increment
		case 1:
		{
			FloatSpinBoxPreference sb = spinBox;
			sb.adjustValue(sb.stepValue);
		}
		break;
		// decrement
		default:
		{
			FloatSpinBoxPreference sb = spinBox;
			sb.adjustValue(-sb.stepValue);
		}
	}}

	public FloatSpinBoxClickListener(final FloatSpinBoxPreference spinBox, int kind) {this.spinBox = spinBox; this.kind = kind;}
}
