package app.ui.handlers;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.GameListModel;
import xyz.calvevia.android.NativeLibrary;

/**
 * Runs in the background: the core scans the game directories, then the entries it lists go to
 * the model on the UI thread (ProgressCallbackTask kind 1).
 */
public final class GameListScanTask implements Runnable {
    public final GameListModel gameList;
    public final boolean invalidate;
    public final AndroidProgressCallback callback;

    public GameListScanTask(GameListModel gameList, boolean invalidate, AndroidProgressCallback callback) {
        this.gameList = gameList;
        this.invalidate = invalidate;
        this.callback = callback;
    }

    @Override
    public final void run() {
        NativeLibrary.refreshGameList(invalidate, callback);
        GameListEntry[] entries = NativeLibrary.getGameListEntries();
        gameList.activity.runOnUiThread(new ProgressCallbackTask(gameList, callback, entries));
    }
}
