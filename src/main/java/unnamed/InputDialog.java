/*
 * Prompts for one line of text, optionally masked as a password and optionally required. Each
 * factory sets the title, label message, listener and flags; onCreateView inflates the layout and
 * registers OK and Cancel with the base class, which wires them once the view exists. OK or the
 * Enter key validates and, on success, notifies the listener before dismissing, so the listener
 * can read getInput().
 */
package unnamed;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import it.valrevan.vpnclient.R;

public final class InputDialog extends BaseDialogFragment<InputDialog> {
    private String message;
    private String initialText;
    private boolean password;
    private boolean required;
    private TextView labelView;
    private EditText inputView;

    /**
     * Required but not masked.
     */
    public static InputDialog newInput(String title, String message, DialogListener listener) {
        InputDialog dialog = new InputDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.listener = listener;
        dialog.required = true;
        return dialog;
    }

    /**
     * Masked but not required, so an empty entry is accepted.
     */
    public static InputDialog newPasswordInput(String title, String message, DialogListener listener) {
        InputDialog dialog = new InputDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.listener = listener;
        dialog.password = true;
        return dialog;
    }

    /**
     * Returns "" before the view is created.
     */
    public final String getInput() {
        return this.inputView != null ? this.inputView.getText().toString() : "";
    }

    /**
     * Masked and required.
     */
    public static InputDialog newRequiredPassword(String title, String message, DialogListener listener) {
        InputDialog dialog = new InputDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.listener = listener;
        dialog.required = true;
        dialog.password = true;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View dialogView = inflater.inflate(R.layout.input_dialog, container, false);
        labelView = (TextView) dialogView.findViewById(R.id.label);
        this.inputView = (EditText) dialogView.findViewById(R.id.input);
        labelView.setText((CharSequence) this.message);
        if (!TextUtils.isEmpty((CharSequence) this.initialText)) {
            inputView.setText((CharSequence) this.initialText);
        }

        if (password) {
            // TYPE_CLASS_TEXT combined with the password variation picks a password keyboard, and
            // the transformation method masks the shown characters.
            inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        inputView.requestFocus();
        inputView.setOnKeyListener((View.OnKeyListener) (new View.OnKeyListener() {
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter goes through the same validation as tapping OK; other keys are left to the
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    dialogView.findViewById(R.id.positive_button).performClick();
                    return true;
                } else {
                    return false;
                }
            }
        }));
        this.setPositiveButton(R.string.ok, (View.OnClickListener) (new View.OnClickListener() {
            public final void onClick(View v) {
                // Required input is checked after trimming: "  " trims to "" and shows the error,
                // leaving the dialog open, while " a " passes.
                if (required && inputView.getText().toString().trim().isEmpty()) {
                    inputView.setError(InputDialog.this.getString(R.string.error_field_required));
                } else {
                    // The listener runs before dismiss so the input view still holds the text for
                    // getInput().
                    InputDialog.this.notifyResult();
                    dismiss();
                }

            }
        }));
        this.setNegativeButton(R.string.cancel);
        Window window = getDialog().getWindow();
        if (window != null) {
            // Asks for the soft keyboard to be shown as soon as the dialog window appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return dialogView;
    }
}
