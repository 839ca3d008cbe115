package unnamed;

/**
 * Writes back to the row index captured when the dialog opened. An unconfirmed dialog changes
 * nothing.
 */
final class EditCodeCallback<T> implements DialogListener {
   final CodeListFragment fragment;
   final int index;

   EditCodeCallback(CodeListFragment fragment, int index) {
      this.fragment = fragment;
      this.index = index;
   }

   @Override
   public final void onResult(Object result) {
      ProfileDialogFragment dialog = (ProfileDialogFragment) result;
      if (dialog.isPositiveClicked()) {
         CodeListFragment.getAdapter(this.fragment).setItem(this.index, dialog.value);
      }

   }
}
