/*
 * Opens the game properties screen for a game the native game list has just scanned and checks
 * that its pages read and write that game's own INI file. Before each test, a 4096-byte file in a
 * temporary folder is made the only listed game, and the resulting entry's CRC gives the INI path.
 * Helpers move the view pager to a page, then click rows or pick items from the list dialogs those
 * rows open. The INI is parsed with ini4j to see what the pages wrote.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.kunpo88.baba2.say.R;

import org.ini4j.Ini;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Jobs 19-20: game properties opened with the `path` extra of a listed game. */
@RunWith(RobolectricTestRunner.class)
public class GamePropertiesActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;
    private GameListEntry entry;
    private File ini;

    @Before
    public void listGame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File game = tmp.newFile("Props Game.iso");
        Files.write(game.toPath(), new byte[4096]);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Pointing the game list at the temporary folder alone means the refresh finds just this
        // game.
        prefs.edit().putStringSet("GameList/Paths", Collections.singleton(tmp.getRoot().getPath())).commit();
        NativeLibrary.refreshGameList(true, null);
        entry = NativeLibrary.getGameListEntry(game.getPath());
        // The per-game settings file is named from the entry's CRC, and it need not exist yet.
        ini = new File(NativeLibrary.getGameSettingsPath(entry.getCRC()));
    }

    private GamePropertiesFragment open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePropertiesActivity.class)
                .putExtra("path", entry.getPath());
        GamePropertiesActivity activity = Robolectric.buildActivity(GamePropertiesActivity.class, intent).setup().get();
        idle();
        return (GamePropertiesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static PreferenceFragmentCompat page(GamePropertiesFragment props, int position) {
        props.viewPager.setCurrentItem(position, false);
        idle();
        // A page fragment exists only after the pager has moved to it and the looper has run. It
        // is then found by the tag f followed by its position.
        return (PreferenceFragmentCompat) props.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String iniValue(String section, String name) throws Exception {
        // An absent INI reads as null for every key, just like a key missing from an existing INI.
        return ini.exists() ? new Ini(ini).get(section, name) : null;
    }

    /** Picks item `which` of the "use global setting" list dialog that a click on the row opens. */
    private static void choose(Preference row, int which) {
        row.performClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 0 is use global setting, and the later rows are the setting's own values.
        items.performItemClick(null, which, which);
        idle();
    }

    @Test
    public void summaryShowsEntryAndActionRowsWriteGameIni() throws Exception {
        GamePropertiesFragment props = open();
        PreferenceFragmentCompat summary = page(props, 0);
        // The summary page shows the entry's title, its CRC as eight upper-case hex digits, and
        // its path.
        assertEquals(entry.getTitle(), summary.findPreference("__GAME_PROPERTIES_TITLE__").getSummary());
        assertEquals(String.format("%08X", entry.getCRC()), summary.findPreference("__GAME_PROPERTIES_CRC__").getSummary());
        assertEquals(entry.getPath(), summary.findPreference("__GAME_PROPERTIES_PATH__").getSummary());
        // The system page is opened before the preset so the test can see an already open page
        // update.
        PreferenceFragmentCompat system = page(props, 1);

        // The unsafe preset goes through the core into the INI, and the open system page shows it.
        summary.findPreference("__RESET_PRESET_UNSAFE__").performClick();
        assertEquals("1", iniValue("EmuCore/Speedhacks", "EECycleSkip"));
        assertEquals("1", ((ListPreference) system.findPreference("EmuCore/Speedhacks/EECycleSkip")).getValue());

        // Clearing deletes the INI and also empties the fragment's settings store.
        summary.findPreference("__CLEAR_GAME_SETTINGS__").performClick();
        assertFalse(ini.exists());
        assertNull(props.settings.getString("EmuCore/Speedhacks/EECycleSkip", null));

        HotkeyInfo hotkey = NativeLibrary.getHotkeyInfoList()[0];
        String bind = NativeLibrary.getPadBindNames("DualShock2")[0];
        // The global values go into the default preferences first, and the three copy rows then
        // bring them into the game INI.
        prefs.edit().putBoolean("EmuCore/Speedhacks/vuThread", true).putInt("EmuCore/GS/upscale_multiplier", 3)
                .putString("Pad2/Type", "DualShock2").putString("Pad2/" + bind, "Dev/Button96")
                .putString(hotkey.getBindingConfigKey(), "Dev/Button97").commit();
        summary.findPreference("__COPY_GAME_SETTINGS__").performClick();
        summary.findPreference("__COPY_CONTROLLER_BINDINGS__").performClick();
        summary.findPreference("__COPY_HOTKEY_BINDINGS__").performClick();
        assertEquals("true", iniValue("EmuCore/Speedhacks", "vuThread"));
        assertEquals("3", iniValue("EmuCore/GS", "upscale_multiplier"));
        // Copying controller bindings writes Pad1's type as well as Pad2's.
        assertEquals("DualShock2", iniValue("Pad1", "Type"));
        assertEquals("DualShock2", iniValue("Pad2", "Type"));
        assertEquals("Dev/Button96", iniValue("Pad2", bind));
        // The global hotkey key is its binding config key, while the INI stores the hotkey under
        // its name in the Hotkeys section.
        assertEquals("Dev/Button97", iniValue("Hotkeys", hotkey.getName()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.game_properties_hotkey_bindings_copied),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listSettingIsWrittenPerGameAndUseGlobalRemovesIt() throws Exception {
        GamePropertiesFragment props = open();
        ListPreference hack = page(props, 4).findPreference("EmuCore/Gamefixes/EETimingHack");

        // Item 1 writes true into the game's Gamefixes section. Item 0, use global, removes the
        // key and leaves the row with no value.
        choose(hack, 1);
        assertEquals("true", iniValue("EmuCore/Gamefixes", "EETimingHack"));
        choose(hack, 0);
        assertNull(iniValue("EmuCore/Gamefixes", "EETimingHack"));
        assertNull(hack.getValue());

        // The per-game memory card chooser starts on "use global setting".
        assertEquals(props.getString(R.string.game_properties_use_global_setting),
                page(props, 3).findPreference("MemoryCards/Slot1_Filename").getSummary());
    }

    @Test
    public void memoryCardEmptySlotIsWrittenPerGameAndUseGlobalRemovesIt() throws Exception {
        // For slot 2 the key is stored in the INI as Slot2_Filename under MemoryCards.
        String key = MemoryCardNamePreference.slotFilenameKey(2);
        String emptySlot = RuntimeEnvironment.getApplication().getString(R.string.memory_card_empty_slot);
        Preference slot = page(open(), 3).findPreference(key);
        // Item 1 is the empty slot, written as an empty string, which is different from an absent
        // key meaning use global.
        choose(slot, 1);
        assertEquals("", iniValue("MemoryCards", "Slot2_Filename"));
        assertEquals(emptySlot, slot.getSummary());

        // Reopening the screen reads the empty string back and shows it as the empty slot again.
        slot = page(open(), 3).findPreference(key);
        assertEquals(emptySlot, slot.getSummary());
        choose(slot, 0);
        assertNull(iniValue("MemoryCards", "Slot2_Filename"));
    }

    @Test
    public void corruptIniShowsMessageAndPagesStillOpen() throws Exception {
        // A section header missing its closing bracket makes the INI fail to parse.
        Files.write(ini.toPath(), "[EmuCore/GS\nRenderer = vulkan\n".getBytes());
        GamePropertiesFragment props = open();
        // Loading fails and a toast says so, yet the pages still build and show no per-game value.
        assertTrue(props.settings.loadFailed);
        assertEquals(props.getString(R.string.game_properties_failed_to_parse_ini), ShadowToast.getTextOfLatestToast());
        assertNull(((ListPreference) page(props, 2).findPreference("EmuCore/GS/Renderer")).getValue());
    }
}
