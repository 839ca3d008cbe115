/*
 * Collects two lines of text in a dialog. onCreateView wires OK to notifyResult followed by
 * dismiss, with no check on either field, and wires Cancel to the base class's negative button.
 * Results are read afterwards through getFirstText and getSecondText, which work only once
 * onCreateView has set the field references. It also asks for the soft keyboard to be shown
 * whenever the dialog has a window.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

import java.util.HashMap;

public final class TwoFieldInputDialog extends BaseDialogFragment<TwoFieldInputDialog>
{
    /**
     * Holds no members; the byte constructor only delegates to the private one.
     */
    public static final TwoFieldInputDialogCompanion Companion = new TwoFieldInputDialogCompanion((byte) 0);
    private EditText firstInput;
    private EditText secondInput;
    private HashMap viewCache;

    public static final void deliverResult(TwoFieldInputDialog twoFieldInputDialog) {
        twoFieldInputDialog.notifyResult();
    }

    /**
     * Returns the current text, or "" if nothing was typed; firstInput stays null until
     * onCreateView runs.
     */
    public final String getFirstText() {
        return this.firstInput.getText().toString();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.two_field_input_dialog, viewGroup);
        this.firstInput = (EditText) view.findViewById(R.id.firstInput);
        this.secondInput = (EditText) view.findViewById(R.id.input);
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            public final void onClick(View view2) {
                TwoFieldInputDialog.deliverResult(TwoFieldInputDialog.this);
                TwoFieldInputDialog.this.dismiss();
            }
        });
        setNegativeButton(R.string.cancel);
        // getDialog can return null, for example when the fragment is not shown as a dialog, and a
        // dialog may have no window. Either case skips the keyboard request.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
        return view;
    }

    /**
     * Reads the field that has the id input; like getFirstText it needs onCreateView to have run.
     */
    public final String getSecondText() {
        return this.secondInput.getText().toString();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public static final class TwoFieldInputDialogCompanion {
        private TwoFieldInputDialogCompanion() {
        }

        public TwoFieldInputDialogCompanion(byte b) {
            this();
        }
    }
}
