/*
 * Handles clicks on the parts of an integer spin-box preference, chosen by action: 0 is the enable
 * checkbox, 1 the increment button and any other value the decrement button.
 */
package app.ui.handlers;

import android.view.View;

import xyz.calvevia.android.IntSpinBoxPreference;

public final class IntSpinBoxClickListener implements View.OnClickListener {
	public final int action;
	public final xyz.calvevia.android.IntSpinBoxPreference preference;

	@Override
	public final void onClick(View v) {
		switch (this.action) {
			case 0: {
				xyz.calvevia.android.IntSpinBoxPreference p = this.preference;
				// Checking restores fallbackValue and persists it as an int; unchecking stores
				// null, so the setting holds no value.
				if (p.checkBox.isChecked()) {
					p.value = p.fallbackValue;
					p.persistInt(p.value);
					p.updateViews();
				} else {
					p.value = null;
					p.persistString(null);
					p.updateViews();
				}
				break;
			}
			case 1: {
				xyz.calvevia.android.IntSpinBoxPreference p = this.preference;
				// With step 5, action 1 adds 5 and the default branch adds -5.
				p.adjustValue(p.step);
				break;
			}
			default: {
				xyz.calvevia.android.IntSpinBoxPreference p = this.preference;
				p.adjustValue(-p.step);
				break;
			}
		}
	}

	public IntSpinBoxClickListener(xyz.calvevia.android.IntSpinBoxPreference preference, int i) {
		super();
		this.action = i;
		this.preference = preference;
	}
}
