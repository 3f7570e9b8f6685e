/*
 * Forwards game list change events to MainActivity by calling switchFragment(true) each time the
 * list changes.
 */
package app.ui.handlers;

import xyz.calvevia.android.MainActivity;

public final class MainActivityCallback implements xyz.calvevia.android.GameListModel.GameListChangeListener {
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override  // xyz.calvevia.android.GameListModel$GameListChangeListener
    public final void onGameListChanged() {
        this.activity.switchFragment(true);
    }
}
