package xyz.calvevia.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import com.kunpo88.baba2.say.R;

/**
 * A CheckBoxPreference whose widget is a radio button. Keeping one of a group checked is left to
 * the click listener.
 */
public class RadioButtonPreference extends CheckBoxPreference {
    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
    }

    @Override
    protected void onClick() {
        // Like a radio button, a click checks it but never unchecks it.
        if (!isChecked())
            super.onClick();
    }
}
