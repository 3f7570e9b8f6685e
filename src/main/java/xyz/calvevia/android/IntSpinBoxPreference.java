/*
 * Settings row that shows an integer with increase and decrease buttons, clamped to
 * minValue..maxValue and printed through the format string. In persistent mode a check box is
 * shown, and a null value means the setting follows the default: it reads as null when nothing is
 * stored, and the buttons and value text are then disabled. onBindViewHolder must run before
 * updateViews or adjustValue is called, since both use the view fields it fills.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceViewHolder;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.ThemeAttributes;
import app.ui.handlers.IntSpinBoxClickListener;

public class IntSpinBoxPreference extends Preference {
	public TextView valueView;
	public CheckBox checkBox;
	public ImageButton increaseButton;
	public ImageButton decreaseButton;
	public int minValue = 0;
	public int maxValue = 100;
	public int step = 1;
	public int fallbackValue = 0;
	public boolean persistent = false;

	public String format = "%d";

	public Integer value = 0;


	public IntSpinBoxPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.dropdownPreferenceStyle);
	}

	public IntSpinBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public IntSpinBoxPreference(Context context)
	{
		this(context, null);
	}

	/**
	 * Reads the attributes by position in ThemeAttributes.SECONDARY_ATTRS (0 format, 1 step, 2
	 * max, 3 min, 4 persistent), so these indexes must follow that array's order; absent
	 * attributes keep the field defaults 0, 100, 1, false and "%d".
	 */
	public IntSpinBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayoutResource(R.layout.layout_int_spin_box_preference);
		TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttributes.SECONDARY_ATTRS,
				defStyleAttr, defStyleRes);
		minValue = a.getInt(3, minValue);
		maxValue = a.getInt(2, maxValue);
		step = a.getInt(1, step);
		persistent = a.getBoolean(4, persistent);
		String mask = a.getString(0);
		if (mask != null) {
			format = mask;
		}
		a.recycle();
	}

	@Override
	public void onSetInitialValue(Object defaultValue) {
		// A non-Integer default leaves fallbackValue as it was.
		fallbackValue = defaultValue instanceof Integer ? (Integer) defaultValue: fallbackValue;
		if (persistent){
			if (!shouldPersist()){
				value = null;
				return;
			}
			// A missing stored value means the setting follows the default.
			try {
				PreferenceDataStore dataStore = getPreferenceDataStore();
				if (dataStore != null) {
					// Integer.MIN_VALUE marks "not stored", so a stored MIN_VALUE also reads as
					// null, i.e. follow the default.
					int _value = dataStore.getInt(getKey(), Integer.MIN_VALUE);
					value = _value == Integer.MIN_VALUE? null: _value;
				}
				else {
					int _value = getPreferenceManager().getSharedPreferences().getInt(getKey(), Integer.MIN_VALUE);
					value = _value == Integer.MIN_VALUE? null: _value;
				}
			}
			catch (Exception e){
				e.printStackTrace();
				value = null;
			}
		}
		else {
			// Outside persistent mode the value is never null: it is the stored int or the
			// default.
			value = getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue: fallbackValue);
		}
	}

	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		// Records the XML default as fallbackValue, which onSetInitialValue reuses when it
		// receives no Integer default.
		final int defaultValue = a.getInt(index, fallbackValue);
		fallbackValue = defaultValue;
		return defaultValue;
	}

	/**
	 * Clamps to the range and stores only on change: at 98 with maxValue 100, an offset of +5
	 * gives 100, and a second +5 changes nothing. Requires value to be non-null.
	 */
	public void adjustValue(int offset){
		int val = value + offset;
		if (val < minValue) val = minValue;
		else if (val > maxValue) val = maxValue;
		if (val == value) return;
		value = val;
		persistInt(val);
		updateViews();
	}

	/**
	 * A null value shows the follow-default text and disables the buttons and value text, whatever
	 * the preference's enabled state.
	 */
	public final void updateViews(){
		if (value != null) {
			valueView.setText(String.format(format, value));
			increaseButton.setEnabled(isEnabled());
			decreaseButton.setEnabled(isEnabled());
			valueView.setEnabled(isEnabled());
		}
		else {
			valueView.setText(R.string.game_setting_follow_default);
			increaseButton.setEnabled(false);
			decreaseButton.setEnabled(false);
			valueView.setEnabled(false);
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// The row itself does not take clicks; input comes only through the check box and the two
		// buttons.
		holder.itemView.setClickable(false);

		checkBox = (CheckBox) holder.findViewById(R.id.checkbox);
		if (checkBox != null){
			if (persistent){
				// Checked means an explicit value exists.
				checkBox.setChecked(value != null);
				checkBox.setOnClickListener(new IntSpinBoxClickListener(this, 0));
				checkBox.setEnabled(isEnabled());
			}
			else checkBox.setVisibility(View.GONE);
		}

		increaseButton = (ImageButton) holder.findViewById(R.id.increase);
		if (increaseButton != null) {
			increaseButton.setOnClickListener(new IntSpinBoxClickListener(this, 1));
			increaseButton.setEnabled(isEnabled());
		}

		decreaseButton = (ImageButton) holder.findViewById(R.id.decrease);
		if (decreaseButton != null) {
			decreaseButton.setOnClickListener(new IntSpinBoxClickListener(this, 2));
			decreaseButton.setEnabled(isEnabled());
		}

		valueView = (TextView) holder.findViewById(R.id.value);
		if (valueView != null) {
			valueView.setEnabled(isEnabled());
			updateViews();
		}
	}

	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		super.onDependencyChanged(dependency, disableDependent);
		if (increaseButton != null) increaseButton.setEnabled(isEnabled());
		if (decreaseButton != null) decreaseButton.setEnabled(isEnabled());
		if (checkBox != null) checkBox.setEnabled(isEnabled());
		if (valueView != null) valueView.setEnabled(isEnabled());
	}

	/**
	 * Overridden to widen the access of the superclass persistence calls to public, so other
	 * classes can call them.
	 */
	@Override
	public boolean persistInt(int value) {
		return super.persistInt(value);
	}

	@Override
	public boolean persistString(String value) {
		return super.persistString(value);
	}
}
