/*
 * Runnable that acts on an EmulationActivity according to kind: kind 0 finishes the activity, and
 * every other kind flips its touchscreenControlsHidden flag and refreshes the on-screen controls.
 */
package app.ui.handlers;

import xyz.calvevia.android.EmulationActivity;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final EmulationActivity owner;

    public ActivityRunnable(EmulationActivity owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only 0 is matched explicitly, so kinds 1, 2 or any other value all take the toggle
        // branch.
        switch(this.kind) {
            case 0: {
                this.owner.finish();
                break;
            }
            default: {
                // Toggle the touchscreen controls flag and refresh the controls
                owner.touchscreenControlsHidden = !owner.touchscreenControlsHidden;
                owner.updateTouchscreenControls();
            }
        }
    }
}
