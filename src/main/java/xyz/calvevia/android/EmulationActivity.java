package xyz.calvevia.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.EmulationCancelListener;
import app.ui.handlers.EmulationDismissListener;
import app.ui.handlers.EmulationMenuClickListener;
import app.ui.handlers.EmulationMenuListener;
import app.ui.handlers.InputDeviceChangeListener;
import app.ui.handlers.LocalizedActivity;
import app.ui.handlers.PatchFile;
import app.ui.handlers.PreferenceChangeListener;
import app.ui.handlers.SaveSlotItemClickListener;
import app.ui.handlers.SettingsDialogClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the game given by the "bootPath" extra (the BIOS without it), optionally from the save state
 * in "saveStatePath". The emulation thread starts once the surface exists; the pause menu is a
 * fragment laid over the game.
 */
public class EmulationActivity extends LocalizedActivity implements SurfaceHolder.Callback {
    public SharedPreferences preferences;
    public final ControllerManager controllerManager = new ControllerManager();
    public InputDeviceChangeListener inputDeviceListener;

    public EmulationSurfaceView surfaceView;
    public ViewGroup touchscreenContainer;
    public TouchscreenControllerOverlay touchscreenOverlay;
    public boolean touchscreenControlsHidden = false;

    public MenuFragment menuFragment;
    public boolean menuOpen = false;

    public String bootPath;
    public String saveStatePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Menu pages are rebuilt on demand, so no saved fragment state is restored.
        super.onCreate(null);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A launcher shortcut can start this screen before the main screen has set up the core.
        if (!NativeLibrary.initializeOnce(getApplicationContext())) {
            Toast.makeText(this, "Failed to initialize native library", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        bootPath = getIntent().getStringExtra("bootPath");
        saveStatePath = getIntent().getStringExtra("saveStatePath");

        setContentView(R.layout.activity_emulation);
        touchscreenContainer = findViewById(R.id.touchscreen_container);
        surfaceView = findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);

        inputDeviceListener = new InputDeviceChangeListener(this);
        getSystemService(InputManager.class).registerInputDeviceListener(inputDeviceListener, null);
        controllerManager.update(getConnectedControllers());
        updateTouchscreenControls();
    }

    @Override
    public void onDestroy() {
        if (inputDeviceListener != null)
            getSystemService(InputManager.class).unregisterInputDeviceListener(inputDeviceListener);

        // Does nothing when the thread has already stopped (quit, or the game ended by itself).
        NativeLibrary.stopEmulationThread();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * The core draws into the new surface, described by its pixel format with no colour space
     * requested (0); the first surface also starts the emulation thread.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        NativeLibrary.changeSurface(holder.getSurface(), format, 0);
        if (!NativeLibrary.hasEmulationThread()) {
            // No custom GPU driver is offered, so the core uses the default one.
            NativeLibrary.startEmulationThread(this, bootPath, true, saveStatePath);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        NativeLibrary.changeSurface(null, 0, 0);
    }

    /**
     * Controller keys and sticks go to the core wherever the focus is; the rest take the normal
     * path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return surfaceView.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return surfaceView.handleMotionEvent(event) || super.dispatchGenericMotionEvent(event);
    }

    /**
     * Back opens the pause menu; back on the open menu leaves the game, and onDestroy stops the
     * emulation thread.
     */
    @Override
    public void onBackPressed() {
        if (!menuOpen) {
            showPauseMenu();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            case 1:
                // The chosen disc image.
                if (resultCode == RESULT_OK && result != null && result.getData() != null)
                    NativeLibrary.changeDisc(result.getData().toString());
                break;

            case 2:
                // The file editor saved the pnach file.
                if (resultCode == RESULT_OK)
                    NativeLibrary.reloadPatches();
                break;

            case 3:
                // A patch file to import; the import button paused the game before the picker.
                if (resultCode == RESULT_OK && result != null && result.getData() != null
                        && NativeLibrary.importPatches(result.getData())) {
                    Toast.makeText(this, R.string.emulation_patches_imported, Toast.LENGTH_LONG).show();
                    NativeLibrary.reloadPatches();
                }
                onMenuClosed();
                break;
        }
    }

    /**
     * Every real keyboard, gamepad and joystick connected now, in the order the system lists them.
     */
    public ArrayList<InputDevice> getConnectedControllers() {
        ArrayList<InputDevice> controllers = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && EmulationSurfaceView.isSupportedDevice(device))
                controllers.add(device);
        }
        return controllers;
    }

    /**
     * Shows the touchscreen controls unless they are hidden or turned off in the touchscreen settings
     * ("TouchscreenController/View": always, only_when_no_controllers, none), and removes them
     * otherwise. Only a gamepad counts as a controller here, not the phone's own keys.
     */
    public void updateTouchscreenControls() {
        String view = preferences.getString("TouchscreenController/View", "always");
        boolean gamepadConnected = false;
        for (InputDevice device : controllerManager.devices)
            gamepadConnected |= EmulationSurfaceView.isGamepadDevice(device);
        boolean show = !touchscreenControlsHidden && !"none".equals(view)
                && !("only_when_no_controllers".equals(view) && gamepadConnected);
        if (show && touchscreenOverlay == null) {
            touchscreenOverlay = new TouchscreenControllerOverlay(this);
            touchscreenContainer.addView(touchscreenOverlay);
        } else if (!show && touchscreenOverlay != null) {
            touchscreenContainer.removeView(touchscreenOverlay);
            touchscreenOverlay = null;
        }
    }

    public void pauseEmulation() {
        NativeLibrary.pauseVM(true);
    }

    /**
     * Pauses the game and lays the menu over it, on its actions page. A menu hidden for touchscreen
     * editing is shown again.
     */
    public void showPauseMenu() {
        pauseEmulation();
        if (menuFragment == null) {
            menuFragment = new MenuFragment(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.menu_container, menuFragment)
                    .commitAllowingStateLoss();
        } else {
            menuFragment.setMenuVisible(true);
        }
        menuFragment.updateMenuState(true, false);
    }

    /**
     * The game runs again.
     */
    public void onMenuClosed() {
        NativeLibrary.pauseVM(false);
    }

    /**
     * A dialog opened from the menu was closed: back to the game.
     */
    public void onDialogClosed() {
        onMenuClosed();
    }

    public void onPatchCodesConfirmed() {
        showPatchCodes();
    }

    /**
     * The patch codes list: add, edit, clear, toggle cheats, close (SettingsDialogClickListener).
     */
    public void showPatchCodes() {
        boolean cheatsEnabled = preferences.getBoolean("EmuCore/EnableCheats", false);
        CharSequence[] items = new CharSequence[] {
                getString(R.string.patches_menu_add_code),
                getString(R.string.patches_menu_edit_file),
                getString(R.string.patches_menu_clear),
                getString(cheatsEnabled ? R.string.patches_menu_disable_cheats : R.string.patches_menu_enable_cheats),
                getString(R.string.patches_menu_close)
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.emulation_menu_patch_codes)
                .setItems(items, new SettingsDialogClickListener(this, cheatsEnabled))
                .setOnCancelListener(new EmulationCancelListener(this))
                .create()
                .show();
    }

    /**
     * The slot list of the running game: every slot to save into, or the present states to load.
     */
    public static void handleMenuAction(EmulationActivity activity, boolean saving) {
        PatchFile gameInfo = NativeLibrary.getGameInfo();
        if (gameInfo == null) {
            activity.onMenuClosed();
            return;
        }

        List<SaveState> slots = SaveState.listSaveSlots(activity, gameInfo.serial, gameInfo.crc, saving);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(saving ? R.string.emulation_menu_save_state : R.string.emulation_menu_load_state)
                .setAdapter(new SaveState.SaveStateAdapter(activity, slots), null)
                .setOnDismissListener(new EmulationDismissListener(activity, 0))
                .create();
        dialog.getListView().setOnItemClickListener(new SaveSlotItemClickListener(slots, saving, dialog));
        dialog.show();
    }

    /**
     * The connected controllers as the core sees them: a device's index in this list is the device
     * number of its key and axis events.
     */
    public static class ControllerManager {
        public final ArrayList<InputDevice> devices = new ArrayList<>();

        public void update(ArrayList<InputDevice> controllers) {
            devices.clear();
            devices.addAll(controllers);

            NativeLibrary.InputDeviceInfo[] infos = new NativeLibrary.InputDeviceInfo[devices.size()];
            for (int i = 0; i < infos.length; i++) {
                InputDevice device = devices.get(i);
                NativeLibrary.InputDeviceInfo info = new NativeLibrary.InputDeviceInfo();
                info.descriptor = device.getDescriptor();
                // Numbered as automatic mapping names them ("<descriptor>/Vibrator<n>"): from
                // Android 12 the manager's vibrators that have a motor, else the device's own one.
                ArrayList<Vibrator> vibrators = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager manager = device.getVibratorManager();
                    for (int id : manager.getVibratorIds()) {
                        Vibrator vibrator = manager.getVibrator(id);
                        if (vibrator.hasVibrator())
                            vibrators.add(vibrator);
                    }
                    info.vibratorManager = manager;
                }
                if (vibrators.isEmpty() && device.getVibrator().hasVibrator())
                    vibrators.add(device.getVibrator());
                info.vibrators = vibrators.toArray(new Vibrator[0]);
                infos[i] = info;
            }
            NativeLibrary.setInputDevices(infos);
        }

        /**
         * -1 for a device that is not in the list.
         */
        public int getDeviceIndex(int deviceId) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getId() == deviceId)
                    return i;
            }
            return -1;
        }
    }

    /**
     * The pause menu: buttons down the side (EmulationMenuClickListener) and the page they open.
     * Page 1 holds the actions, 2 the settings, 3 the game's properties, 4 the controller settings.
     */
    public static class MenuFragment extends Fragment {
        public final EmulationActivity activity;
        public int page = 0;

        public MenuFragment(EmulationActivity activity) {
            this.activity = activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_emulation_menu, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            view.findViewById(R.id.menu_resume).setOnClickListener(new EmulationMenuClickListener(this, 0));
            view.findViewById(R.id.menu_actions).setOnClickListener(new EmulationMenuClickListener(this, 1));
            view.findViewById(R.id.menu_controllers).setOnClickListener(new EmulationMenuClickListener(this, 2));
            view.findViewById(R.id.menu_game_properties).setOnClickListener(new EmulationMenuClickListener(this, 3));
            view.findViewById(R.id.menu_settings).setOnClickListener(new EmulationMenuClickListener(this, 4));
            showMenuPage(1, false);
        }

        /**
         * animate fades the new page in. The game's properties need a game from the list, so for
         * the BIOS or a file outside the list the page stays as it is.
         */
        public void showMenuPage(int page, boolean animate) {
            Fragment fragment;
            switch (page) {
                case 2:
                    fragment = new SettingsCollectionFragment();
                    break;

                case 3: {
                    PatchFile gameInfo = NativeLibrary.getGameInfo();
                    GameListEntry entry = (gameInfo != null && gameInfo.path != null)
                            ? NativeLibrary.getGameListEntry(gameInfo.path) : null;
                    if (entry == null) {
                        Toast.makeText(activity, R.string.emulation_menu_no_game_properties, Toast.LENGTH_LONG).show();
                        return;
                    }
                    fragment = new GamePropertiesFragment(activity, entry);
                    break;
                }

                case 4: {
                    ControllerSettingsFragment controllerSettings = new ControllerSettingsFragment();
                    PreferenceChangeListener listener = new PreferenceChangeListener(this, 0);
                    controllerSettings.touchscreenOverlay = activity.touchscreenOverlay;
                    controllerSettings.pageListener = listener;
                    controllerSettings.viewClickListener = listener;
                    fragment = controllerSettings;
                    break;
                }

                default:
                    fragment = new EmulationMenuHost(this);
                    break;
            }

            this.page = page;
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (animate)
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.menu_page, fragment).commitAllowingStateLoss();
        }

        /**
         * Removes the menu. Settings changed on its pages reach the core, and resume lets the game
         * run again.
         */
        public void closeMenu(boolean resume) {
            if (page == 2 || page == 4)
                NativeLibrary.applySettings();
            else if (page == 3)
                NativeLibrary.reloadGameSettings();
            activity.updateTouchscreenControls();

            activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            activity.menuFragment = null;
            updateMenuState(false, resume);
        }

        /**
         * open is what back does next (close the game, or open the menu); resume lets the game run.
         */
        public void updateMenuState(boolean open, boolean resume) {
            activity.menuOpen = open;
            if (resume)
                activity.onMenuClosed();
        }

        public void setMenuVisible(boolean visible) {
            View view = getView();
            if (view != null)
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The menu's actions page; its rows are EmulationMenuListener kinds 0-7.
     */
    public static class EmulationMenuHost extends PreferenceFragmentCompat {
        public static final String[] ACTION_KEYS = {
                "loadState", "saveState", "toggleSpeedLimiter", "toggleSoftwareRenderer", "quit",
                "patchCodes", "changeDisc", "reset"
        };

        public final MenuFragment menuDialog;
        public final EmulationActivity activity;

        public EmulationMenuHost(MenuFragment menuDialog) {
            this.menuDialog = menuDialog;
            this.activity = menuDialog.activity;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.emulation_menu_preferences, rootKey);
            for (int i = 0; i < ACTION_KEYS.length; i++)
                findPreference(ACTION_KEYS[i]).setOnPreferenceClickListener(new EmulationMenuListener(this, i));
        }
    }
}
