/*
 * Asks for a new password entered twice, and in change mode also for the old one. The factory flag
 * requireOld decides whether the old-password group is shown and which field gets focus. OK, or
 * Enter in the new-password field, validates and, on success, notifies the listener before
 * dismissing, so the getters still return the typed values.
 */
package unnamed;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

public final class PasswordDialog extends BaseDialogFragment<PasswordDialog> {
    private boolean requireOld;
    private View oldPasswordGroup;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    /**
     * Set mode: the old-password group is hidden and not validated.
     */
    public static PasswordDialog newSetPassword(final DialogListener listener) {
        PasswordDialog dialog = new PasswordDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static PasswordDialog newChangePassword(final DialogListener listener) {
        PasswordDialog dialog = new PasswordDialog();
        dialog.requireOld = true;
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Both getters return "" before the view is created.
     */
    public final String getOldPassword() {
        return this.oldPasswordInput != null ? this.oldPasswordInput.getText().toString() : "";
    }

    public final String getNewPassword() {
        return this.newPasswordInput != null ? this.newPasswordInput.getText().toString() : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is always replaced here, in both modes.
        this.title = getString(R.string.change_password);
        final View dialogView = inflater.inflate(R.layout.password_dialog, container, false);
        oldPasswordGroup = dialogView.findViewById(R.id.old_password_grp);
        this.oldPasswordInput = (EditText) dialogView.findViewById(R.id.old_password);
        this.newPasswordInput = (EditText) dialogView.findViewById(R.id.new_password);
        this.confirmPasswordInput = (EditText) dialogView.findViewById(R.id.confirm_password);
        EditText focusInput;
        if (requireOld) {
            oldPasswordGroup.setVisibility(View.VISIBLE);
            focusInput = oldPasswordInput;
        } else {
            oldPasswordGroup.setVisibility(View.GONE);
            focusInput = newPasswordInput;
        }
        // Focus goes to the first visible field: the old password in change mode, the new one
        // otherwise.
        focusInput.requestFocus();
        // Only the new-password field submits on Enter; Enter in the other fields is left to
        // default handling.
        newPasswordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    dialogView.findViewById(R.id.positive_button).performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Checks run in order: change mode with an empty old field marks that field;
                // otherwise new "abc" and confirm "abd" mark the confirm field. Two empty new
                // fields are equal, so they pass this check.
                if (oldPasswordGroup.getVisibility() == View.VISIBLE && PasswordDialog.this.oldPasswordInput.getText().toString().isEmpty()) {
                    oldPasswordInput.setError(PasswordDialog.this.getString(R.string.error_field_required));
                } else if (!PasswordDialog.this.newPasswordInput.getText().toString().equals(PasswordDialog.this.confirmPasswordInput.getText().toString())) {
                    confirmPasswordInput.setError(PasswordDialog.this.getString(R.string.error_password_mismatch));
                } else {
                    PasswordDialog.this.notifyResult();
                    dismiss();
                }
            }
        });
        setNegativeButton(R.string.cancel);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialogView;
    }
}
