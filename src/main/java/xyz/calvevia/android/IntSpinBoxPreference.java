package xyz.calvevia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.Preference;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.ThemeAttributes;
import app.ui.handlers.IntSpinBoxClickListener;

/**
 * Integer setting with increase and decrease buttons, clamped to [minValue, maxValue]. When
 * persistent, a null value means the setting follows the default. The checkbox shows that state,
 * and the buttons are disabled while it holds.
 */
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

	public IntSpinBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		J = R.layout.layout_int_spin_box_preference;
		TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttributes.SECONDARY_ATTRS,
				defStyleAttr, defStyleRes);
		// These indices are positions in ThemeAttributes.SECONDARY_ATTRS, so reordering that array
		// makes them read the wrong attributes.
		minValue = a.getInt(3, minValue);
		maxValue = a.getInt(2, maxValue);
		step = a.getInt(1, step);
		persistent = a.getBoolean(4, persistent);
		String mask = a.getString(0);
		if (mask != null) {
			format = mask;
		}
		// Must come after every read from the array.
		a.recycle();
	}

	@Override
	public void B(Object defaultValue) {
		fallbackValue = defaultValue instanceof Integer ? (Integer) defaultValue: fallbackValue;
		if (persistent){
			if (!P()){
				value = null;
				return;
			}
			// A missing stored value means the setting follows the default.
			try {
				x0.e_2 dataStore = j();
				if (dataStore != null) {
					// Integer.MIN_VALUE stands for "not stored", so an explicitly stored MIN_VALUE
					// also reads back as follow-default.
					int _value = dataStore.b(o, Integer.MIN_VALUE);
					value = _value == Integer.MIN_VALUE? null: _value;
				}
				else {
					int _value = e.getSharedPreferences().getInt(o, Integer.MIN_VALUE);
					value = _value == Integer.MIN_VALUE? null: _value;
				}
			}
			catch (Exception e){
				e.printStackTrace();
				value = null;
			}
		}
		else {
			value = g(defaultValue instanceof Integer ? (Integer) defaultValue: fallbackValue);
		}
	}

	@Override
	public Object x(TypedArray a, int index) {
		final int defaultValue = a.getInt(index, fallbackValue);
		fallbackValue = defaultValue;
		return defaultValue;
	}

	/**
	 * Needs a non-null value; unboxing null throws, which disabled buttons avoid. With a range of
	 * 0..100, value 98 and offset +5 give 100. An unchanged result skips storing and redrawing.
	 */
	public void adjustValue(int offset){
		int val = value + offset;
		if (val < minValue) val = minValue;
		else if (val > maxValue) val = maxValue;
		if (val == value) return;
		value = val;
		E(val);
		updateViews();
	}

	/**
	 * Needs valueView and both buttons already bound.
	 */
	public final void updateViews(){
		if (value != null) {
			valueView.setText(String.format(format, value));
			increaseButton.setEnabled(n());
			decreaseButton.setEnabled(n());
			valueView.setEnabled(n());
		}
		else {
			valueView.setText(R.string.game_setting_follow_default);
			increaseButton.setEnabled(false);
			decreaseButton.setEnabled(false);
			valueView.setEnabled(false);
		}
	}

	@Override
	public void t(x0.h_2 holder) {
		super.t(holder);
		holder.d.setClickable(false);

		checkBox = (CheckBox) holder.w(R.id.checkbox);
		if (checkBox != null){
			if (persistent){
				// Checked means an explicit value is stored.
				checkBox.setChecked(value != null);
				checkBox.setOnClickListener(new IntSpinBoxClickListener(this, 0));
				checkBox.setEnabled(n());
			}
			else checkBox.setVisibility(View.GONE);
		}

		increaseButton = (ImageButton) holder.w(R.id.increase);
		if (increaseButton != null) {
			increaseButton.setOnClickListener(new IntSpinBoxClickListener(this, 1));
			increaseButton.setEnabled(n());
		}

		decreaseButton = (ImageButton) holder.w(R.id.decrease);
		if (decreaseButton != null) {
			decreaseButton.setOnClickListener(new IntSpinBoxClickListener(this, 2));
			decreaseButton.setEnabled(n());
		}

		valueView = (TextView) holder.w(R.id.value);
		if (valueView != null) {
			valueView.setEnabled(n());
			updateViews();
		}
	}

	@Override
	public void v(Preference dependency, boolean disableDependent) {
		super.v(dependency, disableDependent);
		if (increaseButton != null) increaseButton.setEnabled(n());
		if (decreaseButton != null) decreaseButton.setEnabled(n());
		if (checkBox != null) checkBox.setEnabled(n());
		if (valueView != null) valueView.setEnabled(n());
	}
}
