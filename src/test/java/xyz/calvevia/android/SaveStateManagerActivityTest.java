/*
 * Exercises the save state manager opened from the main screen's drawer, using two games scanned
 * from a temporary folder. Setup launches the main activity and polls until both games appear,
 * keeping their entries by title. State files are written as zip archives holding a screenshot,
 * with a chosen modification time, and are named from a game's serial, CRC and slot so the manager
 * can map them back to that game. The tests check row order and labels, deletion after
 * confirmation, loading through emulation, and the messages shown for files the manager cannot
 * match.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.kunpo88.baba2.say.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveStateManagerActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Maps each title to its scanned entry; filled during setup and used to build state file names
     * and expected boot paths.
     */
    private final Map<String, GameListEntry> games = new HashMap<>();
    /**
     * The main activity stays alive for the whole test, since the manager is opened from its
     * drawer.
     */
    private MainActivity main;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void scanTwoGames() throws Exception {
        // Each file holds its own title, so the two images differ in content.
        for (String title : new String[]{"Alpha", "Beta"})
            Files.write(temp.newFile(title + ".iso").toPath(), title.getBytes());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("UI/HasRunWizard", true)
                .putStringSet("GameList/Paths", Collections.singleton(temp.getRoot().getAbsolutePath()))
                .commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 200 times, 25 ms apart, for about 5 s. Only entries under this test's folder
        // are kept, and the loop stops once both titles are found.
        for (int i = 0; i < 200 && games.size() < 2; i++) {
            Thread.sleep(25);
            idle();
            for (GameListEntry entry : main.gameList.entries)
                if (entry.getPath().startsWith(temp.getRoot().getAbsolutePath()))
                    games.put(entry.getTitle(), entry);
        }
        assertEquals(2, games.size());
    }

    /**
     * Writes a zip whose Screenshot.png entry holds an 8 by 6 image, then sets the file's
     * modification time, which decides the row order.
     */
    private File state(String name, long modified) throws Exception {
        File file = NativeLibrary.getSaveStateDirectory().resolve(name).toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("Screenshot.png"));
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        file.setLastModified(modified);
        return file;
    }

    private File state(String title, int slot, long modified) throws Exception {
        GameListEntry game = games.get(title);
        // Takes only the file name of the native save state path and writes the state under that
        // name in the save state directory.
        return state(NativeLibrary.getSaveStatePath(game.getSerial(), game.getCRC(), slot).getFileName().toString(), modified);
    }

    // Opened from the drawer, as the main screen does.
    private SaveStateManagerActivity open() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the main activity's static menu handler directly, then builds the manager from the
        // intent that handler started.
        MainActivity.handleMenuItem(main, nav.getMenu().findItem(R.id.action_save_state_cleanup));
        Intent intent = shadowOf(main).getNextStartedActivity();
        SaveStateManagerActivity activity = Robolectric.buildActivity(SaveStateManagerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Null when that position has not been laid out.
     */
    private static RecyclerView.ViewHolder row(SaveStateManagerActivity activity, int position) {
        return activity.recyclerView.findViewHolderForAdapterPosition(position);
    }

    private static String text(SaveStateManagerActivity activity, int position, int id) {
        return ((TextView) row(activity, position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsStatesNewestFirstWithNamesAndTimes() throws Exception {
        // Times are in milliseconds; newest first, the rows are Beta slot 2, then Alpha slot 3,
        // then Alpha slot 1.
        state("Alpha", 1, 1_000_000_000_000L);
        state("Beta", 2, 1_300_000_000_000L);
        state("Alpha", 3, 1_200_000_000_000L);
        SaveStateManagerActivity activity = open();

        assertEquals(3, activity.adapter.getItemCount());
        assertEquals("Beta, slot 2", text(activity, 0, R.id.title));
        assertEquals("Alpha, slot 3", text(activity, 1, R.id.title));
        assertEquals("Alpha, slot 1", text(activity, 2, R.id.title));
        // The timestamp shows the file's modification time as a formatted date; only its year is
        // checked here.
        assertTrue(text(activity, 0, R.id.timestamp).contains("2011"));
    }

    @Test
    public void deleteAsksThenRemovesFileAndRowOrSaysItFailed() throws Exception {
        File older = state("Alpha", 1, 1_000_000_000_000L);
        File newer = state("Beta", 1, 1_100_000_000_000L);
        SaveStateManagerActivity activity = open();

        // Row 1 is the older Alpha state, and its file stays until the dialog is confirmed.
        row(activity, 1).itemView.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(older.exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(older.exists());
        assertEquals(1, activity.adapter.getItemCount());

        // Removed behind the manager's back, so confirming the delete fails: the toast says so and
        // the row stays.
        newer.delete();
        row(activity, 0).itemView.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.save_state_manager_failed_to_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.adapter.getItemCount());
    }

    @Test
    public void loadBootsTheStatesGameAndTheReturnListsItsNewStates() throws Exception {
        File file = state("Beta", 4, 1_000_000_000_000L);
        SaveStateManagerActivity activity = open();

        // Tapping a row starts emulation for a result, passing the game's path and the state's
        // absolute path.
        row(activity, 0).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EmulationActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(games.get("Beta").getPath(), started.intent.getStringExtra("bootPath"));
        assertEquals(file.getAbsolutePath(), started.intent.getStringExtra("saveStatePath"));

        // The game saves in slot 5; back in front, the manager lists that state too.
        state("Beta", 5, 1_100_000_000_000L);
        // Returning with RESULT_OK makes the manager reload, and it now lists two states.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, activity.adapter.getItemCount());
    }

    @Test
    public void unparsableNameOrUnknownGameSaysSo() throws Exception {
        // This is the newer of the two, so it sits in row 0; the other name parses but matches no
        // scanned game.
        state("not a state.p2s", 1_100_000_000_000L);
        state("SLUS-00000 (0BADC0DE).01.p2s", 1_000_000_000_000L);
        SaveStateManagerActivity activity = open();

        row(activity, 0).itemView.performClick();
        assertEquals(activity.getString(R.string.save_state_load_failed_to_parse_filename), ShadowToast.getTextOfLatestToast());
        row(activity, 1).itemView.performClick();
        assertEquals(activity.getString(R.string.save_state_load_failed_to_find_game), ShadowToast.getTextOfLatestToast());
        // Neither tap starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
