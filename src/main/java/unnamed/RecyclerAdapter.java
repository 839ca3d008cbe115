/*
 * Keeps the rows' data in an item list and the chosen rows as positions in a sorted set, and each
 * bind copies both into the row's holder: the item and its activated state. Each holder's click
 * and long-click listeners read the adapter's actionMode field to choose between reporting the
 * click and toggling a selection, so that field is state shared by the holders, toggleSelection
 * and SelectionCallback. A long click can start a mode only after enableActionMode has stored a
 * RecyclerView and a callback. The mode ends through SelectionCallback, which sets actionMode back
 * to null and empties the selection.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * RecyclerView adapter over a list of items. A click reports the item to itemClickListener; with
 * enableActionMode, a long click starts an action mode in which clicks select rows
 * (deleteSelectedItems removes them) and the mode ends when nothing is selected. Subclasses make
 * the rows' ItemViewHolder; onItemAdded/Changed/Removed may refuse a change (false).
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public OnItemClickListener<T> itemClickListener;
    private final ArrayList<T> items = new ArrayList<T>();
    /**
     * Holds row positions rather than items, kept in ascending order so that deleteSelectedItems
     * can walk them from the highest down; setItems clears it because old positions would point at
     * new items.
     */
    private final TreeSet<Integer> selectedPositions = new TreeSet<Integer>();
    private RecyclerView recyclerView;
    private ActionMode.Callback actionModeCallback;
    /**
     * Non-null only while a mode started by a long click is running; only
     * SelectionCallback.onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;

    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    public abstract ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    /**
     * Runs before the list changes; returning false leaves the list and the views untouched.
     */
    protected boolean onItemAdded(T item) {
        return true;
    }

    protected boolean onItemChanged(T item) {
        return true;
    }

    protected boolean onItemRemoved(T item) {
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // The holder keeps its item so that its click listener can report it without going back to
        // the list.
        itemHolder.item = this.items.get(position);
        // Set on every bind, because a recycled view still carries the activated state of the row
        // it showed before.
        itemHolder.itemView.setActivated(this.selectedPositions.contains(position));
        itemHolder.bind();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.itemClickListener = listener;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void enableActionMode(RecyclerView recyclerView, ActionMode.Callback callback) {
        this.recyclerView = recyclerView;
        this.actionModeCallback = callback;
    }

    public boolean isActionModeActive() {
        return this.actionMode != null;
    }

    public ArrayList<T> getItems() {
        // Returns the live list: changes made through it skip the onItem hooks and trigger no
        // notify call.
        return this.items;
    }

    public void setItems(List<? extends T> items) {
        this.items.clear();
        this.selectedPositions.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        if (onItemAdded(item)) {
            this.items.add(item);
            // The new item is last: with 3 items before, the list now has 4 and position 3 is
            // notified.
            notifyItemInserted(this.items.size() - 1);
        }
    }

    public void setItem(int position, T item) {
        if (onItemChanged(item)) {
            // position must be within 0 to size - 1, or ArrayList.set throws; the hook sees only
            // the new item.
            this.items.set(position, item);
            notifyItemChanged(position);
        }
    }

    public void deleteSelectedItems() {
        // Removing from the highest position down keeps the lower positions valid. With {1, 3}
        // selected on a, b, c, d, removing 3 and then 1 leaves a, c; going upward would remove b
        // first and then find index 3 past the end of a, c, d.
        for (int position : this.selectedPositions.descendingSet()) {
            // An item the hook refuses stays in the list, but its position is still dropped from
            // the selection below.
            if (onItemRemoved(this.items.get(position))) {
                this.items.remove(position);
            }
        }
        this.selectedPositions.clear();
        // The whole list is redrawn because several rows may have gone at once.
        notifyDataSetChanged();
    }

    private void toggleSelection(int position) {
        // remove returns false when the position was not selected, so this one call both tests the
        // position and unselects it.
        if (!this.selectedPositions.remove(position)) {
            this.selectedPositions.add(position);
        }
        // Redraws the row so that onBindViewHolder updates its activated state.
        notifyItemChanged(position);
        // Unselecting the last row ends the mode, and finish leads to
        // SelectionCallback.onDestroyActionMode.
        if (this.selectedPositions.isEmpty() && this.actionMode != null) {
            this.actionMode.finish();
        }
    }

    /** The row of one item: bind() shows getItem() in the row's views. */
    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onBindViewHolder before bind() runs; package-private so the adapter can set it.
         */
        T item;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While a mode runs, a click toggles the row's selection and never reaches the
                    // listener.
                    if (actionMode != null) {
                        toggleSelection(getAdapterPosition());
                    } else if (itemClickListener != null) {
                        itemClickListener.onItemClick(item, getAdapterPosition());
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns false, leaving the long click unconsumed, when action mode was never
                    // enabled or a mode is already running.
                    if (actionModeCallback == null || actionMode != null) {
                        return false;
                    }
                    // The adapter's own SelectionCallback is passed, not the subclass callback, so
                    // that the end of the mode also resets actionMode and the selection.
                    actionMode = recyclerView.startActionMode(new SelectionCallback());
                    // When no mode is started, nothing is selected, but the long click is still
                    // consumed.
                    if (actionMode != null) {
                        toggleSelection(getAdapterPosition());
                    }
                    return true;
                }
            });
        }

        public T getItem() {
            return this.item;
        }

        public abstract void bind();
    }

    /** Hands the mode to the subclass's callback and drops the selection when the mode ends. */
    private final class SelectionCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return actionModeCallback.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return actionModeCallback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            return actionModeCallback.onActionItemClicked(mode, menuItem);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The subclass callback is told first; then clicks report items again and the full
            // redraw clears every activated row.
            actionModeCallback.onDestroyActionMode(mode);
            actionMode = null;
            selectedPositions.clear();
            notifyDataSetChanged();
        }
    }
}
