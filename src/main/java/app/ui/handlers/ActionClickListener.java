/*
 * Routes dialog clicks for four unrelated screens through one listener: each constructor fixes a
 * type code plus a target object and a payload, and onClick switches on that code and casts both
 * back to the types the constructor took. Type 0 auto-maps the picked input device's buttons,
 * sticks and vibration motors into the pad's preferences and refreshes the settings page. Type 1
 * copies version text to the clipboard, type 2 stores a chosen memory card name, and type 3
 * deletes a save state file and drops it from its list.
 */
package app.ui.handlers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceManager;

import com.kunpo88.baba2.say.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import xyz.calvevia.android.ControllerAutoMapper;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.MemoryCardNamePreference;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.SaveState;
import xyz.calvevia.android.SaveStateManagerActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener {
   /**
    * Branch selector for onClick, set only by the constructors to 0 through 3; 3 is handled by the
    * default branch.
    */
   public final int type;
   /**
    * Object the chosen branch acts on; its cast in onClick matches the constructor that stored it.
    */
   public final Object target;
   /**
    * Data that goes with target: a device list, version text, a name list or a single save state.
    */
   public final Object payload;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.type) {
      case 0: {
         ControllerAutoMapper autoMapper = (ControllerAutoMapper)this.target;
         ArrayList devices = (ArrayList)this.payload;
         Objects.requireNonNull(autoMapper);
         // The clicked row index picks the device, so this list must be in the same order as the
         // rows the dialog showed; an index past its end throws.
         InputDevice device = (InputDevice)devices.get(which);
         // Preferences, editor, device, key prefix and pad type are all set on the mapper before
         // any bind call runs. The editor holds the motor writes below until the single commit at
         // the end.
         autoMapper.prefs = PreferenceManager.getDefaultSharedPreferences(autoMapper.context);
         autoMapper.editor = autoMapper.prefs.edit();
         autoMapper.device = device;
         // The prefix comes from the mapper's deviceId, not from the picked device: deviceId 1
         // gives "Pad1/", so the motor keys become "Pad1/LargeMotor", "Pad1/SmallMotor" or
         // "Pad1/Motor".
         autoMapper.keyPrefix = String.format("Pad%d/", autoMapper.deviceId);
         autoMapper.pendingName = ControllerSettingsFragment.getPadType(autoMapper.prefs, autoMapper.deviceId);
         // Bind names come from the native side for the pad type; a null or empty array skips
         // straight to the vibration step after one log line.
         String[] binds = NativeLibrary.getPadBindNames(autoMapper.pendingName);
         if (binds != null && binds.length != 0) {
            for (String bindName : binds) {
               // Opposite directions share the same code list and differ only in the last argument
               // or pair sign: LRight {AXIS_X},1 against LLeft {AXIS_X},-1, and Up {AXIS_HAT_Y,-1}
               // against Down {AXIS_HAT_Y,1}. Names not listed here are only logged.
               switch(bindName) {
               case "LRight":
                  autoMapper.bindAxis(bindName, new int[]{MotionEvent.AXIS_X}, 1);
                  break;
               case "RRight":
                  autoMapper.bindAxis(bindName, new int[]{MotionEvent.AXIS_Z, MotionEvent.AXIS_RX}, 1);
                  break;
               case "Select":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_SELECT}, null);
                  break;
               case "Square":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_X}, null);
                  break;
               case "L1":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_L1}, null);
                  break;
               case "L2":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_L2}, new int[][]{{MotionEvent.AXIS_BRAKE, 1}, {MotionEvent.AXIS_LTRIGGER, 1}, {MotionEvent.AXIS_Z, 1}});
                  break;
               case "L3":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_THUMBL}, null);
                  break;
               case "R1":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_R1}, null);
                  break;
               case "R2":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_R2}, new int[][]{{MotionEvent.AXIS_GAS, 1}, {MotionEvent.AXIS_RTRIGGER, 1}, {MotionEvent.AXIS_RZ, 1}});
                  break;
               case "R3":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_THUMBR}, null);
                  break;
               case "Up":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_DPAD_UP}, new int[][]{{MotionEvent.AXIS_HAT_Y, -1}});
                  break;
               case "LUp":
                  autoMapper.bindAxis(bindName, new int[]{MotionEvent.AXIS_Y}, -1);
                  break;
               case "RUp":
                  autoMapper.bindAxis(bindName, new int[]{MotionEvent.AXIS_RZ, MotionEvent.AXIS_RY}, -1);
                  break;
               case "Down":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_DPAD_DOWN}, new int[][]{{MotionEvent.AXIS_HAT_Y, 1}});
                  break;
               case "Left":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_DPAD_LEFT}, new int[][]{{MotionEvent.AXIS_HAT_X, -1}});
                  break;
               case "Cross":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_A}, null);
                  break;
               case "LDown":
                  autoMapper.bindAxis(bindName, new int[]{MotionEvent.AXIS_Y}, 1);
                  break;
               case "LLeft":
                  autoMapper.bindAxis(bindName, new int[]{MotionEvent.AXIS_X}, -1);
                  break;
               case "RDown":
                  autoMapper.bindAxis(bindName, new int[]{MotionEvent.AXIS_RZ, MotionEvent.AXIS_RY}, 1);
                  break;
               case "RLeft":
                  autoMapper.bindAxis(bindName, new int[]{MotionEvent.AXIS_Z, MotionEvent.AXIS_RX}, -1);
                  break;
               case "Right":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_DPAD_RIGHT}, new int[][]{{MotionEvent.AXIS_HAT_X, 1}});
                  break;
               case "Start":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_START}, null);
                  break;
               case "Triangle":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_Y}, null);
                  break;
               case "Analog":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_MODE}, null);
                  break;
               case "Circle":
                  autoMapper.bindButton(bindName, new int[]{KeyEvent.KEYCODE_BUTTON_B}, null);
                  break;
               default:
                  autoMapper.log("Binding '%s' not supported by auto mapping.", bindName);
                  break;
               }
            }
         } else {
            autoMapper.log("No bindings to bind.");
         }

         // The capability code decides how motors are stored: no vibration only logs, large/small
         // writes two keys, single motor writes one key, and any other code searches for vibrators
         // but writes nothing.
         int vibrationCapabilities = NativeLibrary.getPadVibrationCapabilities(autoMapper.pendingName);
         if (vibrationCapabilities == NativeLibrary.PAD_VIBRATION_CAPABILITIES_NO_VIBRATION) {
            autoMapper.log("No vibration motors to bind.");
         } else {
            ArrayList<String> vibratorPathNames = new ArrayList<>();
            boolean useDefaultVibrator;
            VibratorManager vm;
            // From API level S on, the device's vibrator manager lists each motor, and only ids
            // whose vibrator reports hasVibrator count. Older releases, a null manager, or no
            // usable id all go to the single-vibrator fallback below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (vm = autoMapper.device.getVibratorManager()) != null) {
               int[] vibratorIds = vm.getVibratorIds();
               useDefaultVibrator = true;
               if (vibratorIds != null) {
                  for (int vibratorId : vibratorIds) {
                     Vibrator v = vm.getVibrator(vibratorId);
                     if (v != null && v.hasVibrator()) {
                        // Names are numbered by how many usable motors came before, not by
                        // vibrator id: if ids 5 and 9 both work, they become descriptor/Vibrator0
                        // and descriptor/Vibrator1.
                        vibratorPathNames.add(String.format("%s/Vibrator%d", autoMapper.device.getDescriptor(), vibratorPathNames.size()));
                        useDefaultVibrator = false;
                     }
                  }
               }
            } else {
               useDefaultVibrator = true;
            }

            // fall back to the device's single vibrator when no vibrator manager entries were found
            if (useDefaultVibrator) {
               Vibrator v = autoMapper.device.getVibrator();
               if (v != null && v.hasVibrator()) {
                  vibratorPathNames.add(String.format("%s/Vibrator0", autoMapper.device.getDescriptor()));
               }
            }

            if (vibratorPathNames.isEmpty()) {
               autoMapper.log("No vibrators found.");
            } else {
               autoMapper.log("Binding vibration to device '%s'.", autoMapper.device.getDescriptor());
               if (vibrationCapabilities == NativeLibrary.PAD_VIBRATION_CAPABILITIES_LARGE_SMALL_MOTORS) {
                  // With two or more motors, index 1 becomes the large motor and index 0 the small
                  // one, and any beyond the second are ignored. With one motor, both keys point at
                  // it.
                  if (vibratorPathNames.size() > 1) {
                     autoMapper.log("Binding large/small motors separately");
                     autoMapper.editor.putString(String.format("%sLargeMotor", autoMapper.keyPrefix), vibratorPathNames.get(1));
                     autoMapper.editor.putString(String.format("%sSmallMotor", autoMapper.keyPrefix), vibratorPathNames.get(0));
                  } else {
                     autoMapper.log("Combining motors bindings");
                     autoMapper.editor.putString(String.format("%sLargeMotor", autoMapper.keyPrefix), vibratorPathNames.get(0));
                     autoMapper.editor.putString(String.format("%sSmallMotor", autoMapper.keyPrefix), vibratorPathNames.get(0));
                  }
               } else if (vibrationCapabilities == NativeLibrary.PAD_VIBRATION_CAPABILITIES_SINGLE_MOTOR) {
                  // A single-motor pad stores only the first motor found, under the Motor key.
                  autoMapper.editor.putString(String.format("%sMotor", autoMapper.keyPrefix), vibratorPathNames.get(0));
               }
            }
         }

         // commit writes synchronously, so the settings page rebuilt below reads the new bindings;
         // the editor is then dropped from the mapper.
         autoMapper.editor.commit();
         autoMapper.editor = null;
         Toast.makeText(autoMapper.context, R.string.controller_auto_mapping_complete, Toast.LENGTH_LONG).show();
         ControllerAutoMapper.Host callback = autoMapper.host;
         if (callback != null) {
            // The host must be an AutoMapDeviceClickListener; any other Host would throw
            // ClassCastException here.
            AutoMapDeviceClickListener listener = (AutoMapDeviceClickListener)callback;
            ControllerSettingsFragment.PadSettingsFragment settingsFragment = listener.settingsFragment;
            ListPreference listPreference = listener.listPreference;
            // Clearing the pad preferences and then repopulating them with the list preference's
            // current value redraws the pad page with the bindings just committed.
            settingsFragment.clearPadPreferences();
            settingsFragment.populatePad(listPreference.getValue());
         }

         return;
      }
      case 1: {
         Activity activity = (MainActivity)this.target;
         StringBuilder versionText = (StringBuilder)this.payload;
         // Copies the version text under the clip label "App Version"; if the clipboard service is
         // unavailable, the click does nothing.
         ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
         if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("App Version", versionText));
         }

         return;
      }
      case 2: {
         MemoryCardNamePreference memoryCardPreference = (MemoryCardNamePreference)this.target;
         ArrayList names = (ArrayList)this.payload;
         Objects.requireNonNull(memoryCardPreference);
         // The row index selects the name from the payload list. The value goes to the
         // preference's data store when one is set, otherwise to its shared preferences with a
         // synchronous commit, and notifyChanged follows either write. With neither, nothing is
         // saved.
         String name = (String)names.get(which);
         PreferenceDataStore store = memoryCardPreference.getPreferenceDataStore();
         if (store != null) {
            store.putString(memoryCardPreference.getKey(), name);
            memoryCardPreference.notifyChanged();
         } else {
            SharedPreferences prefs = memoryCardPreference.getSharedPreferences();
            if (prefs != null) {
               prefs.edit().putString(memoryCardPreference.getKey(), name).commit();
               memoryCardPreference.notifyChanged();
            }
         }

         // The dialog is dismissed in every case, even when nothing was saved.
         dialog.dismiss();
         return;
      }
      default: {
         SaveStateManagerActivity.SaveStateAdapter saveStateAdapter = (SaveStateManagerActivity.SaveStateAdapter)this.target;
         SaveState saveState = (SaveState)this.payload;
         // The position is looked up at click time with indexOf, so it matches the list as it is
         // now. A state no longer in the list, or a null payload, is ignored.
         int index = saveStateAdapter.saveStates.indexOf(saveState);
         if (saveState != null && index >= 0) {
            File file = new File(saveState.path);
            boolean result;
            // A file that no longer exists counts as a failed delete: the failure toast shows and
            // the row stays.
            if (file.exists()) {
               result = file.delete();
            } else {
               result = false;
            }

            if (!result) {
               Toast.makeText(saveStateAdapter.context, R.string.save_state_manager_failed_to_delete, Toast.LENGTH_LONG).show();
            } else {
               // The row leaves the backing list before the adapter is notified, so the item count
               // it reads afterwards already matches.
               saveStateAdapter.saveStates.remove(index);
               saveStateAdapter.notifyItemRangeRemoved(index, 1);
            }
         }

         return;
      }
      }
   }

   public ActionClickListener(ControllerAutoMapper autoMapper, ArrayList devices) {
      this.type = 0;
      this.target = autoMapper;
      this.payload = devices;
   }

   public ActionClickListener(MainActivity activity, StringBuilder versionText) {
      this.type = 1;
      this.target = activity;
      this.payload = versionText;
   }

   public ActionClickListener(MemoryCardNamePreference preference, ArrayList names) {
      this.type = 2;
      this.target = preference;
      this.payload = names;
   }

   /**
    * Type 3 has no case label of its own and runs the default branch.
    */
   public ActionClickListener(SaveStateManagerActivity.SaveStateAdapter saveStateAdapter, SaveState saveState) {
      this.type = 3;
      this.target = saveStateAdapter;
      this.payload = saveState;
   }
}
