/*
 * Passes every progress change of a seek bar to the touchscreen controller overlay it was built
 * with, through a static helper on the overlay.
 */
package app.ui.handlers;

import android.widget.SeekBar;

import xyz.calvevia.android.TouchscreenControllerOverlay;

public class ControllerSeekListener implements SeekBar.OnSeekBarChangeListener {
	public final TouchscreenControllerOverlay overlay;
	/**
	 * The fromUser flag is ignored, so changes made from code are applied too; touch start and
	 * stop do nothing.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { TouchscreenControllerOverlay.applySeekBarProgress(overlay, progress); }
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}
	public ControllerSeekListener(final TouchscreenControllerOverlay overlay) {this.overlay = overlay;}
}
