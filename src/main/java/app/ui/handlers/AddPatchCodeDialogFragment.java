/*
 * DialogFragment that inflates the add-patch-code layout and binds its add, import and cancel
 * buttons to AddPatchClickListener with kinds 0, 1 and 2. Callers set dismissListener and
 * importClickListener as public fields, and the click listener reads them when a button is
 * pressed.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.kunpo88.baba2.say.R;

public class AddPatchCodeDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Constant assigned 0 in the static initializer.
     */
    public static final int DEFAULT_MODE;

    public DialogInterface.OnDismissListener dismissListener;

    public View.OnClickListener importClickListener;

    @Override  // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the layout is returned without being added to container, and
        // the fragment attaches it.
        return inflater.inflate(R.layout.fragment_add_patch_code, container, false);
    }

    @Override  // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((Button)view.findViewById(R.id.add)).setOnClickListener(new AddPatchClickListener(this, 0));
        ((Button)view.findViewById(R.id.import_from_file)).setOnClickListener(new AddPatchClickListener(this, 1));
        ((Button)view.findViewById(R.id.cancel)).setOnClickListener(new AddPatchClickListener(this, 2));
        
        // The listener is attached only if dismissListener was assigned before onViewCreated
        // runs. A later assignment does not reach the dialog.
        DialogInterface.OnDismissListener dismissListener = this.dismissListener;
        if(dismissListener != null) {
            getDialog().setOnDismissListener(dismissListener);
        }
    }

    static {
        DEFAULT_MODE = 0;
    }
}
