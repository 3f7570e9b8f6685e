/*
 * Turns a float range into integer seek bar positions and back. The constructor reads the range,
 * step and format from XML, and onSetInitialValue loads the stored float into currentValue.
 * onBindViewHolder converts currentValue to a step count, and onProgressChanged converts a user's
 * step count back, stores it and redraws the label. valueView is found at binding and used by the
 * listener, so progress callbacks rely on a prior bind.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.kunpo88.baba2.say.R;

/**
 * A seek bar over [minValue, maxValue] in steps of step, stored as a float and shown with format,
 * e.g. "%.2fx" shows 1.0 as "1.00x".
 */
public class FloatSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public float minValue = 0.0f;
    public float maxValue = 1.0f;
    public float step = 0.1f;
    public String format = "%.1f";
    public float currentValue = 0.0f;
    public TextView valueView;

    public FloatSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_widget_seekbar);
        // Attributes left out of the XML keep the field defaults above; recycle must come after
        // the last read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatSeekBarPreference);
        minValue = a.getFloat(R.styleable.FloatSeekBarPreference_minValue, minValue);
        maxValue = a.getFloat(R.styleable.FloatSeekBarPreference_maxValue, maxValue);
        step = a.getFloat(R.styleable.FloatSeekBarPreference_stepValue, step);
        String mask = a.getString(R.styleable.FloatSeekBarPreference_valueFormat);
        if (mask != null) {
            format = mask;
        }
        a.recycle();
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default attribute is read as a float, falling back to minValue when it cannot
        // be.
        return a.getFloat(index, minValue);
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        // A stored float wins over the default; a default that is not a Float falls back to
        // minValue.
        currentValue = getPersistedFloat(defaultValue instanceof Float ? (Float) defaultValue : minValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar seekBar = (SeekBar) holder.findViewById(R.id.seekbar);
        valueView = (TextView) holder.findViewById(R.id.seekbar_value);
        // Progress counts steps from minValue; changes not made by the user are ignored.
        seekBar.setMax(Math.round((maxValue - minValue) / step));
        // With minValue 0.5, maxValue 2.0 and step 0.25 the bar has round(1.5 / 0.25) = 6 steps,
        // and a current 1.0 sits at round(0.5 / 0.25) = 2; rounding snaps an in-between stored
        // value to the nearest step.
        seekBar.setProgress(Math.round((currentValue - minValue) / step));
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setEnabled(isEnabled());
        valueView.setText(String.format(format, currentValue));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser)
            return;

        // The inverse of the binding math: in that example progress 3 gives 0.5 + 3 * 0.25 = 1.25.
        currentValue = minValue + progress * step;
        persistFloat(currentValue);
        valueView.setText(String.format(format, currentValue));
    }

    /**
     * Only progress changes matter, so touch start and stop do nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
