/*
 * Drives the settings activity under Robolectric. Before each test the screen is opened, and each
 * test then moves the view pager to one tab through page() and works that page's preferences,
 * pickers and dialogs. It checks the default shared preferences and the views that result. Pickers
 * are answered by taking the next started-for-result intent from the activity's shadow and sending
 * back RESULT_OK with a document URI. BIOS images are built in memory and served through a
 * registered content URI. The main looper is idled after each action because pager swaps, dialog
 * shows and results are posted rather than run at once.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.kunpo88.baba2.say.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.handlers.GameDirectoriesFragment;
import xyz.calvevia.android.SettingsCollectionFragment.BiosPreferencesFragment;

/** Jobs 12-17: the settings screen as the drawer opens it, on the stand-in core. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Context context;
    private SharedPreferences prefs;
    private SettingsActivity activity;
    /**
     * The fragment that holds the tab layout and the view pager, found by its container id. Every
     * page lookup goes through its child fragment manager.
     */
    private SettingsCollectionFragment settings;

    @Before
    public void openSettings() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // setup() takes the activity through create, start and resume, so the settings fragment is
        // attached before it is looked up.
        activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup().get();
        settings = (SettingsCollectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Lets the pager attach its first page before any test switches tabs.
        idle();
    }

    /**
     * Runs the tasks already posted to the main looper, so queued fragment transactions, dialog
     * shows and delivered results take effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(int position) {
        // Smooth scrolling is off, so the page change needs no animation time, only the idle
        // below.
        settings.viewPager.setCurrentItem(position, false);
        idle();
        // Relies on pages being tagged "f" plus their position, the form FragmentStateAdapter uses
        // with default item ids. The unchecked cast takes its type from the caller, so a wrong
        // type fails at the call site with ClassCastException.
        return (T) settings.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    /** Texts of the list dialog that the click just opened. */
    private static List<String> dialogItems() {
        // Reads only the latest dialog, so it must be called right after the click that opened the
        // list. The cast fails if that dialog is not an AlertDialog.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            texts.add(items.getItem(i).toString());
        return texts;
    }

    /** A picker started by a page, answered with the given document. */
    private void answerPicker(String action, Uri document) {
        // Pops the next queued start-for-result. If the page started nothing, or started something
        // else, the assertion below fails here.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        // The result is matched back to its request by this same intent, so it reaches the page
        // that asked for it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        idle();
    }

    /** The smallest image the stand-in core takes as a BIOS: RESET, ROMDIR, ROMVER of 64, 48, 16 bytes. */
    static byte[] biosImage(char region, int size) {
        byte[] image = new byte[size];
        String[] names = {"RESET", "ROMDIR", "ROMVER"};
        for (int i = 0; i < 3; i++) {
            System.arraycopy(names[i].getBytes(), 0, image, i * 16, names[i].length());
            // The size byte sits at offset 12 of each entry: 64, 48 and 16 for i = 0, 1 and 2.
            image[i * 16 + 12] = (byte) (64 - 16 * i);
        }
        // The ROMVER data starts at 64 + 48 = 112, after the RESET and ROMDIR areas. It is 14
        // bytes: "0160", the region letter and "C20010704". With 'A' the tests expect the title
        // "USA v01.60 (2001-07-04)". The size must be at least 126 bytes.
        System.arraycopy(("0160" + region + "C20010704").getBytes(), 0, image, 112, 14);
        return image;
    }

    private void importBios(BiosPreferencesFragment bios, String name, byte[] image) {
        // Each import uses its own URI, because a registered stream can be read only once.
        Uri uri = Uri.parse("content://test/" + name);
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        // The first preference on the BIOS page is the import entry, which starts a GET_CONTENT
        // picker.
        bios.getPreferenceScreen().getPreference(0).performClick();
        answerPicker(Intent.ACTION_GET_CONTENT, uri);
    }

    @Test
    public void eachTabOpensItsPageAndCustomPreferencesPersist() {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        String[] titles = context.getResources().getStringArray(R.array.settings_tabs);
        // The expected class names without their "Fragment" suffix. The first four tabs share one
        // XML-backed fragment class.
        String[] pages = {"PreferenceXml", "PreferenceXml", "PreferenceXml", "PreferenceXml", "MemoryCardPreferences",
                "GameDirectories", "BiosPreferences", "AdvancedPreferences"};
        assertEquals(8, tabs.getTabCount());
        for (int i = 0; i < 8; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertEquals(pages[i] + "Fragment", page(i).getClass().getSimpleName());
        }

        // Tab 2 holds the GS upscale and frame-skip preferences.
        PreferenceFragmentCompat graphics = page(2);
        IntSpinBoxPreference scale = graphics.findPreference("EmuCore/GS/upscale_multiplier");
        scale.increaseButton.performClick();
        assertEquals(2, prefs.getInt("EmuCore/GS/upscale_multiplier", 0));
        // The click must both write the preference and refresh the shown value, so both are
        // checked.
        assertEquals("2", scale.valueView.getText().toString());
        FloatSeekBarPreference frameSkip = graphics.findPreference("EmuCore/GS/FrameSkip");
        // Calls the seek bar callback directly with fromUser true. Progress 2 is stored as 2.0f.
        frameSkip.onProgressChanged(null, 2, true);
        assertEquals(2.0f, prefs.getFloat("EmuCore/GS/FrameSkip", 0), 0);
    }

    @Test
    public void spinBoxesClampToTheirRange() {
        IntSpinBoxPreference volume = ((PreferenceFragmentCompat) page(3)).findPreference("SPU2/Output/OutputVolume");
        // 130 presses down, checking that the value stops at 0 rather than going negative.
        for (int i = 0; i < 130; i++)
            volume.decreaseButton.performClick();
        assertEquals(0, prefs.getInt("SPU2/Output/OutputVolume", -1));
        FloatSpinBoxPreference speed = ((PreferenceFragmentCompat) page(1)).findPreference("Framerate/NominalScalar");
        for (int i = 0; i < 15; i++)
            speed.decreaseButton.performClick();
        // 15 presses stop at 0.1. The tolerance allows for rounding in float steps.
        assertEquals(0.1f, prefs.getFloat("Framerate/NominalScalar", 0), 0.0001f);
    }

    @Test
    public void gameDirectoriesAreAddedToggledAndRemoved() {
        GameDirectoriesFragment directories = page(5);
        // The floating button starts an OPEN_DOCUMENT_TREE picker.
        directories.getView().findViewById(R.id.fab).performClick();
        answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.parse("content://tree/games"));
        // A newly added folder is stored among the recursive paths.
        assertEquals(Collections.singleton("content://tree/games"), prefs.getStringSet("GameList/RecursivePaths", null));

        View row = directories.recyclerView.getLayoutManager().findViewByPosition(0);
        // Toggling moves the folder from the recursive set to the plain set and changes the row's
        // label.
        row.findViewById(R.id.toggle_recursive).performClick();
        assertEquals(Collections.singleton("content://tree/games"), prefs.getStringSet("GameList/Paths", null));
        assertTrue(prefs.getStringSet("GameList/RecursivePaths", null).isEmpty());
        assertEquals(context.getString(R.string.game_directories_not_scanning_subdirectories),
                ((TextView) row.findViewById(R.id.recursive)).getText().toString());

        // Removing it clears the stored set and the adapter's rows.
        row.findViewById(R.id.remove).performClick();
        assertTrue(prefs.getStringSet("GameList/Paths", null).isEmpty());
        assertEquals(0, directories.adapter.getItemCount());
    }

    @Test
    public void biosImageIsImportedListedWithFlagAndSelected() throws Exception {
        BiosPreferencesFragment bios = page(6);
        importBios(bios, "usa", biosImage('A', 128));
        importBios(bios, "japan", biosImage('J', 128));
        // A file that is not a BIOS image is put in the same folder. The refresh must leave it
        // out, so only the two imports are listed.
        Files.write(new File(NativeLibrary.getDataDirectory(), "bios/notes.txt").toPath(), new byte[128]);
        bios.refreshBiosList();

        assertEquals(2, bios.biosPreferences.size());
        // The list order is not relied on, so the USA entry is found by its title.
        RadioButtonPreference usa = bios.biosPreferences.get(0).getTitle().toString().startsWith("USA")
                ? bios.biosPreferences.get(0) : bios.biosPreferences.get(1);
        assertEquals("USA v01.60 (2001-07-04)", usa.getTitle().toString());
        assertEquals(R.drawable.flag_us, shadowOf(usa.getIcon()).getCreatedFromResId());

        // Selecting an entry stores its summary as the BIOS file name and leaves it as the only
        // checked radio.
        usa.performClick();
        assertEquals(usa.getSummary().toString(), prefs.getString("Filenames/BIOS", null));
        for (RadioButtonPreference entry : bios.biosPreferences)
            assertEquals(entry == usa, entry.isChecked());
    }

    @Test
    public void biosImportRefusesOversizedAndDuplicateImages() {
        BiosPreferencesFragment bios = page(6);
        importBios(bios, "first", biosImage('E', 128));
        assertEquals(1, bios.biosPreferences.size());

        // The same image under a new name is refused with the invalid-file toast.
        importBios(bios, "again", biosImage('E', 128));
        assertEquals(context.getString(R.string.main_activity_invalid_error), ShadowToast.getTextOfLatestToast());
        // One byte over 8 MiB is refused with a dialog instead.
        importBios(bios, "large", biosImage('E', 8 * 1024 * 1024 + 1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Neither refused file was copied into the bios folder.
        assertEquals(1, new File(NativeLibrary.getDataDirectory(), "bios").list().length);
        assertEquals(1, bios.biosPreferences.size());
    }

    @Test
    public void memoryCardIsCreatedChosenForSlotOneAndNotOfferedToSlotTwo() {
        PreferenceFragmentCompat cards = page(4);
        cards.findPreference("__CREATE_NEW_MEMORY_CARD__").performClick();
        // The card creator is started from the intent the page sent, so it gets whatever extras
        // the page set.
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        CreateMemoryCardActivity creator = Robolectric.buildActivity(CreateMemoryCardActivity.class, create.intent).setup().get();
        ((EditText) creator.binding.nameInput).setText("Settings Card");
        ((RadioButton) creator.binding.secondSizeOption).setChecked(true);
        creator.createButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        assertEquals(16 * 1024 * 1024, new File(NativeLibrary.getDataDirectory(), "memcards/Settings Card").length());

        // The list text is built from the name and the size in MiB, so the card's row can be found
        // by that text.
        String description = context.getString(R.string.memory_card_description_file, "Settings Card", 16);
        cards.findPreference("MemoryCards/Slot1_Filename").performClick();
        int which = dialogItems().indexOf(description);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        // Lets the chosen card be stored and the summary refreshed.
        idle();
        assertEquals("Settings Card", prefs.getString("MemoryCards/Slot1_Filename", null));
        assertEquals(description, cards.findPreference("MemoryCards/Slot1_Filename").getSummary().toString());

        cards.findPreference("MemoryCards/Slot2_Filename").performClick();
        // A card already set for slot 1 is left out of slot 2's choices.
        assertFalse(dialogItems().contains(description));
    }

    @Test
    public void advancedPageShowsCopyableDeviceAndDriverInfo() {
        PreferenceFragmentCompat advanced = page(7);
        // The device text joins the manufacturer and device build fields.
        String device = Build.MANUFACTURER + " " + Build.DEVICE;
        assertEquals(device, advanced.findPreference("__DEVICE_INFO__").getSummary().toString());
        assertEquals(NativeLibrary.getDriverInfo(), advanced.findPreference("__DRIVER_INFO__").getSummary().toString());

        // Clicking the entry copies its summary to the clipboard.
        advanced.findPreference("__DEVICE_INFO__").performClick();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(device, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void resetFromMenuLoadsPresetAndRecreatesScreen() {
        // The test starts from a value that neither preset uses, so loading a preset is seen as a
        // change.
        prefs.edit().putString("EmuCore/Speedhacks/EECycleSkip", "3").commit();
        shadowOf(activity).clickMenuItem(R.id.action_reset_settings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button loads the unsafe preset, which sets EE cycle skip to "1" and shows
        // the unsafe-loaded toast.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1", prefs.getString("EmuCore/Speedhacks/EECycleSkip", null));
        assertEquals(context.getString(R.string.reset_settings_unsafe_loaded), ShadowToast.getTextOfLatestToast());

        // Recreated, not closed: the old instance is destroyed without finishing.
        assertTrue(activity.isDestroyed());
        assertFalse(activity.isFinishing());
    }
}
