/*
 * Click handler for the three buttons of AddPatchCodeDialogFragment, selected by kind. It reads
 * the fragment's public dismissListener and importClickListener fields at click time, so their
 * current values are what get used. A successful add goes through NativeLibrary.addPatch and then
 * reloadPatches, and the result is shown to the user as a toast.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.kunpo88.baba2.say.R;

import xyz.calvevia.android.NativeLibrary;

/**
 * kind 0 adds a patch, 1 hands off to the import listener, and anything else cancels. Every path
 * that calls dismiss notifies the dismiss listener first.
 */
public final class AddPatchClickListener implements View.OnClickListener {
    public final int kind;
    public final AddPatchCodeDialogFragment owner;

    public AddPatchClickListener(AddPatchCodeDialogFragment owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override  // android.view.View$OnClickListener
    public final void onClick(View view) {
        switch(this.kind) {
            case 0: {
                // Add patch button
                AddPatchCodeDialogFragment owner = this.owner;

                // getView is the layout inflated in onCreateView, so code_name and code_body must
                // exist in that layout or these lookups return null.
                View layout = owner.getView();
                EditText name = layout.findViewById(R.id.code_name);
                EditText text = layout.findViewById(R.id.code_body);

                String nameText = name.getText().toString();
                String patchText = text.getText().toString();

                // Both the name and the body must be non-empty. For example, a name with an empty
                // body shows the empty-code toast and leaves the dialog open with its text intact.
                if(nameText == null || nameText.length() == 0 || patchText == null || patchText.length() == 0) {
                    // Prevent adding empty codes
                    Toast.makeText(owner.getContext(), R.string.add_patch_code_empty, android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    // On failure neither dismiss nor the dismiss listener is called, so the entered
                    // text stays in the fields.
                    if(NativeLibrary.addPatch(nameText, patchText)) {
                        Toast.makeText(owner.getContext(), owner.getString(R.string.add_patch_code_success, nameText), android.widget.Toast.LENGTH_LONG).show();
                        // Patches are reloaded only after addPatch reports success.
                        NativeLibrary.reloadPatches();

                        // The listener is copied to a local and invoked with the fragment's dialog
                        // before dismiss runs, so it is notified while the dialog still exists.
                        DialogInterface.OnDismissListener dismissListener = owner.dismissListener;
                        if(dismissListener != null) {
                            dismissListener.onDismiss(owner.getDialog());
                        }
                        owner.dismiss();
                    } else {
                        Toast.makeText(owner.getContext(), R.string.add_patch_code_failure, android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

            case 1: {
                // The import listener receives the same clicked view. If no import listener is
                // set, the dialog simply closes.
                if(owner.dismissListener != null) {
                    owner.dismissListener.onDismiss(owner.getDialog());
                }
                if(owner.importClickListener != null) {
                    owner.importClickListener.onClick(view);
                }
                
                owner.dismiss();
                break;
            }

            // The cancel button, created with kind 2, and any other kind end up here.
            default: {
                if(owner.dismissListener != null) {
                    owner.dismissListener.onDismiss(owner.getDialog());
                }

                owner.dismiss();
            }
        }
    }
}
