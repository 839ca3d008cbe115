package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Hides the add actions on scrolls with dy above 2 and shows them on dy below -2. Smaller
 * movements are ignored.
 */
public final class ScrollListener extends RecyclerView.OnScrollListener {
   final CodeListFragment fragment;

   ScrollListener(CodeListFragment fragment) {
      super();
      this.fragment = fragment;
   }

   @Override
   public final void onScrolled(RecyclerView view, int dx, int dy) {
      // Skipped during action mode, so the actions stay hidden until that mode ends.
      if (!CodeListFragment.getAdapter(this.fragment).isActionModeActive()) {
         if (dy > 2) {
            CodeListFragment.hideActions(this.fragment);
         } else if (dy < -2) {
            CodeListFragment.showActions(this.fragment);
         }

      }
   }

}
