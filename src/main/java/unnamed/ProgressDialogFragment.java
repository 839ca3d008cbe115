/*
 * Shows an indeterminate spinner dialog built in code rather than from a layout. The dialog takes
 * its message and cancelable setting from the fragment when it is created.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogFragment extends BaseDialogFragment<ProgressDialogFragment> {
    public static final DummyArg DUMMY = new DummyArg((byte) 0);
    private String message = "";
    private DialogListener pendingListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog from super is not used; a ProgressDialog is built and returned instead.
        super.onCreateDialog(savedInstanceState);
        ProgressDialog dialog = new ProgressDialog(this.getContext());
        dialog.setCanceledOnTouchOutside(false);
        // Follows the fragment's own cancelable setting.
        dialog.setCancelable(this.isCancelable());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage((CharSequence) this.message);
        // Overwrites listener with pendingListener, when one is set, each time the dialog is created.
        if (this.pendingListener != null) {
            this.setListener(this.pendingListener);
        }
        return (Dialog) dialog;
    }

    public static final class DummyArg {
        private DummyArg() {
        }

        public DummyArg(byte it) {
            this();
        }
    }
}
