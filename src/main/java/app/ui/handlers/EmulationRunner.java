/*
 * Runs the native VM on a named thread with raised priority, then posts a task to the activity's
 * UI thread if the thread is still marked running.
 */
package app.ui.handlers;

import android.os.Process;
import android.util.Log;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;

public class EmulationRunner extends Thread {
	public String extraArgs;
	public EmulationActivity activity;
	public String gamePath;
	public boolean bootFlag;
	public boolean m_running = true;

	public EmulationRunner(EmulationActivity activity, String gamePath, boolean bootFlag, String extraArgs) {
		// With a null group and runnable, run() below is the thread body; 3 << 20 asks for a 3 MiB
		// stack (3 × 1,048,576 bytes).
		super(null, null, "EmulationThread", 3 << 20);
		this.activity = activity;
		this.gamePath = gamePath;
		this.bootFlag = bootFlag;
		this.extraArgs = extraArgs;
	}

	public void run() {
		try {
		 // A failure here is only logged, so the VM still runs.
		 Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
		} catch (Exception e) {
		 Log.i("EmulationThread", "Failed to set priority for emulation thread: " + e.getMessage());
		}
		NativeLibrary.runVMThread(activity, gamePath, bootFlag, extraArgs);
		Log.i("EmulationThread", "Emulation thread exiting.");

		// m_running is read under this object's lock, so a change made under the same lock is seen
		// here.
		synchronized (this) {
			if (m_running)
				activity.runOnUiThread(new ActivityRunnable(activity, 0));
		}
	}
}
