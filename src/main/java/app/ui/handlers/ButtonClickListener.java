/*
 * Handles clicks on several unrelated buttons through one View.OnClickListener. Each constructor
 * stores a type code and a screen object, and onClick casts the target back and runs that screen's
 * action. The actions open a sensor-binding choice dialog, validate and create a memory card,
 * launch the folder picker or the patch-file chooser, and open the touchscreen layout menu.
 */
package app.ui.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import com.kunpo88.baba2.say.R;

import java.util.Objects;

import xyz.calvevia.android.CreateMemoryCardActivity;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.TouchscreenControllerOverlay;

public final class ButtonClickListener implements View.OnClickListener {
   public final int type;
   public final Object target;

   @Override
   public final void onClick(View view) {
      switch(this.type) {
      case 0:
         ControllerBindingDialog dialog = (ControllerBindingDialog)this.target;
         Objects.requireNonNull(dialog);
         (new AlertDialog.Builder(dialog.getContext())).setTitle(R.string.controller_binding_choose_sensor).setItems(R.array.controller_sensor_binding_entries, new SensorBindingClickListener(dialog, 2)).setNegativeButton(R.string.dialog_cancel, DialogActionListener.ACTION_3).create().show();
         return;
      case 1:
         CreateMemoryCardActivity createActivity = (CreateMemoryCardActivity)this.target;
         String name = ((EditText)createActivity.binding.nameInput).getText().toString();
         // The name must have at least 5 characters and both card and file types must be chosen
         // (>= 0). A shorter name is refused with a message; the button stays disabled until a
         // type is chosen.
         if (!TextUtils.isEmpty(name) && name.length() >= 5 && createActivity.cardType >= 0 && createActivity.fileType >= 0) {
            // An existing card with that name blocks creation, and a successful create returns
            // RESULT_OK and closes the activity. Example: "slot01" passes the length check, and it
            // is created only if getMemoryCardInfo finds no card by that name.
            if (NativeLibrary.getMemoryCardInfo(name) != null) {
               Toast.makeText(createActivity, String.format("A memory card named '%s' already exists.", name), Toast.LENGTH_LONG).show();
            } else if (NativeLibrary.createMemoryCard(name, createActivity.cardType, createActivity.fileType)) {
               Toast.makeText(createActivity, String.format("Memory card '%s' created.", name), Toast.LENGTH_LONG).show();
               createActivity.setResult(Activity.RESULT_OK);
               createActivity.finish();
            }
         } else if (name.length() < 5) {
            Toast.makeText(createActivity, "The memory card name must have at least 5 characters.", Toast.LENGTH_LONG).show();
         }
         break;
      case 2:
         ComponentActivity activity = ((EmptyGameListFragment)this.target).activity;
         Objects.requireNonNull(activity);
         // The folder picker is limited to local content; request code 7 comes back to the
         // activity's onActivityResult, not to a fragment.
         Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
         intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
         // The persistable grant is what lets a result handler keep access to the folder.
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

         // If no app can handle the tree intent, startActivityForResult throws, and the toast is
         // shown in place of a crash.
         try {
            activity.startActivityForResult(intent, 7);
         } catch (Exception e) {
            Toast.makeText(activity, "Failed to start ACTION_OPEN_DOCUMENT_TREE intent.", Toast.LENGTH_LONG).show();
         }
         break;
      case 3:
         EmulationActivity emulationActivity = (EmulationActivity)this.target;
         // Emulation is paused before the chooser covers it; any file type may be picked, and the
         // result returns with request code 3.
         emulationActivity.pauseEmulation();
         Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
         contentIntent.setType("*/*");
         contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
         emulationActivity.startActivityForResult(Intent.createChooser(contentIntent, emulationActivity.getString(R.string.patches_menu_import_patch_file)), 3);
         break;
      case 4:
         Fragment fragment = (GameDirectoriesFragment)this.target;
         Objects.requireNonNull(fragment);
         Intent treeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
         treeIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
         treeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         treeIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

         try {
            // Started from the fragment with request code 1, the code
            // GameDirectoriesFragment.onActivityResult accepts before adding the folder.
            fragment.startActivityForResult(treeIntent, 1);
         } catch (Exception e) {
            Toast.makeText(fragment.requireContext(), "Failed to start ACTION_OPEN_DOCUMENT_TREE intent.", Toast.LENGTH_LONG).show();
         }
         break;
      default:
         TouchscreenControllerOverlay overlay = (TouchscreenControllerOverlay)this.target;
         androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(overlay.getContext());
         // Items of the layout menu are handled by a DialogClickListener bound to this overlay.
         DialogClickListener listener = new DialogClickListener(overlay);
         builder.setItems(R.array.touchscreen_layout_menu, listener);
         builder.create().show();
         break;
      }

   }

   /**
    * The constructors map target type to code: directories 4, binding dialog 0, empty game list 2,
    * card creation 1, emulation 3, and overlay 5, which runs the default branch.
    */
   public ButtonClickListener(GameDirectoriesFragment fragment) {
      this.type = 4;
      this.target = fragment;
   }

   public ButtonClickListener(ControllerBindingDialog dialog) {
      this.type = 0;
      this.target = dialog;
   }

   public ButtonClickListener(EmptyGameListFragment fragment) {
      this.type = 2;
      this.target = fragment;
   }

   public ButtonClickListener(CreateMemoryCardActivity activity) {
      this.type = 1;
      this.target = activity;
   }

   public ButtonClickListener(EmulationActivity activity) {
      this.type = 3;
      this.target = activity;
   }

   public ButtonClickListener(TouchscreenControllerOverlay overlay) {
      this.type = 5;
      this.target = overlay;
   }
}
