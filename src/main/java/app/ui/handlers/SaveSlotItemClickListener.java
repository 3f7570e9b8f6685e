/*
 * Item click handler for a save-slot list dialog. It saves to or loads from the clicked slot
 * according to the saving flag, then dismisses the dialog.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.SaveState;

public final class SaveSlotItemClickListener implements AdapterView.OnItemClickListener {
    public final List slots;
    public final boolean saving;
    public final androidx.appcompat.app.AlertDialog dialog;

    public SaveSlotItemClickListener(List slots, boolean saving, androidx.appcompat.app.AlertDialog dialog) {
        super();
        this.slots = slots;
        this.saving = saving;
        this.dialog = dialog;
    }

    @Override  // android.widget.AdapterView$OnItemClickListener
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // position indexes straight into slots, so the list must hold the same items in the same
        // order as the adapter's rows.
        SaveState state = (SaveState)this.slots.get(position);
        if(this.saving) {
            NativeLibrary.saveStateSlot(state.slot);
        } else {
            NativeLibrary.loadStateSlot(state.slot);
        }
        this.dialog.dismiss();
    }
}
