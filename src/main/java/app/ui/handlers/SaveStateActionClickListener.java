/*
 * Handles the two actions on a save-state row. Kind 0 asks for confirmation before deleting. Any
 * other kind recovers a game name and a CRC from the state, asks the native library for the
 * matching game file, and starts EmulationActivity with both the game path and the state path.
 */
package app.ui.handlers;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.kunpo88.baba2.say.R;

import java.nio.file.Paths;
import java.util.regex.Matcher;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.SaveState;
import xyz.calvevia.android.SaveStateManagerActivity;

public final class SaveStateActionClickListener implements View.OnClickListener {
        public final int kind;
        public final SaveStateManagerActivity.SaveStateAdapter owner;
        public final SaveState saveState;

        public SaveStateActionClickListener(SaveStateManagerActivity.SaveStateAdapter owner, SaveState saveState, int kind) {
            super();
            this.kind = kind;
            this.owner = owner;
            this.saveState = saveState;
        }

        @Override  // android.view.View$OnClickListener
        public final void onClick(View view) {
            switch(this.kind) {
                case 0: {
                    // Ask before deleting the save state
                    SaveStateManagerActivity.SaveStateAdapter owner = this.owner;
                    SaveState saveState = this.saveState;

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(owner.activity);
                    builder.setTitle(R.string.confirm_deletion);
                    builder.setMessage(R.string.confirm_delete_save_state);
                    // The actual deletion happens in ActionClickListener when Yes is pressed. No
                    // uses the shared ACTION_16, which only dismisses.
                    builder.setPositiveButton(R.string.dialog_yes, new ActionClickListener(owner, saveState));
                    builder.setNegativeButton(R.string.dialog_no, DialogActionListener.ACTION_16);
                    builder.create().show();
                    break;
                }
                default: {
                    // Boot the game the save state belongs to and load the state
                    SaveStateManagerActivity.SaveStateAdapter owner = this.owner;
                    SaveState saveState = this.saveState;

                    String gameName = saveState.getGameName();
                    // crc stays 0 if the file name does not match the pattern or group 2 fails to
                    // parse, and the check below treats 0 as a failure.
                    int crc = 0;
                    // Only the file name is matched, not the directories in the path.
                    String fileName = Paths.get(saveState.path).getFileName().toString();
                    Matcher saveFileMatcher = SaveState.SAVE_FILE_PATTERN.matcher(fileName);
                    if (saveFileMatcher.matches()) {
                        try {
                            // Group 2 is read as unsigned hexadecimal, so values above 7FFFFFFF
                            // come back as negative ints. For example, "FFFFFFFF" gives -1, not an
                            // exception.
                            crc = Integer.parseUnsignedInt(saveFileMatcher.group(2), 16);
                        } catch (NumberFormatException ignored) {
                            // Already zeroed CRC
                        }
                    }
                    // isEmpty is true for both null and an empty string.
                    if (TextUtils.isEmpty(gameName) || crc == 0) {
                        Toast.makeText(owner.activity, R.string.save_state_load_failed_to_parse_filename,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // An empty or null result means no game matched this name and CRC.
                        String filename = NativeLibrary.getPathForSerialAndCRC(gameName, crc);
                        if (TextUtils.isEmpty(filename)) {
                            Toast.makeText(owner.activity, R.string.save_state_load_failed_to_find_game,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(owner.activity, EmulationActivity.class);
                            intent.putExtra("bootPath", filename);
                            intent.putExtra("saveStatePath", saveState.path);
                            // The game is started for a result with request code 1.
                            owner.activity.startActivityForResult(intent, 1);
                        }
                    }
                    break;
                }
            }
        }
    }
