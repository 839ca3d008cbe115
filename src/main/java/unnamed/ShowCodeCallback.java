package unnamed;

/**
 * Adds the entered code as a new row only if the dialog was confirmed. Cancelling leaves the list
 * unchanged.
 */
final class ShowCodeCallback<T> implements DialogListener {
   final CodeListFragment fragment;

   ShowCodeCallback(CodeListFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onResult(Object result) {
      ProfileDialogFragment dialog = (ProfileDialogFragment) result;
      if (dialog.isPositiveClicked()) {
         CodeListFragment.getAdapter(this.fragment).addItem(dialog.value);
      }

   }
}
