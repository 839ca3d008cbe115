package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import androidx.recyclerview.widget.DividerItemDecoration;

import it.valrevan.vpnclient.R;

/**
 * Editor page for the string codes held in the ChoiceResources body of the hosting Envelope. Edits
 * stay in the adapter until saveSettings copies them back to the model.
 */
public final class CodeListFragment extends BaseFragment implements CertificateFormPage {
   public static final CodeListFragment.Defaults DEFAULTS = new CodeListFragment.Defaults((byte) 0);
   private HashMap viewCache;
   private FloatingActionButton fab;
   private Button actionButton;
   private RecyclerView recyclerView;
   private ChoiceResources model;
   private CodeListFragment.CodeListAdapter adapter;
   private boolean changed = false;
   private final boolean valid;

   public CodeListFragment() {
      this.valid = true;
      this.setRetainInstance(true);
   }

   public static final void showAddDialog(CodeListFragment fragment) {
      ProfileDialogFragment.Companion.newInstance(Intrinsics.areEqual(fragment.model.getFlag(), Boolean.TRUE), "",
            new ShowCodeCallback<>(fragment)).show(fragment.getFragmentManager(), "COD");
   }

   /**
    * The position is captured in EditCodeCallback, so the confirmed value replaces that same row.
    */
   public static final void showEditDialog(CodeListFragment fragment, String code, int position) {
      new Bundle().putInt("D01", position);
      ProfileDialogFragment.Companion.newInstance(Intrinsics.areEqual(fragment.model.getFlag(), Boolean.TRUE), code,
            new EditCodeCallback<>(fragment, position)).show(fragment.getFragmentManager(), "COD");
   }

   /**
    * Only one of fab and actionButton is assigned in onCreateView, so both are null-checked here
    * and in hideActions.
    */
   public static final void showActions(CodeListFragment fragment) {
      FloatingActionButton fab = fragment.fab;
      if (fab != null) {
         fab.show();
      }
      Button button = fragment.actionButton;
      if (button != null) {
         button.setVisibility(View.VISIBLE);
      }
   }

   public static final CodeListFragment.CodeListAdapter getAdapter(CodeListFragment fragment) {
      return fragment.adapter;
   }

   public static final void hideActions(CodeListFragment fragment) {
      FloatingActionButton fab = fragment.fab;
      if (fab != null) {
         fab.hide();
      }
      Button button = fragment.actionButton;
      if (button != null) {
         button.setVisibility(View.GONE);
      }
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_code_list, container, false);
      this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
      Context context = this.getContext();
      if (context == null) {
         Intrinsics.throwNpe();
      }

      // Chooses between the action button and the fab. The other one is never assigned, and both
      // open the same add dialog.
      if (VpnSettings.isFloatingButtonsHidden(context)) {
         this.actionButton = (Button) view.findViewById(R.id.action_button);
         Button button = this.actionButton;
         if (button != null) {
            button.setVisibility(View.VISIBLE);
         }

         button = this.actionButton;
         if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View clicked) {
                  CodeListFragment.showAddDialog(CodeListFragment.this);
               }
            });
         }
      } else {
         this.fab = (FloatingActionButton) view.findViewById(R.id.fab);
         FloatingActionButton fab = this.fab;
         if (fab != null) {
            fab.show();
         }

         fab = this.fab;
         if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View clicked) {
                  CodeListFragment.showAddDialog(CodeListFragment.this);
               }
            });
         }
      }

      // The host context must be an Envelope whose body is a ChoiceResources. The model and
      // adapter are only created when there is no saved state.
      if (savedInstanceState == null) {
         Context hostContext = this.getContext();
         Envelope envelope = (Envelope) (!(hostContext instanceof Envelope) ? null : hostContext);
         if (envelope == null) {
            Intrinsics.throwNpe();
         }

         VpnProfile2 body = envelope.getBody();
         ChoiceResources choices = (ChoiceResources) (!(body instanceof ChoiceResources) ? null : body);
         if (choices == null) {
            Intrinsics.throwNpe();
         }

         this.model = choices;
         this.adapter = new CodeListFragment.CodeListAdapter();
         this.loadSettings();
      }

      CodeLayoutManager layoutManager = new CodeLayoutManager(this);
      // These listeners are attached to this.adapter, so it must be set by this point.
      this.recyclerView.setAdapter(this.adapter);
      this.recyclerView.setLayoutManager(layoutManager);
      this.recyclerView.addItemDecoration(new DividerItemDecoration(this.recyclerView.getContext(), DividerItemDecoration.VERTICAL));
      this.recyclerView.addOnScrollListener(new ScrollListener(this));
      this.adapter.setOnItemClickListener(new ItemClickListener<>(this));
      this.adapter.attachToRecyclerView(this.recyclerView);
      this.adapter.enableActionMode(this.recyclerView, new SelectionActionCallback(this));
      return view;
   }

   /**
    * Replaces the contents of the model's existing values list in place, clearing it and refilling
    * it from the adapter, rather than assigning a new list.
    */
   @Override
   public final void saveSettings() {
      ChoiceResources choices = this.model;
      List<String> items = (List) this.adapter.getItems();
      ArrayList<String> values = choices.values;
      if (values == null) {
         Intrinsics.throwNpe();
      }

      values.clear();
      values = choices.values;
      if (values == null) {
         Intrinsics.throwNpe();
      }

      values.addAll(items);
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      // The cache map is kept and only emptied, so it can be reused if the view is recreated.
      if (this.viewCache != null) {
         this.viewCache.clear();
      }
   }

   @Override
   public final boolean isChanged() {
      return this.changed;
   }

   @Override
   public final void setChanged(boolean changed) {
      this.changed = changed;
   }

   @Override
   public final boolean validate() {
      return this.valid;
   }

   @Override
   public final void loadSettings() {
      CodeListFragment.CodeListAdapter listAdapter = this.adapter;
      // Replaces everything in the adapter with the model's entries, discarding any unsaved edits.
      listAdapter.setItems(ChoiceResources.Companion.toItemList(this.model.values, Intrinsics.areEqual(this.model.getFlag(), Boolean.TRUE)));
   }

   final class CodeListAdapter extends RecyclerAdapter {
      public CodeListAdapter() {
      }

      private CodeListFragment.CodeListAdapter.CodeViewHolder inflateHolder(ViewGroup parent) {
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.code_list_item, parent, false);
         return new CodeListFragment.CodeListAdapter.CodeViewHolder(view);
      }

      @Override
      public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         return inflateHolder(parent);
      }

      @Override
      public final RecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
         return inflateHolder(parent);
      }

      public final class CodeViewHolder extends RecyclerAdapter.ItemViewHolder {
         private final TextView titleView;

         public CodeViewHolder(View v) {
            super(v);
            this.titleView = (TextView) v.findViewById(R.id.primary_text_view);
         }

         @Override
         public final void bind() {
            // Items in this adapter are plain String codes.
            this.titleView.setText((String) this.getItem());
         }
      }
   }

   /**
    * Holds no state. DEFAULTS exists only through the marker-byte constructor.
    */
   public static final class Defaults {
      private Defaults() {
      }

      public Defaults(byte marker) {
         this();
      }
   }
}
