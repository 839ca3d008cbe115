/*
 * Edits one custom option in a single text field that starts with the text in value. On OK it
 * refuses blank input, or else stores the trimmed text in value, notifies the listener and closes.
 * Callers create it through Companion.newInstance, which sets the multiline flag, the initial text
 * and the listener before the view is built.
 */
package unnamed;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.valrevan.vpnclient.R;

/**
 * Edits one custom option of the OpenVPN profile (CodeListFragment): one line, or several when
 * the options hold multi-line blocks. The listener reads value after OK.
 */
public final class ProfileDialogFragment extends BaseDialogFragment<ProfileDialogFragment> {
    public static final Companion Companion = new Companion();
    public String value;
    private boolean multiline;
    private EditText inputView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.input_dialog, container, false);
        ((TextView) view.findViewById(R.id.label)).setText(R.string.custom_option);
        inputView = view.findViewById(R.id.input);
        // The multi-line flag lets Enter insert line breaks, so a block of several lines can be
        // typed.
        if (multiline) {
            inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        // After a recreation the field keeps its restored text instead of being reset to value.
        if (savedInstanceState == null) inputView.setText(value);
        setPositiveButton(R.string.ok, button -> {
            // Text made only of spaces counts as empty, so the dialog stays open and shows the
            // error.
            if (inputView.getText().toString().trim().isEmpty()) {
                inputView.setError(getString(R.string.error_field_required));
                return;
            }
            value = inputView.getText().toString().trim();
            notifyResult();
            dismiss();
        });
        setNegativeButton(R.string.cancel);
        return view;
    }

    public static final class Companion {
        private Companion() {
        }

        public ProfileDialogFragment newInstance(boolean multiline, String initial, DialogListener listener) {
            ProfileDialogFragment dialog = new ProfileDialogFragment();
            dialog.multiline = multiline;
            dialog.value = initial;
            dialog.listener = listener;
            return dialog;
        }
    }
}
