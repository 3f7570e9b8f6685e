/*
 * Serves two unrelated roles: a popup-menu handler for a game list entry, and a click handler for
 * the BIOS radio-button preferences. The constructor that was used decides which callback is
 * valid. Invoking the other callback casts owner and payload to the wrong types and throws
 * ClassCastException.
 */
package app.ui.handlers;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.kunpo88.baba2.say.R;

import java.util.Iterator;
import java.util.List;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.GamePropertiesActivity;
import xyz.calvevia.android.SaveState;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.RadioButtonPreference;

/**
 * owner and payload are typed Object so both constructor shapes fit. onPreferenceClick casts them to the BIOS
 * fragment and a String.
 */
public final class BiosPreferenceListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener, Preference.OnPreferenceClickListener {
    public final Object owner;
    public final Object payload;

    public BiosPreferenceListener(MainActivity activity, GameListEntry entry) {
        super();
        this.owner = activity;
        this.payload = entry;
    }

    /**
     * The game list entry menu: owner is the MainActivity and payload the long-pressed entry.
     */
    @Override  // androidx.appcompat.widget.PopupMenu$OnMenuItemClickListener
    public boolean onMenuItemClick(MenuItem item) {
        MainActivity activity = (MainActivity)this.owner;
        GameListEntry entry = (GameListEntry)this.payload;
        int id = item.getItemId();
        // Properties opens GamePropertiesActivity and passes the entry's path in the "path" extra.
        if (id == R.id.game_list_entry_menu_properties) {
            Intent intent = new Intent(activity, GamePropertiesActivity.class);
            intent.putExtra("path", entry.getPath());
            activity.startActivity(intent);
            return true;
        } else if (id == R.id.game_list_entry_menu_choose_cover_image) {
            // Request code 5 takes the picked image and clears pendingCoverPath.
            activity.pendingCoverPath = entry.getPath();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.game_list_entry_menu_choose_cover_image)), 5);
            return true;
        } else if (id == R.id.game_list_entry_menu_load_state) {
            // Only the slots that have a file are listed, so every row has a path to boot.
            List<SaveState> saveStates = SaveState.listSaveSlots(activity, entry.getSerial(), entry.getCRC(), false);
            // setAdapter gets a null item listener. The real handler is attached to the created
            // dialog's ListView instead, so that it can be given the dialog and dismiss it.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.game_list_entry_menu_load_state)
                    .setAdapter(new SaveState.SaveStateAdapter(activity, saveStates), null)
                    .setNegativeButton(R.string.dialog_cancel, DialogActionListener.ACTION_0)
                    .create();
            dialog.getListView().setOnItemClickListener(new GameListItemClickListener(activity, entry, saveStates, dialog));
            dialog.show();
            return true;
        } else if (id == R.id.game_list_entry_menu_create_shortcut) {
            Intent intent = new Intent(activity, EmulationActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("bootPath", entry.getPath());
            // The shortcut id is the entry path, so pinning the same game again uses the same id.
            // The shortcut's intent boots that game directly through the "bootPath" extra.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, entry.getPath())
                    .setShortLabel(entry.getTitle())
                    .setIcon(entry.getIconForLauncher(activity))
                    .setIntent(intent)
                    .build();
            // Only asks the launcher to pin the shortcut. No result callback is passed.
            activity.getSystemService(ShortcutManager.class).requestPinShortcut(shortcut, null);
            return true;
        }
        // Menu ids that are not handled return false to report that the click was not consumed.
        return false;
    }

    /**
     * Constructor for the BIOS preference role. name is the value stored under "Filenames/BIOS"
     * when this preference is clicked.
     */
    public BiosPreferenceListener(xyz.calvevia.android.SettingsCollectionFragment.BiosPreferencesFragment fragment, String name) {
        super();
        this.owner = fragment;
        this.payload = name;
    }

    @Override  // androidx.preference.Preference$OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        xyz.calvevia.android.SettingsCollectionFragment.BiosPreferencesFragment fragment = (xyz.calvevia.android.SettingsCollectionFragment.BiosPreferencesFragment)this.owner;
        String name = (String)this.payload;
        // Uncheck every other BIOS entry, then select the clicked one
        Iterator<RadioButtonPreference> iterator = fragment.biosPreferences.iterator();
        while(iterator.hasNext()) {
            CheckBoxPreference other = iterator.next();
            // The comparison is by reference, so only the clicked preference object is skipped
            // while every other entry is unchecked.
            if(other == preference) {
                continue;
            }

            other.setChecked(false);
        }

        ((RadioButtonPreference)preference).setChecked(true);
        // commit writes synchronously, unlike apply, so the chosen BIOS name is persisted before
        // this method returns.
        fragment.getPreferenceManager().getSharedPreferences().edit().putString("Filenames/BIOS", name).commit();
        // Returning true marks the click as handled.
        return true;
    }
}
