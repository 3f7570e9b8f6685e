/*
 * Boots the emulator screen against the native core and drives it as a user would. The back key
 * opens the pause menu, rows of its preference page are clicked, and dialogs are answered through
 * the latest one shown. The core runs on its own emulation thread, so helpers sleep and drain the
 * main looper until its reports arrive, such as game info, toasts or vibration, and tearDown stops
 * that thread after every test. The evidence checked is files under the core's data directory
 * (games, BIOS images, save states, pnach cheat files), the core's log file, and the default
 * shared preferences, which feed both the core and the UI.
 */
package xyz.calvevia.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.text.Layout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.PatchFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmulationActivityTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @After
    public void tearDown() {
        // Each test boots a core thread, and stopping it here keeps it from running on into the
        // next test.
        NativeLibrary.stopEmulationThread();
    }

    static void idle() {
        // The main looper is paused in these tests, so dialog clicks and results posted from the
        // emulation thread only take effect once its queue is run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A disc image in the core's data folder; its bytes are its name: one name, one game. */
    static File gameFile(String name) throws Exception {
        // The data directory comes from the native library, so the library is initialized before
        // the path is built.
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication());
        File file = new File(NativeLibrary.getDataDirectory(), "games/" + name);
        file.getParentFile().mkdirs();
        // Because the content is the name, StateA.iso and StateB.iso differ in content, and the
        // save-state test relies on that to tell them apart.
        Files.write(file.toPath(), name.getBytes(UTF_8));
        return file;
    }

    /** The intent the main screen starts a game with. */
    static Intent gameIntent(String name) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), EmulationActivity.class)
                .putExtra("bootPath", gameFile(name).getPath());
    }

    /** Starts the screen and gives it its surface, which boots the core; waits for gameChanged. */
    static ActivityController<EmulationActivity> boot(Intent intent) throws Exception {
        ActivityController<EmulationActivity> controller = Robolectric.buildActivity(EmulationActivity.class, intent).setup();
        // The core boots only once a surface exists, so the fake holder reports a 640x480 surface
        // change.
        shadowOf(controller.get().surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
        // The wait polls up to 300 times at 10 ms, about three seconds, and stops as soon as the
        // core reports a game. If no game is ever reported, the loop ends without failing.
        for (int i = 0; i < 300 && NativeLibrary.getGameInfo() == null; i++)
            Thread.sleep(10);
        // The game report is posted to the main thread, so the looper is drained after the wait.
        idle();
        return controller;
    }

    /**
     * The page is the menu_page child of the menu fragment. A key that is not on the shown page
     * makes findPreference return null.
     */
    private static void row(EmulationActivity activity, String key) {
        ((EmulationActivity.EmulationMenuHost) activity.menuFragment.getChildFragmentManager()
                .findFragmentById(R.id.menu_page)).findPreference(key).performClick();
        idle();
    }

    /** Back opens the pause menu on its actions page; then the row is clicked. */
    private static void menuRow(EmulationActivity activity, String key) {
        activity.onBackPressed();
        idle();
        row(activity, key);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickButton(int which) {
        latestDialog().getButton(which).performClick();
        idle();
    }

    /** Lets the emulation thread run for a moment and posts its reports. */
    private static void settle() throws InterruptedException {
        // Runs 30 rounds of a 10 ms sleep plus a looper drain, about 300 ms in all, so reports
        // posted by the emulation thread run on the main thread.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static void clickItem(int item) {
        // A click by position runs the dialog's item listener as a tap on that row would.
        latestDialog().getListView().performItemClick(null, item, item);
        idle();
    }

    /** The patch codes list: add, edit, clear, toggle cheats, close. */
    private static View addPatchDialog(EmulationActivity activity) {
        menuRow(activity, "patchCodes");
        // Item 0 of the list is add. This assumes the patch code warning is already off, since
        // otherwise the latest dialog is the warning and not the list.
        clickItem(0);
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_add_patch_code").getView();
    }

    /**
     * The path is read from the environment when the class loads. If EMUCORE_LOG is unset, new
     * File(null) throws and no test in the class can start.
     */
    private static final File CORE_LOG = new File(System.getenv("EMUCORE_LOG"));

    /** What the core logged (EMUCORE_LOG, set for the tests' run) after a length of the log taken before. */
    private static String coreLogSince(long length) throws Exception {
        byte[] log = Files.readAllBytes(CORE_LOG.toPath());
        // Only the bytes past the earlier length are decoded. For example, a 1000-byte log read
        // with length 900 gives its last 100 bytes.
        return new String(log, (int) length, log.length - (int) length, UTF_8);
    }

    private static String read(Path path) throws Exception {
        return new String(Files.readAllBytes(path), UTF_8);
    }

    @Test
    public void bootsGameAndQuitsFromPauseMenu() throws Exception {
        EmulationActivity activity = boot(gameIntent("BootTest.iso")).get();
        PatchFile game = NativeLibrary.getGameInfo();
        assertEquals("BootTest", game.name);
        // The cheats file is named after the CRC as eight upper-case hex digits, in a cheats
        // folder. For example, CRC 0x1A2B gives cheats/00001A2B.pnach.
        assertTrue(game.getPnachPath().endsWith(Paths.get("cheats", String.format("%08X.pnach", game.crc))));
        assertTrue(NativeLibrary.hasEmulationThread());

        // A back press while the game runs opens the pause menu and pauses the VM, and quit then
        // stops the core thread and finishes the screen.
        activity.onBackPressed();
        idle();
        assertTrue(activity.menuOpen);
        assertTrue(NativeLibrary.isVMPaused());
        row(activity, "quit");
        assertFalse(NativeLibrary.hasEmulationThread());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootsBiosAndBackOnTheMenuLeaves() throws Exception {
        // The BIOS must sit in the bios folder of the data directory and be named in
        // Filenames/BIOS. The intent below has no bootPath, so that BIOS is what boots.
        Files.write(Paths.get(NativeLibrary.getDataDirectory(), "bios", "test.bin"), SettingsActivityTest.biosImage('A', 128));
        prefs.edit().putString("Filenames/BIOS", "test.bin").commit();

        ActivityController<EmulationActivity> controller = boot(new Intent(context, EmulationActivity.class));
        assertEquals("USA v01.60 (2001-07-04)", NativeLibrary.getGameInfo().name);
        // The first back opens the pause menu, and a back while the menu is open finishes the
        // screen.
        controller.get().onBackPressed();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // The core thread is checked only after the lifecycle has been driven through to destroy.
        controller.pause().stop().destroy();
        assertFalse(NativeLibrary.hasEmulationThread());
    }

    @Test
    public void bootsFromTheSaveStateOfTheSameGameOnly() throws Exception {
        boot(gameIntent("StateA.iso"));
        PatchFile game = NativeLibrary.getGameInfo();
        // The path is built from serial, CRC and slot, so it can be rebuilt after the thread
        // stops.
        NativeLibrary.saveStateSlot(4);
        String state = NativeLibrary.getSaveStatePath(game.serial, game.crc, 4).toString();
        NativeLibrary.stopEmulationThread();

        // Booting the same game with that state loads it, and no toast appears.
        boot(gameIntent("StateA.iso").putExtra("saveStatePath", state));
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        NativeLibrary.stopEmulationThread();
        // The same state given to another game is refused with a toast rather than loaded. settle
        // gives the emulation thread time to post that toast.
        boot(gameIntent("StateB.iso").putExtra("saveStatePath", state));
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("belongs to another game."));
    }

    @Test
    public void pauseMenuSavesLoadsTogglesAndChangesDisc() throws Exception {
        EmulationActivity activity = boot(gameIntent("MenuTest.iso")).get();
        PatchFile game = NativeLibrary.getGameInfo();
        Path state = NativeLibrary.getSaveStatePath(game.serial, game.crc, 1);
        Files.deleteIfExists(state);

        // Saving lists every slot (row 0 is the quick save); loading only the states present.
        menuRow(activity, "saveState");
        // There are 11 rows: the quick save at row 0 plus ten slots. So row 1 is slot 1, whose
        // file was deleted above.
        assertEquals(11, latestDialog().getListView().getCount());
        clickItem(1);
        assertTrue(Files.exists(state));
        // Choosing a slot closes the menu and resumes the VM.
        assertFalse(NativeLibrary.isVMPaused());
        menuRow(activity, "loadState");
        // Only slot 1 exists now, so the load list has a single row.
        assertEquals(1, latestDialog().getListView().getCount());
        clickItem(0);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Each of these rows acts, closes the menu and resumes the VM, so the next menuRow opens
        // the menu again from closed.
        for (String key : new String[] {"toggleSpeedLimiter", "toggleSoftwareRenderer", "reset"}) {
            menuRow(activity, key);
            assertFalse(activity.menuOpen);
            assertFalse(NativeLibrary.isVMPaused());
        }

        menuRow(activity, "changeDisc");
        // Change disc starts a picker for a result. The test answers it with a file URI, as the
        // picker would, and the core then reports the new disc as the game.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri disc = Uri.fromFile(gameFile("DiscTwo.iso"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(disc));
        assertEquals("DiscTwo", NativeLibrary.getGameInfo().name);
    }

    @Test
    public void patchCodesAddImportEditClearAndToggleCheats() throws Exception {
        EmulationActivity activity = boot(gameIntent("PatchTest.iso")).get();
        Path pnach = NativeLibrary.getGameInfo().getPnachPath();
        Files.deleteIfExists(pnach);

        // The warning comes first until "don't ask again".
        menuRow(activity, "patchCodes");
        // The neutral button stores false under UI/DisplayPatchCodeWarning, and canceling
        // afterwards only closes this dialog.
        clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prefs.getBoolean("UI/DisplayPatchCodeWarning", true));
        latestDialog().cancel();
        idle();

        // A code needs both a name and a body.
        View add = addPatchDialog(activity);
        EditText name = add.findViewById(R.id.code_name);
        EditText body = add.findViewById(R.id.code_body);
        // The first add has a body but no name, and the second has a name but no body. Both are
        // refused, which makes two toasts, and no file is written.
        body.setText("patch=1,EE,0010,word,1");
        add.findViewById(R.id.add).performClick();
        name.setText("Max HP");
        body.setText("");
        add.findViewById(R.id.add).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.add_patch_code_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(Files.exists(pnach));
        body.setText("patch=1,EE,0010,word,1");
        // The log length is taken before the add, so coreLogSince sees only what this add makes
        // the core log.
        long logged = CORE_LOG.length();
        add.findViewById(R.id.add).performClick();
        // An added code is written as a "// name" line followed by its body, each ending in a
        // newline.
        assertEquals("// Max HP\npatch=1,EE,0010,word,1\n", read(pnach));
        // The core reloads patches from that file and counts one patch.
        assertTrue(coreLogSince(logged).contains("reload patches path=" + pnach + " patches=1"));

        addPatchDialog(activity).findViewById(R.id.import_from_file).performClick();
        idle();
        // Opening the file picker pauses the VM until a result comes back.
        assertTrue(NativeLibrary.isVMPaused());
        Path imported = Paths.get(NativeLibrary.getDataDirectory(), "games", "more.pnach");
        Files.write(imported, "patch=1,EE,0020,word,2".getBytes(UTF_8));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imported.toFile())));
        // The imported text is appended after the existing code with a trailing newline added, and
        // the VM resumes once the import is done.
        assertEquals("// Max HP\npatch=1,EE,0010,word,1\npatch=1,EE,0020,word,2\n", read(pnach));
        assertFalse(NativeLibrary.isVMPaused());

        menuRow(activity, "patchCodes");
        // Item 1 is edit, which starts the file editor for a result. The editor is then built from
        // that same intent.
        clickItem(1);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Leaving with changes asks; discarding keeps the file.
        FileEditorActivity editor = Robolectric.buildActivity(FileEditorActivity.class, edit).setup().get();
        editor.editText.setText("x");
        editor.onBackPressed();
        idle();
        // The negative button discards the changes, so the editor returns canceled and the pnach
        // file keeps its content, as the next editor's text shows.
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        editor = Robolectric.buildActivity(FileEditorActivity.class, edit).setup().get();
        assertEquals(read(pnach), editor.editText.getText().toString());
        editor.editText.setText("patch=1,EE,0030,word,3\n");
        // Saving writes the text as it is and returns OK, and that result is then handed back to
        // the emulation screen.
        editor.findViewById(R.id.editor_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("patch=1,EE,0030,word,3\n", read(pnach));
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);

        menuRow(activity, "patchCodes");
        // Item 2 clears the codes, and the positive button confirms and deletes the file.
        clickItem(2);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Files.exists(pnach));

        menuRow(activity, "patchCodes");
        // Item 3 toggles cheats, and this click leaves EmuCore/EnableCheats stored as true.
        clickItem(3);
        assertTrue(prefs.getBoolean("EmuCore/EnableCheats", false));
    }

    @Test
    public void addPatchDialogShowsEachButtonLabelWholeFrom320dp() throws Exception {
        // The warning is turned off up front so addPatchDialog reaches the list directly.
        prefs.edit().putBoolean("UI/DisplayPatchCodeWarning", false).commit();
        for (String width : new String[] {"w320dp", "w360dp"}) {
            // The width qualifier is set before each boot, so the dialog lays out at 320dp and
            // then at 360dp.
            RuntimeEnvironment.setQualifiers(width);
            View dialog = addPatchDialog(boot(gameIntent("Narrow.iso")).get());
            for (int id : new int[] {R.id.import_from_file, R.id.cancel, R.id.add}) {
                Button button = dialog.findViewById(id);
                Layout label = button.getLayout();
                // Each label must be visible, fit on one line, not be ellipsized, and be no wider
                // than the button minus its padding.
                assertTrue(button.isShown() && label.getLineCount() == 1 && label.getEllipsisCount(0) == 0
                        && label.getLineWidth(0) <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight());
            }
            // The core is stopped before the next width boots a new one.
            NativeLibrary.stopEmulationThread();
        }
    }

    @Test
    public void gamepadKeysAndAxesReachTheCoreAndDeviceChangesUpdateIt() throws Exception {
        EmulationActivity activity = boot(gameIntent("PadTest.iso")).get();
        // Builds a gamepad with id 7 and descriptor pad7 that has a vibrator and a left trigger
        // axis ranging from 0 to 1.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(7).setName("Pad").setDescriptor("pad7")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).setHasVibrator(true)
                .addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0).build();
        // Robolectric has no input device vibrators: the pad gets the system's, which records.
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        ReflectionHelpers.setField(pad, "mVibratorManager", context.getSystemService(VibratorManager.class));
        ReflectionHelpers.setField(pad, "mVibrator", vibrator);
        InputManager inputManager = context.getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(pad);
        // The test calls the listener itself, as the system would after the device is added, and
        // the controller manager then lists one device.
        activity.inputDeviceListener.onInputDeviceAdded(7);
        assertEquals(1, activity.controllerManager.devices.size());
        // Each binding names the device by its descriptor, pad7, followed by the input.
        prefs.edit().putString("Hotkeys/OpenPauseMenu", "pad7/Button96").putString("Pad1/L2", "pad7/+Axis17")
                .putString("Pad1/LargeMotor", "pad7/Vibrator0").commit();

        // The trigger presses L2, which makes the stand-in game rumble on the bound motor.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_LTRIGGER, 1);
        // A one-pointer move event from device 7 with the trigger at 1, the top of its range, and
        // a joystick source to match the trigger's motion range.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords,
                0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0));
        // The rumble comes from the emulation thread, so the test polls up to 100 times at 10 ms.
        for (int i = 0; i < 100 && !shadowOf(vibrator).isVibrating(); i++)
            Thread.sleep(10);
        assertTrue(shadowOf(vibrator).isVibrating());

        // A bound key reaches the core, whose hotkey opens the pause menu.
        KeyEvent a = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
        activity.dispatchKeyEvent(a);
        idle();
        assertTrue(activity.menuOpen);

        // Once the pad is gone the core no longer gets its keys.
        activity.menuFragment.closeMenu(true);
        shadowOf(inputManager).removeInputDevice(7);
        // After removal the manager holds no devices, so the same key event no longer opens the
        // menu.
        activity.inputDeviceListener.onInputDeviceRemoved(7);
        assertTrue(activity.controllerManager.devices.isEmpty());
        activity.dispatchKeyEvent(a);
        idle();
        assertFalse(activity.menuOpen);
    }
}
