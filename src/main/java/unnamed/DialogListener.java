package unnamed;

/**
 * Told when a dialog closes; result is the dialog itself (BaseDialogFragment.notifyResult), which
 * the listener casts to read the answer. Not generic, so Kotlin can implement it plainly.
 */
public interface DialogListener {
    void onResult(Object result);
}
