/*
 * Lets the user edit a list of HTTP headers shown in a RecyclerView. The list arrives in extra
 * "P01", is saved across recreation under "S01", and is returned under "P01" on confirm. Tapping a
 * row or the add button opens HeaderEditDialog, where index -1 means append. The add button is
 * either a floating or a plain button, chosen by a setting. It hides when scrolling down and
 * during action mode, and reappears when scrolling up, after removals while at the top, and when
 * action mode ends.
 */
package it.valrevan.vpnclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import unnamed.HttpHeader;
import unnamed.RecyclerAdapter;
import unnamed.VpnSettings;

import java.util.ArrayList;

public class EditHttpHeaderListActivity extends AppCompatActivity {
    private EditHttpHeaderListActivity.HeaderAdapter adapter;
    private RecyclerView recyclerView;
    private Button addButton;
    private FloatingActionButton floatingAddButton;

    /**
     * The dialog result is applied only when confirmed with a non-null value. Index -1 appends;
     * any other index replaces that row.
     */
    private void editHeader(final HttpHeader initialValue, final int index) {
        HeaderEditDialog.newInstance(initialValue, dialog -> {
            if (dialog.isConfirmed() && dialog.getValue() != null) {
                if (index == -1) {
                    adapter.addItem(dialog.getValue());
                } else {
                    adapter.setItem(index, dialog.getValue());
                }
            }
        }).show(getSupportFragmentManager(), "");
    }

    /**
     * onCreate sets only one of the two buttons, so the floating one is checked first and the
     * plain one is the fallback.
     */
    private void showAddButton() {
        if (floatingAddButton != null) {
            floatingAddButton.show();
        } else if (addButton != null) {
            addButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideAddButton() {
        if (floatingAddButton != null) {
            floatingAddButton.hide();
        } else if (addButton != null) {
            addButton.setVisibility(View.GONE);
        }
    }

    private void setupRecyclerView() {
        // Removals can shorten the list until it no longer scrolls, so no scroll event would bring
        // the button back; this override restores it when the first row is visible.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
                super.onItemsRemoved(recyclerView, positionStart, itemCount);

                // Show the add button again once the list is back at its top
                if (findFirstVisibleItemPosition() == 0) {
                    showAddButton();
                }
            }
        };

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        // A movement of 2 pixels or less either way changes nothing. While action mode is active
        // the button stays hidden whatever the scroll.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!adapter.isActionModeActive()) {
                    if (dy > 2) {
                        hideAddButton();
                    } else if (dy < -2) {
                        showAddButton();
                    }
                }
            }
        });

        // Taps pass the tapped header and its position to editHeader, so an edit replaces that
        // row.
        adapter.setOnItemClickListener(this::editHeader);

        adapter.attachToRecyclerView(recyclerView);

        // On creation the action mode inflates the delete menu and hides the add button. Delete
        // removes the selected rows and finishes the mode, which then shows the button again
        // through onDestroyActionMode. onPrepareActionMode returns false because the menu never
        // changes.
        adapter.enableActionMode(recyclerView, new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.edit_http_header_list_action, menu);
                hideAddButton();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.delete:
                        adapter.deleteSelectedItems();
                        actionMode.finish();
                        return true;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                showAddButton();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VpnSettings.applyTheme(this);
        VpnSettings.applyLocale(this);

        setContentView(R.layout.edit_http_header_list);

        recyclerView = findViewById(R.id.recycler_view);

        // Only the chosen button is looked up and wired; the other field stays null.
        if (VpnSettings.isFloatingButtonsHidden(this)) {
            addButton = findViewById(R.id.add_button);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(v -> editHeader(null, -1));
        } else {
            floatingAddButton = findViewById(R.id.add_floating_button);
            floatingAddButton.setVisibility(View.VISIBLE);
            floatingAddButton.setOnClickListener(v -> editHeader(null, -1));
        }

        // The adapter must exist before setupRecyclerView, which attaches it and registers its
        // listeners.
        adapter = new EditHttpHeaderListActivity.HeaderAdapter();

        setupRecyclerView();

        // The intent extra is used only on a fresh start; after recreation the saved list keeps
        // unconfirmed edits.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            adapter.setItems((ArrayList<HttpHeader>) intent.getSerializableExtra("P01"));
        } else {
            adapter.setItems((ArrayList<HttpHeader>)
                    savedInstanceState.getSerializable("S01"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.edit_http_header_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.confirm:
                Intent intent = new Intent();
                intent.putExtra("P01", adapter.getItems());
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current items are saved so that onCreate can restore them instead of the original
        // extra.
        outState.putSerializable("S01", adapter.getItems());
        super.onSaveInstanceState(outState);
    }

    /**
     * Both view-holder factory methods inflate the same row layout through inflateViewHolder.
     */
    private class HeaderAdapter extends RecyclerAdapter<HttpHeader> {

        @Override
        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public HeaderViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.edit_http_header_list_item, parent, false);
            return new HeaderViewHolder(v);
        }

        class HeaderViewHolder extends RecyclerAdapter<HttpHeader>.ItemViewHolder {
            private TextView textView;

            HeaderViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.text);
            }

            @Override
            public void bind() {
                // Each row shows the header's toString text.
                textView.setText(getItem().toString());
            }
        }
    }
}
