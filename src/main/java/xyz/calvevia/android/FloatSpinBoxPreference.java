/*
 * Holds a float edited with step buttons, clamped to a range, with an optional follow-default
 * mode. The constructor reads the range, step and format from XML, plus the followsDefault
 * attribute, which it keeps in persistent. onGetDefaultValue and onSetInitialValue then settle
 * defaultValue and currentValue. onBindViewHolder wires the checkbox and buttons to click
 * listeners and calls updateViews, which adjustValue calls again after each change. currentValue
 * is a boxed Float; null stands for following the default.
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
import androidx.preference.PreferenceViewHolder;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.FloatSpinBoxClickListener;

/**
 * The float twin of IntSpinBoxPreference: a value with increase and decrease buttons, clamped to
 * [minValue, maxValue]. When persistent, a null value means the setting follows the default.
 */
public class FloatSpinBoxPreference extends Preference {
	public TextView valueView;
	public CheckBox enableCheckBox;
	public ImageButton increaseButton;
	public ImageButton decreaseButton;
	public float minValue = 0.0f;
	public float maxValue = 1.0f;
	public float stepValue = 0.1f;
	public float defaultValue = 0.0f;
	public boolean persistent = false;

	public String format = "%.1f";

	public Float currentValue = 0.0f;

	public FloatSpinBoxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The int spin box layout is reused; it must provide the checkbox, increase, decrease and
		// value ids looked up when binding.
		setLayoutResource(R.layout.layout_int_spin_box_preference);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatSpinBoxPreference);
		minValue = a.getFloat(R.styleable.FloatSpinBoxPreference_minValue, minValue);
		maxValue = a.getFloat(R.styleable.FloatSpinBoxPreference_maxValue, maxValue);
		stepValue = a.getFloat(R.styleable.FloatSpinBoxPreference_stepValue, stepValue);
		persistent = a.getBoolean(R.styleable.FloatSpinBoxPreference_followsDefault, persistent);
		String mask = a.getString(R.styleable.FloatSpinBoxPreference_valueFormat);
		if (mask != null) {
			format = mask;
		}
		a.recycle();
	}

	@Override
	public void onSetInitialValue(Object defaultValue) {
		// A default that is not a Float keeps the earlier defaultValue, either the one from
		// onGetDefaultValue or 0.0.
		this.defaultValue = defaultValue instanceof Float ? (Float) defaultValue : this.defaultValue;
		if (persistent) {
			// A missing stored value (read from the data store, if any) means the setting follows
			// the default.
			float value = getPersistedFloat(Float.NaN);
			// NaN is passed as the fallback, so getting NaN back is turned into null.
			currentValue = Float.isNaN(value) ? null : value;
		}
		else {
			// Without follow-default the value is never null: either the stored float or
			// defaultValue.
			currentValue = getPersistedFloat(this.defaultValue);
		}
	}

	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		// Also keeps the XML default in the field, so onSetInitialValue still has it when handed a
		// non-Float.
		defaultValue = a.getFloat(index, defaultValue);
		return defaultValue;
	}

	/**
	 * Needs a non-null value, which disabled buttons ensure. An unchanged result skips storing and
	 * redrawing.
	 */
	public void adjustValue(float offset) {
		// With min 0, max 1 and step 0.1, a current 0.95 plus 0.1 gives 1.05, which is clamped to
		// 1.0. Pressing again at 1.0 clamps back to 1.0 and returns below without storing.
		float val = currentValue + offset;
		if (val < minValue) val = minValue;
		else if (val > maxValue) val = maxValue;
		if (val == currentValue) return;
		currentValue = val;
		persistFloat(val);
		updateViews();
	}

	/**
	 * Needs valueView and both buttons already bound.
	 */
	public final void updateViews() {
		// The controls follow isEnabled only while a value exists; following the default disables
		// all of them.
		if (currentValue != null) {
			valueView.setText(String.format(format, currentValue));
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
		// The row itself takes no clicks; only the checkbox and buttons respond.
		holder.itemView.setClickable(false);

		enableCheckBox = (CheckBox) holder.findViewById(R.id.checkbox);
		if (persistent) {
			// Checked means an explicit value is stored.
			enableCheckBox.setChecked(currentValue != null);
			enableCheckBox.setOnClickListener(new FloatSpinBoxClickListener(this, 0));
			enableCheckBox.setEnabled(isEnabled());
		}
		else enableCheckBox.setVisibility(View.GONE);

		increaseButton = (ImageButton) holder.findViewById(R.id.increase);
		increaseButton.setOnClickListener(new FloatSpinBoxClickListener(this, 1));
		decreaseButton = (ImageButton) holder.findViewById(R.id.decrease);
		decreaseButton.setOnClickListener(new FloatSpinBoxClickListener(this, 2));
		valueView = (TextView) holder.findViewById(R.id.value);
		// Runs last because updateViews needs valueView and both buttons already found.
		updateViews();
	}

	/**
	 * Both overrides widen the access from protected to public, so code outside Preference's
	 * package can store values directly.
	 */
	@Override
	public boolean persistFloat(float value) {
		return super.persistFloat(value);
	}

	@Override
	public boolean persistString(String value) {
		return super.persistString(value);
	}
}
