package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import it.valrevan.vpnclient.R;

public final class SelectionActionCallback implements ActionMode.Callback {
   final CodeListFragment fragment;

   SelectionActionCallback(CodeListFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      boolean handled;
      // Only the delete item is handled. Any other item returns false.
      if (item.getItemId() != R.id.delete) {
         handled = false;
      } else {
         CodeListFragment.getAdapter(this.fragment).deleteSelectedItems();
         // Finishing the mode triggers onDestroyActionMode, which shows the add actions again.
         mode.finish();
         handled = true;
      }

      return handled;
   }

   @Override
   public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.getMenuInflater().inflate(R.menu.menu_code_selection, menu);
      // The add actions stay hidden for as long as the selection mode lasts.
      CodeListFragment.hideActions(this.fragment);
      return true;
   }

   @Override
   public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returns false because the menu never changes after creation.
      return false;
   }

   @Override
   public final void onDestroyActionMode(ActionMode mode) {
      CodeListFragment.showActions(this.fragment);
   }
}
