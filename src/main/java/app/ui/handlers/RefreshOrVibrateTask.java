/*
 * Does one job chosen by its constructor: it turns off the refreshing indicator of the game grid
 * (kind 0) or of the game list (kind 1), or it cancels a vibrator through the native library (kind
 * 2).
 */
package app.ui.handlers;

import android.os.Vibrator;

import xyz.calvevia.android.GameGridFragment;
import xyz.calvevia.android.GameListFragment;
import xyz.calvevia.android.NativeLibrary;

public final class RefreshOrVibrateTask implements Runnable
{
	/**
	 * In run(), target is cast back to the type its constructor took.
	 */
	public final int kind; public final Object target;
	public void run() { switch (kind) {
		case 0: ((GameGridFragment) target).swipeRefresh.setRefreshing(false); break;
		case 1: ((GameListFragment) target).swipeRefresh.setRefreshing(false); break;
		default: NativeLibrary.cancelVibrator((Vibrator) target);
	}}
	public RefreshOrVibrateTask(Vibrator vibrator) {kind = 2; target = vibrator;}
	public RefreshOrVibrateTask(GameGridFragment fragment) {kind = 0; target = fragment;}
	public RefreshOrVibrateTask(GameListFragment fragment) {kind = 1; target = fragment;}
}
