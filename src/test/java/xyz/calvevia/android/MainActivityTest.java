/*
 * Drives the main screen under Robolectric against a temporary games folder holding one disc
 * image, one executable and one playlist, checking first-run routing, scanning, filters, search,
 * covers, entry menus, boot paths, memory card import, settings presets and links. Each test
 * launches the activity from the package's launcher intent and then steps the main looper by hand.
 * The scan finishes asynchronously, so waitFor polls a condition while advancing the looper. The
 * drawer, click and entryMenu helpers idle after each action, so dialogs, toasts and started
 * intents can be read at once. Preferences written in setup decide whether the wizard runs and
 * which folder is scanned.
 */
package xyz.calvevia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.kunpo88.baba2.say.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The main screen from the launcher intent; the stand-in core scans a temp folder holding a disc
 * image, an executable and a playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fresh for each test, so files created by one test never appear in another test's scan.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These are the preferences the activity reads; tests write them before launch and read them
     * back after actions.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Scanned folder; tests add and delete files here and then rescan to watch the list change.
     */
    private File games;

    /**
     * Marks the wizard as done so launches go straight to the list, and makes the new folder the
     * only scan path. The three extensions give one entry for each type filter, which the filter
     * test depends on.
     */
    @Before
    public void gameFolder() throws Exception {
        games = temp.newFolder("games");
        // 2 * 1048576 bytes is exactly 2 MiB, which the list subtitle renders as "2.00 MB".
        Files.write(new File(games, "Alpha (USA).iso").toPath(), new byte[2 * 1048576]);
        Files.write(new File(games, "Beta (Japan).elf").toPath(), new byte[16]);
        Files.write(new File(games, "Gamma (Europe).m3u").toPath(), new byte[16]);
        // commit writes synchronously, so the values are stored before any activity is launched.
        prefs.edit().putBoolean("UI/HasRunWizard", true)
                .putStringSet("GameList/Paths", Collections.singleton(games.getPath())).commit();
    }

    /**
     * The default night mode is process-wide static state and the theme test changes it, so it is
     * set back to following the system after every test.
     */
    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Returns the controller rather than the activity so the theme test can later compare
     * controller.get() with the original instance after recreation.
     */
    private ActivityController<MainActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Blocks until the scan has produced all three files, so tests can rely on a populated list.
     */
    private MainActivity start() throws Exception {
        MainActivity a = launch().get();
        waitFor(() -> a.gameList.entries.length == 3);
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 times. Each round sleeps 10 ms of real time so background work can run, then
     * advances the main looper's clock by 20 ms, so the wait gives up after about 3 s real and 6 s
     * of looper time. The final assert fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs the navigation drawer's menu action directly, without opening the drawer, then idles so
     * the work it posts has run.
     */
    private static void drawer(MainActivity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Looks only at rows currently attached to the RecyclerView; a title that is off screen or
     * absent throws an AssertionError carrying that title.
     */
    private static View row(MainActivity a, String title) {
        RecyclerView list = a.findViewById(R.id.game_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (title.contentEquals(((TextView) v.findViewById(R.id.game_list_view_entry_title)).getText()))
                return v;
        }
        throw new AssertionError(title);
    }

    /**
     * Compares pixels rather than drawable identity: the image view's bitmap must match the bitmap
     * of the given drawable resource in size and content.
     */
    private static boolean shows(MainActivity a, View v, int id, int drawable) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap();
        return shown.sameAs(((BitmapDrawable) a.getDrawable(drawable)).getBitmap());
    }

    /**
     * Acts on the newest framework AlertDialog and returns it, so callers can check whether it
     * closed.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    /**
     * Dialogs of the AppCompat class are read through ShadowDialog and cast, not through
     * ShadowAlertDialog.
     */
    private static View okButton() {
        return ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** The scan waits on the core's error dialog until its OK is pressed. */
    private static void dismissError() throws Exception {
        // Waits for both the dialog and its visible OK button before clicking.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && okButton().isShown());
        okButton().performClick();
    }

    /**
     * Writes a blank square PNG of size by size pixels and returns its file URI, the kind of
     * answer a document picker gives.
     */
    private static Uri png(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Takes the next activity started for a result and checks its request code; the test then
     * answers it with receiveResult.
     */
    private static IntentForResult picker(MainActivity a, int requestCode) {
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, pick.requestCode);
        return pick;
    }

    @Test
    public void firstStartOpensWizardOnceThenGoesStraightToList() throws Exception {
        // Without the flag, the first launch must open the wizard and set the flag itself.
        prefs.edit().remove("UI/HasRunWizard").commit();
        MainActivity first = start();
        assertEquals(SetupWizardActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean("UI/HasRunWizard", false));

        // The second launch finds the flag, starts nothing and shows the list fragment.
        MainActivity later = start();
        assertNull(shadowOf(later).getNextStartedActivity());
        assertSame(later.listFragment, later.currentFragment);
    }

    @Test
    public void scanListsDetailsAndRescansFromDrawerAndPull() throws Exception {
        MainActivity a = start();
        View alpha = row(a, "Alpha (USA)");
        // The subtitle joins the file name and its size; 2 MiB of zeros shows as 2.00 MB.
        assertEquals("Alpha (USA).iso (2.00 MB)", ((TextView) alpha.findViewById(R.id.game_list_view_entry_subtitle)).getText().toString());

        File delta = new File(games, "Delta.chd");
        Files.write(delta.toPath(), new byte[16]);
        // Scanning for new games picks up the added file, giving four entries.
        drawer(a, R.id.action_scan_for_new_games);
        waitFor(() -> a.gameList.entries.length == 4);
        delta.delete();
        // A full rescan drops the entry whose file is gone, going back to three.
        drawer(a, R.id.action_rescan_all_games);
        waitFor(() -> a.gameList.entries.length == 3);

        Files.write(delta.toPath(), new byte[16]);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh_layout);
        // Set before the refresh so the final wait can see the scan clear the spinner.
        swipe.setRefreshing(true);
        // SwipeRefreshLayout has no public call that fires its listener, so the registered
        // listener is read from its private field and invoked as a pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> a.gameList.entries.length == 4 && !swipe.isRefreshing());
    }

    @Test
    public void switchViewShowsCoversAndIsRemembered() throws Exception {
        // A 10 by 10 cover file named after Alpha's title, in the covers folder of the data
        // directory.
        png(new File(NativeLibrary.getDataDirectory(), "covers/Alpha (USA).png"), 10);
        MainActivity a = start();
        // Switching the view stores the grid choice in preferences and swaps in the grid fragment.
        shadowOf(a).clickMenuItem(R.id.action_switch_view);
        idle();
        assertTrue(prefs.getBoolean("UI/GameGridView", false));
        assertSame(a.gridFragment, a.currentFragment);

        // Alpha shows its cover file, the others a cover drawn on a copy of the placeholder.
        waitFor(() -> {
            for (int i = 0; i < 3; i++) {
                // A view holder is null until the grid has laid out that position, so the check
                // keeps polling.
                GameGridFragment.GameViewHolder vh = (GameGridFragment.GameViewHolder) a.gridFragment.gameList.findViewHolderForAdapterPosition(i);
                Bitmap cover = vh == null ? null : ((BitmapDrawable) vh.coverImage.getDrawable()).getBitmap();
                if (cover == null || (vh.entry.getTitle().startsWith("Alpha") ? cover.getWidth() != 10 : !cover.isMutable()))
                    return false;
            }
            return true;
        });
        // A new launch reads the stored choice and opens straight into the grid.
        MainActivity again = launch().get();
        assertSame(again.gridFragment, again.currentFragment);
    }

    @Test
    public void searchAndTypeFiltersNarrowListAndSetTitle() throws Exception {
        MainActivity a = start();
        TextView title = a.findViewById(R.id.toolbar_title);
        // Filters and expected titles line up by index: disc finds the .iso, executable the .elf
        // and playlist the .m3u.
        int[] filters = {R.id.game_list_filter_disc, R.id.game_list_filter_executable, R.id.game_list_filter_playlist};
        String[] found = {"Alpha (USA)", "Beta (Japan)", "Gamma (Europe)"};
        for (int i = 0; i < 3; i++) {
            drawer(a, filters[i]);
            // The toolbar title takes the selected filter's menu title.
            assertEquals(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(filters[i]).getTitle(), title.getText());
            assertEquals(1, a.gameList.filteredEntries.size());
            assertEquals(found[i], a.gameList.filteredEntries.get(0).getTitle());
        }
        drawer(a, R.id.game_list_filter_all);
        assertEquals("All Games", title.getText().toString());
        // With all games selected, the filtered list is cleared to null rather than holding every
        // entry.
        assertNull(a.gameList.filteredEntries);

        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Setting the query without submitting still filters, and matching ignores case, so "jAP"
        // finds "Beta (Japan)".
        search.setQuery("jAP", false);
        assertEquals(1, a.listFragment.adapter.getItemCount());
        assertEquals("Beta (Japan)", a.gameList.filteredEntries.get(0).getTitle());
    }

    @Test
    public void scanUnderActiveFilterShowsTheFolderAsItIsNow() throws Exception {
        MainActivity a = start();
        // The disc filter stays selected across the rescan below.
        drawer(a, R.id.game_list_filter_disc);
        Files.write(new File(games, "Delta.chd").toPath(), new byte[16]);
        new File(games, "Alpha (USA).iso").delete();
        // After the rescan the disc filter is applied to the new entries: the deleted Alpha disc
        // is gone and the new .chd file is the only disc left.
        drawer(a, R.id.action_rescan_all_games);
        waitFor(() -> Arrays.stream(a.gameList.entries).anyMatch(e -> e.getTitle().equals("Delta")));
        assertEquals(1, a.listFragment.adapter.getItemCount());
        assertEquals("Delta", a.gameList.filteredEntries.get(0).getTitle());
    }

    @Test
    public void missingFolderIsReportedThenEmptyPageAddsFolderAndRescans() throws Exception {
        // A path inside the games folder that does not exist, so the scan reports an error.
        prefs.edit().putStringSet("GameList/Paths", Collections.singleton(games + "/gone")).commit();
        MainActivity a = launch().get();
        dismissError();
        // With nothing found the empty page is shown, and its text lists the supported formats,
        // including .chd.
        waitFor(() -> a.currentFragment == a.emptyFragment);
        assertTrue(((TextView) a.findViewById(R.id.supported_formats)).getText().toString().contains(".chd"));

        a.findViewById(R.id.add_game_directory).performClick();
        // The add-folder button starts a picker with request code 7; answering with -1 (RESULT_OK)
        // and the games folder adds that folder as a scan path.
        shadowOf(a).receiveResult(picker(a, 7).intent, -1, new Intent().setData(Uri.fromFile(games)));
        // The scan that follows raises the error dialog again, and the list of three appears only
        // after it is dismissed.
        dismissError();
        waitFor(() -> a.gameList.entries.length == 3 && a.currentFragment == a.listFragment);
    }

    @Test
    public void tapStartsGameOnlyWithBiosAndPromptImportsOne() throws Exception {
        MainActivity a = start();
        // No BIOS is set up yet, so tapping a game shows a dialog instead of booting; its positive
        // button opens a picker with request code 3.
        row(a, "Alpha (USA)").performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        IntentForResult pick = picker(a, 3);

        File image = temp.newFile("bios.bin");
        // A BIOS image built by the settings test's helper is imported through that picker.
        Files.write(image.toPath(), SettingsActivityTest.biosImage('A', 128));
        shadowOf(a).receiveResult(pick.intent, -1, new Intent().setData(Uri.fromFile(image)));

        row(a, "Alpha (USA)").performClick();
        // With a BIOS present, the same tap starts emulation with the file's path as bootPath.
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(EmulationActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(new File(games, "Alpha (USA).iso").getPath(), game.getStringExtra("bootPath"));
        drawer(a, R.id.action_start_bios);
        // Starting the BIOS alone passes no bootPath.
        assertFalse(shadowOf(a).getNextStartedActivity().hasExtra("bootPath"));
        a.findViewById(R.id.fab_start).performClick();
        // The floating start button opens a file picker with request code 2 and boots the returned
        // URI string unchanged.
        shadowOf(a).receiveResult(picker(a, 2).intent, -1, new Intent().setData(Uri.parse("file:///g/x.iso")));
        assertEquals("file:///g/x.iso", shadowOf(a).getNextStartedActivity().getStringExtra("bootPath"));
    }

    /**
     * Long-presses Alpha's row and picks a position in the popup menu; as the test shows, 0 opens
     * properties, 1 chooses a cover, 2 lists save states and 3 pins a shortcut.
     */
    private static void entryMenu(MainActivity a, int item) {
        row(a, "Alpha (USA)").performLongClick();
        idle();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, item, item);
        idle();
    }

    @Test
    public void entryMenuOpensPropertiesCoverStateAndShortcut() throws Exception {
        MainActivity a = start();
        // Held so that later checks read the same entry object the activity updates, such as its
        // cover path.
        GameListEntry alpha = Arrays.stream(a.gameList.entries).filter(e -> e.getTitle().startsWith("Alpha")).findFirst().get();
        entryMenu(a, 0);
        Intent properties = shadowOf(a).getNextStartedActivity();
        assertEquals(GamePropertiesActivity.class.getName(), properties.getComponent().getClassName());
        assertEquals(alpha.getPath(), properties.getStringExtra("path"));

        // With no cover chosen yet, the shortcut shows the cover generated from the title.
        entryMenu(a, 3);
        // The pinned shortcut carries the game title as its label and the game's path as bootPath.
        ShortcutInfo shortcut = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Alpha (USA)", shortcut.getShortLabel().toString());
        assertEquals(alpha.getPath(), shortcut.getIntent().getStringExtra("bootPath"));
        assertTrue(shortcut.getIcon().getBitmap().sameAs(GameListEntry.generateCover(a, "Alpha (USA)")));

        entryMenu(a, 1);
        // A chosen cover is copied into the covers folder of the app's external files directory
        // under the title, and the entry's cover path then points at that copy.
        File cover = new File(a.getExternalFilesDir(null), "covers/Alpha (USA).png");
        // The cover picker uses request code 5, and the source image is an 8 by 8 PNG.
        shadowOf(a).receiveResult(picker(a, 5).intent, -1, new Intent().setData(png(temp.newFile("c.png"), 8)));
        assertEquals(cover.getPath(), alpha.getCoverPath());
        assertTrue(cover.exists());

        // A save state for slot 2, at the path the native library builds from the entry's serial
        // and CRC.
        File state = NativeLibrary.getSaveStatePath(alpha.getSerial(), alpha.getCRC(), 2).toFile();
        Files.write(state.toPath(), new byte[4]);
        entryMenu(a, 2);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Choosing the first item in the save state list boots the game with that state's path.
        Intent boot = shadowOf(a).getNextStartedActivity();
        assertEquals(alpha.getPath(), boot.getStringExtra("bootPath"));
        assertEquals(state.getPath(), boot.getStringExtra("saveStatePath"));
    }

    @Test
    public void importsMemoryCardIntoEachSlot() throws Exception {
        MainActivity a = start();
        // The card holds plain text so the copied bytes are easy to compare.
        File card = temp.newFile("card.ps2");
        Files.write(card.toPath(), "memory card".getBytes());
        // Slot 1 is chosen with the negative button and slot 2 with the positive one; each pass
        // imports into one slot.
        for (int slot = 1; slot <= 2; slot++) {
            drawer(a, R.id.action_import_memory_card);
            // The memory card picker uses request code 4.
            shadowOf(a).receiveResult(picker(a, 4).intent, -1, new Intent().setData(Uri.fromFile(card)));
            File target = new File(NativeLibrary.getMemoryCardPath(slot));
            // Deleted before the slot is chosen, so the read below proves that the import wrote
            // the file.
            target.delete();
            click(slot == 1 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
            assertEquals("memory card", new String(Files.readAllBytes(target.toPath())));
            // The toast names the slot number.
            assertEquals(app.getString(R.string.memory_card_imported, slot), ShadowToast.getTextOfLatestToast());
        }

        // An image over 70 MB is refused part way through, and the card in the slot stays as it was.
        File large = temp.newFile("large.ps2");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // 71L << 20 is 71 × 1,048,576 bytes, above the size limit.
            file.setLength(71L << 20);
        }
        drawer(a, R.id.action_import_memory_card);
        shadowOf(a).receiveResult(picker(a, 4).intent, -1, new Intent().setData(Uri.fromFile(large)));
        // Chosen for slot 2, which already holds the small card from the loop.
        click(AlertDialog.BUTTON_POSITIVE);
        // The failure message joins the general failure text with the too-large reason.
        assertEquals(app.getString(R.string.import_memory_card_failed) + app.getString(R.string.import_memory_card_too_large),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File card2 = new File(NativeLibrary.getMemoryCardPath(2));
        assertArrayEquals("memory card".getBytes(), Files.readAllBytes(card2.toPath()));
        String[] cards = card2.getParentFile().list();
        Arrays.sort(cards);
        // Only the two card files remain, so the refused import left no other file in the folder.
        assertEquals("[Mcd001.ps2, Mcd002.ps2]", Arrays.toString(cards));
    }

    @Test
    public void memoryCardThatCannotBeOpenedIsReportedAsSuch() throws Exception {
        MainActivity a = start();
        drawer(a, R.id.action_import_memory_card);
        // The picked file does not exist, so opening it fails once a slot is chosen with the
        // negative button.
        shadowOf(a).receiveResult(picker(a, 4).intent, -1, new Intent().setData(Uri.fromFile(new File(games, "gone.ps2"))));
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.import_memory_card_failed)));
    }

    @Test
    public void resetSettingsLoadsSafeOrUnsafePreset() throws Exception {
        MainActivity a = start();
        drawer(a, R.id.action_reset_settings);
        // The negative button loads the unsafe preset, which sets EE cycle skip to "1"; the
        // positive button loads the safe preset with "0".
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1", prefs.getString("EmuCore/Speedhacks/EECycleSkip", null));
        assertEquals(app.getString(R.string.reset_settings_unsafe_loaded), ShadowToast.getTextOfLatestToast());
        drawer(a, R.id.action_reset_settings);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", prefs.getString("EmuCore/Speedhacks/EECycleSkip", null));
    }

    @Test
    public void versionCopiesNoticesShowAndLinksOpenBrowser() throws Exception {
        MainActivity a = start();
        drawer(a, R.id.action_show_version);
        // The neutral button copies the version text to the clipboard, and that text ends with the
        // native version line.
        click(AlertDialog.BUTTON_NEUTRAL);
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.endsWith("Native Version:\n" + NativeLibrary.getFullScmVersion()));

        drawer(a, R.id.action_third_party_notices);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // click returns the dialog, so this checks that the negative button closed it.
        assertFalse(click(AlertDialog.BUTTON_NEGATIVE).isShowing());

        // Each of these drawer entries opens an https link through an ACTION_VIEW intent.
        for (int id : new int[]{R.id.action_show_news_updates, R.id.action_show_faq, R.id.action_discord_server}) {
            drawer(a, id);
            Intent browse = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertTrue(browse.getDataString().startsWith("https://"));
        }
    }

    @Test
    public void themeAndLanguageChangedInSettingsRecreateOnReturn() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity a = controller.get();
        drawer(a, R.id.action_settings);
        // Settings is started for a result with request code 1; the test changes the theme and
        // language preferences while it is open, then returns RESULT_OK with no data.
        IntentForResult settings = picker(a, 1);
        prefs.edit().putString("UI/Theme", "light").putString("UI/Language", "en-GB").commit();
        shadowOf(a).receiveResult(settings.intent, -1, null);
        idle();

        // The light theme turns the global night mode off, and the activity is recreated: the
        // controller now holds a new instance whose locale country is GB.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertNotSame(a, controller.get());
        assertEquals("GB", controller.get().getResources().getConfiguration().getLocales().get(0).getCountry());
    }

    @Test
    public void listRowsMapRegionTypeAndRatingToIcons() throws Exception {
        MainActivity a = start();
        // Expected drawables indexed by the value given to each entry: region 0 to 3, type 0 to 2,
        // rating 0 to 6.
        int[] regions = {R.drawable.flag_us, R.drawable.flag_jp, R.drawable.flag_eu, R.drawable.ic_baseline_help_24};
        int[] types = {R.drawable.ic_media_cdrom_case, R.drawable.ic_emblem_system, R.drawable.ic_baseline_playlist_play_24};
        int[] stars = {R.drawable.ic_star_0, R.drawable.ic_star_0, R.drawable.ic_star_1, R.drawable.ic_star_2,
                R.drawable.ic_star_3, R.drawable.ic_star_4, R.drawable.ic_star_5};
        GameListFragment.GameListAdapter adapter = a.listFragment.adapter;
        // Replaces the scanned entries, so each position the adapter binds holds a crafted entry.
        a.gameList.entries = new GameListEntry[7];
        for (int r = 0; r < 7; r++) {
            // Row r uses region r % 4, type r % 3 and rating r. For r = 5 that is region 1, type 2
            // and rating 5, expected as flag_jp, the playlist icon and ic_star_4. Ratings 0 and 1
            // both show ic_star_0.
            a.gameList.entries[r] = new GameListEntry(r % 4, r % 3, "/g/" + r, "S", "T", 0, "", 1, r, null);
            // Each row gets a new holder, inflated with the game list view as its parent.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(a.findViewById(R.id.game_list_view), 0);
            adapter.onBindViewHolder(holder, r);
            assertTrue(shows(a, holder.itemView, R.id.game_list_view_entry_region_icon, regions[r % 4]));
            assertTrue(shows(a, holder.itemView, R.id.game_list_view_entry_type_icon, types[r % 3]));
            assertTrue(shows(a, holder.itemView, R.id.game_list_view_compatibility_icon, stars[r]));
        }
    }
}
