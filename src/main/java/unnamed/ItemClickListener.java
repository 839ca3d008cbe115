package unnamed;

/**
 * Tapping a row opens the edit dialog with that row's code and position.
 */
final class ItemClickListener<T> implements RecyclerAdapter.OnItemClickListener {
   final CodeListFragment fragment;

   ItemClickListener(CodeListFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onItemClick(Object data, int position) {
      String code = (String) data;
      CodeListFragment.showEditDialog(fragment, code, position);
   }
}
