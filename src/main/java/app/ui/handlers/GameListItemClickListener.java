/*
 * Starts emulation from a save-state picker. The clicked row position indexes the saveStates list.
 * The activity then launches EmulationActivity with the game's boot path and that save state's
 * path, and the picker dialog is dismissed.
 */
package app.ui.handlers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Objects;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.SaveState;

public final class GameListItemClickListener implements AdapterView.OnItemClickListener {
public final MainActivity activity;
public final GameListEntry gameEntry;
public final AlertDialog dialog;
/**
 * A raw list that must hold SaveState objects in the same order as the picker's rows, since
 * onItemClick casts element i.
 */
public final List saveStates;

@Override
public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
Activity activity = this.activity;
GameListEntry gameEntry = this.gameEntry;
List list = this.saveStates;
AlertDialog dialog = this.dialog;
Objects.requireNonNull(activity);
Intent intent = new Intent(activity, EmulationActivity.class);
intent.putExtra("bootPath", gameEntry.getPath());
// Row i must exist in saveStates; a shorter list throws IndexOutOfBoundsException.
intent.putExtra("saveStatePath", ((SaveState)list.get(i)).path);
activity.startActivity(intent);
dialog.dismiss();
}

public GameListItemClickListener(MainActivity mainActivity, GameListEntry gameListEntry, List list, AlertDialog dialog) {
this.activity = mainActivity;
this.gameEntry = gameListEntry;
this.saveStates = list;
this.dialog = dialog;
}
}
