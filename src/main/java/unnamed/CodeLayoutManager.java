package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Linear layout manager that brings back the add actions whenever k() returns 0 after the base
 * handling.
 */
public final class CodeLayoutManager extends LinearLayoutManager {
   final CodeListFragment fragment;

   public CodeLayoutManager(CodeListFragment fragment) {
      super();
      this.fragment = fragment;
   }

   @Override
   public final void a(RecyclerView view, int first, int second) {
      super.a(view, first, second);
      if (this.k() == 0) {
         CodeListFragment.showActions(this.fragment);
      }

   }
}
