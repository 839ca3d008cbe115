package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Linear layout manager that brings back the add actions whenever, after items are removed, the
 * first visible row is row 0.
 */
public final class CodeLayoutManager extends LinearLayoutManager {
   final CodeListFragment fragment;

   public CodeLayoutManager(CodeListFragment fragment) {
      super(fragment.getContext());
      this.fragment = fragment;
   }

   @Override
   public final void onItemsRemoved(RecyclerView view, int positionStart, int itemCount) {
      super.onItemsRemoved(view, positionStart, itemCount);
      if (this.findFirstVisibleItemPosition() == 0) {
         CodeListFragment.showActions(this.fragment);
      }

   }
}
