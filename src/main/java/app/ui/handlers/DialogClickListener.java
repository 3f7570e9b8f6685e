/*
 * One dialog click listener whose behaviour depends on which constructor built it. Each
 * constructor stores a target and a matching kind, and onClick casts target back and branches on
 * kind. Kind 0 clears one controller binding, kind 1 clears a pad's binding, vibration and
 * settings entries and shows a toast, and kind 2 sets a list preference from the chosen item. Kind
 * 3 runs the touchscreen overlay's edit menu. Kind and target are final and set together, so each
 * branch's cast matches the object it was given.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.kunpo88.baba2.say.R;

import xyz.calvevia.android.ControllerBindingPreference;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.TouchscreenControllerAxisView;
import xyz.calvevia.android.TouchscreenControllerButtonView;
import xyz.calvevia.android.TouchscreenControllerDPadView;
import xyz.calvevia.android.TouchscreenControllerOverlay;

/**
 * Listens click on a dialog.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * Held as Object so one class can serve all four target types. Its real type is implied by
	 * kind.
	 */
	public final Object target;
	/**
	 * Ranges from 0 to 3 and is fixed by the constructor that ran. Kind 3 is handled by the
	 * default branch.
	 */
	public final int kind;
	
	public DialogClickListener(ControllerBindingPreference target) {
		kind = 0;
		this.target = target;
	}
	
	public DialogClickListener(ControllerSettingsFragment.PadSettingsFragment target) {
		kind = 1;
		this.target = target;
	}
	
	public DialogClickListener(ListPreference target) {
		kind = 2;
		this.target = target;
	}
	
	public DialogClickListener(TouchscreenControllerOverlay target) {
		kind = 3;
		this.target = target;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 0: {
				ControllerBindingPreference preference = (ControllerBindingPreference) target;
				// commit writes synchronously, so the key is gone before preference.updateValue() runs.
				preference.getSharedPreferences().edit().remove(preference.getKey()).commit();
				preference.updateValue();
				dialog.dismiss();
				break;
			}
			case 1: {
				ControllerSettingsFragment.PadSettingsFragment fragment = (ControllerSettingsFragment.PadSettingsFragment) target;
				dialog.dismiss();
				// All three categories are removed through one editor and written with a single
				// synchronous commit, so the pad's keys are gone before the toast reports it.
				SharedPreferences.Editor editor = fragment.getPreferenceManager().getSharedPreferences().edit();
				ControllerSettingsFragment.PadSettingsFragment.removeBindings(editor, fragment.bindingCategory);
				ControllerSettingsFragment.PadSettingsFragment.removeBindings(editor, fragment.vibrationCategory);
				ControllerSettingsFragment.PadSettingsFragment.removeBindings(editor, fragment.settingsCategory);
				editor.commit();
				Toast.makeText(fragment.controllerFragment.requireContext(),
						fragment.controllerFragment.getString(R.string.controller_settings_clear_controller_bindings_done, Integer.valueOf(fragment.padIndex)),
						Toast.LENGTH_LONG).show();
				break;
			}
			case 2: {
				ListPreference preference = ((ListPreference) target);
				// Item 0 is an extra leading entry that passes null. Every other item is shifted
				// by one, so which 3 passes getEntryValues()[2].
				if (which == 0)
				  preference.setValue(null);
				else
				  preference.setValue(String.valueOf(preference.getEntryValues()[which - 1]));
				dialog.dismiss();
				break;
			}
			default: {
				TouchscreenControllerOverlay overlay = (TouchscreenControllerOverlay) target;
				// which indexes the overlay menu. 0 sets opacity, 1 shows the overlay's own
				// dialog, 2 and 3 set touchMode, 4 resets the layout and 5 stops editing. Other
				// values do nothing.
				switch (which) {
					case 0: {
						final Context context = overlay.getContext();
						SeekBar seekBar = new SeekBar(context);
						seekBar.setMax(100);
						// The slider range of 0 to 100 is the scale of overlay.opacity. Moves are
						// reported to a ControllerSeekListener bound to this overlay.
						seekBar.setProgress(overlay.opacity);
						seekBar.setOnSeekBarChangeListener(new ControllerSeekListener(overlay));
						
						final AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.dialog_touchscreen_controller_opacity);
						builder.setView(seekBar);
						builder.setNegativeButton(R.string.dialog_done, DialogActionListener.ACTION_0);
						builder.create().show();
						break;
					}
					case 1:
						overlay.createDialogBuilder(overlay.getContext()).create().show();
						break;
					case 2:
						overlay.touchMode = 2;
						break;
					case 3:
						overlay.touchMode = 3;
						break;
					case 4: {
						// Reset the position and scale of every control
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(overlay.getContext()).edit();
						// For each control, the saved X, Y and scale keys are removed and the view
						// is put back to no offset and scale 1. This keeps the stored values and
						// the view on screen in agreement.
						for (TouchscreenControllerButtonView buttonView : overlay.buttonViews) {
							editor.remove(overlay.getTranslationXKey(buttonView.getConfigName()));
							editor.remove(overlay.getTranslationYKey(buttonView.getConfigName()));
							editor.remove(overlay.getScaleKey(buttonView.getConfigName()));
							
							buttonView.setTranslationX(0);
							buttonView.setTranslationY(0);
							buttonView.setScaleX(1.0f);
							buttonView.setScaleY(1.0f);
						}
						
						for (TouchscreenControllerAxisView axisView : overlay.axisViews) {
							editor.remove(overlay.getTranslationXKey(axisView.getConfigName()));
							editor.remove(overlay.getTranslationYKey(axisView.getConfigName()));
							editor.remove(overlay.getScaleKey(axisView.getConfigName()));
							
							axisView.setTranslationX(0);
							axisView.setTranslationY(0);
							axisView.setScaleX(1.0f);
							axisView.setScaleY(1.0f);
						}
						
						TouchscreenControllerDPadView dpadView = overlay.dpadView;
						// The overlay may have no d-pad, so its keys and view are reset only when
						// dpadView is set.
						if (dpadView != null) {
							editor.remove(overlay.getTranslationXKey(dpadView.getConfigName()));
							editor.remove(overlay.getTranslationYKey(overlay.dpadView.getConfigName()));
							editor.remove(overlay.getScaleKey(overlay.dpadView.getConfigName()));
							overlay.dpadView.setTranslationX(0);
							overlay.dpadView.setTranslationY(0);
							overlay.dpadView.setScaleX(1.0f);
							overlay.dpadView.setScaleY(1.0f);
						}
						
						// The commit writes synchronously, and then requestLayout lays out the
						// overlay again with the reset views.
						editor.commit();
						overlay.requestLayout();
						break;
					}
					case 5:
						// This is the last case, so control falls through to the outer break.
						overlay.stopEditing();
				}
				break;
			}
		}
	}
}
