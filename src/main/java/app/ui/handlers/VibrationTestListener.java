/*
 * Handles a choice in a vibration binding dialog. Labels and vibrators are parallel lists indexed
 * by the clicked position. The chosen label is saved as the binding, and the matching vibrator
 * then plays a 500 ms pulse at amplitude 255 as feedback.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Pair;

import java.util.ArrayList;

import xyz.calvevia.android.ControllerBindingPreference;

/**
 * Stores the chosen vibration binding and vibrates the chosen vibrator briefly.
 */
public final class VibrationTestListener implements DialogInterface.OnClickListener {
	
	public final ControllerBindingPreference preference;
	public final ArrayList labels;
	public final ArrayList vibrators;
	
	public VibrationTestListener(ControllerBindingPreference preference, ArrayList labels, ArrayList vibrators) {
		this.preference = preference;
		this.labels = labels;
		this.vibrators = vibrators;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The value is written synchronously with commit before updateValue, so the preference
		// reads the new label.
		preference.getSharedPreferences().edit().putString(preference.getKey(), (String) labels.get(which)).commit();
		preference.updateValue();
		dialog.dismiss();

		Pair pair = (Pair) vibrators.get(which);
		VibrationEffect effect = VibrationEffect.createOneShot(500, 255);
		// On Android 12 and later, when the pair holds a VibratorManager, the effect is sent to
		// the chosen vibrator by its id. Otherwise the Vibrator in the pair plays the effect
		// itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pair.first != null) {
			((VibratorManager) pair.first).vibrate(CombinedVibration.startParallel().addVibrator(((Vibrator) pair.second).getId(), effect).combine());
		} else {
			((Vibrator) pair.second).vibrate(effect);
		}
	}
}
