/*
 * Radio button listener for CreateMemoryCardActivity. Each time an option is newly checked, it
 * unchecks the rest, turns the checked option into cardType and fileType values, and calls
 * updateState.
 */
package app.ui.handlers;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.Objects;

import xyz.calvevia.android.CreateMemoryCardActivity;

/**
 * Keeps the size radio buttons exclusive by hand and maps the checked one to cardType and
 * fileType.
 */
public final class MemoryCardTypeListener implements CompoundButton.OnCheckedChangeListener {
public final CreateMemoryCardActivity activity;

@Override
public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
CreateMemoryCardActivity activity = this.activity;
Objects.requireNonNull(activity);
// Uncheck events do nothing, so the setChecked(false) calls below never start another pass, even
// when those buttons share this listener.
if (z) {
for (RadioButton radioButton : activity.radioButtons) {
if (radioButton != compoundButton) {
radioButton.setChecked(false);
}
}
// The four size options give cardType 1 with fileType 1 to 4, the other-type option gives 2 and 0,
// and no checked option gives -1 and -1.
if (((RadioButton) activity.binding.firstSizeOption).isChecked()) {
activity.cardType = 1;
activity.fileType = 1;
} else if (((RadioButton) activity.binding.secondSizeOption).isChecked()) {
activity.cardType = 1;
activity.fileType = 2;
} else if (((RadioButton) activity.binding.thirdSizeOption).isChecked()) {
activity.cardType = 1;
activity.fileType = 3;
} else if (((RadioButton) activity.binding.fourthSizeOption).isChecked()) {
activity.cardType = 1;
activity.fileType = 4;
} else if (((RadioButton) activity.binding.otherTypeOption).isChecked()) {
activity.cardType = 2;
activity.fileType = 0;
} else {
activity.cardType = -1;
activity.fileType = -1;
}
activity.updateState();
}
}

public MemoryCardTypeListener(CreateMemoryCardActivity activity) {
this.activity = activity;
}
}
