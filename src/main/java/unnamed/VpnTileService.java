/*
 * Quick Settings tile that toggles one remembered VPN profile per concrete subclass, storing the
 * profile's uuid in tile preferences under the subclass's simple class name. A click with no
 * stored profile opens a picker dialog whose selection is stored and connected; otherwise the
 * click disconnects a connected profile or connects an idle one. The tile reference is held only
 * between onStartListening and onStopListening, and the broadcast receiver is registered in that
 * same window so state changes redraw the tile through onStateChanged. While a secured device is
 * locked, the tile is shown unavailable and the receiver is not registered.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import it.valrevan.vpnclient.R;
import it.valrevan.vpnservice.VpnClientServiceBroadcastReceiver;

@SuppressLint("Registered")
@TargetApi(24)
public abstract class VpnTileService
      extends TileService
      implements VpnClientServiceBroadcastReceiver.Listener {
   /**
    * Non-null only between onStartListening and onStopListening; refreshTile does nothing while it
    * is null.
    */
   private Tile tile;
   /**
    * Built on the first getManager call, with this service as both context and listener, then
    * reused for every register and unregister.
    */
   private final Lazy managerLazy = LazyKt.lazy(() -> new VpnClientServiceBroadcastReceiver(this, this));

   /**
    * The preference key is the runtime subclass's simple name, so two tile subclasses keep
    * separate choices. Callers treat a null result as no profile chosen.
    */
   private VpnProfile2 loadProfile() {
      String uuid = VpnSettings.getTilePrefs(this)
            .getString(getClass().getSimpleName(), "");
      return ProfileManager.ProfileQueries.findByUuid(uuid);
   }

   /**
    * Null removes the key, so the next click shows the picker again.
    */
   private void storeProfile(VpnProfile2 entry) {
      Preferences p = VpnSettings.getTilePrefs(this);
      if (entry != null) {
         p.putString(getClass().getSimpleName(), entry.uuid);
      }
      else {
         p.remove(getClass().getSimpleName());
      }
      p.apply();
   }

   private VpnClientServiceBroadcastReceiver getManager() {
      Lazy lazy = this.managerLazy;
      return (VpnClientServiceBroadcastReceiver)lazy.getValue();
   }

   /**
    * Without a stored profile the tile goes inactive and keeps whatever label it had. With one,
    * the label becomes the profile name, and the state is active only if the profile's state
    * listener reports connected. updateTile() runs last because label and state changes are not
    * shown until it is called.
    */
   private void refreshTile() {
      if (this.tile != null) {
         int state;
         VpnProfile2 profile = this.loadProfile();
         if (profile == null) {
            state = Tile.STATE_INACTIVE;
            Tile emptyTile = this.tile;
            if (emptyTile == null) {
               Intrinsics.throwNpe();
            }

            emptyTile.setState(state);
         }
         else {
            Tile labelTile = this.tile;
            if (labelTile == null) {
               Intrinsics.throwNpe();
            }

            labelTile.setLabel((CharSequence)profile.name);
            if (profile.stateListener.isConnected()) {
               state = Tile.STATE_ACTIVE;
               final Tile activeTile = this.tile;
               if (activeTile == null) {
                  Intrinsics.throwNpe();
               }

               activeTile.setState(state);
            }
            else {
               state = Tile.STATE_INACTIVE;
               final Tile inactiveTile = this.tile;
               if (inactiveTile == null) {
                  Intrinsics.throwNpe();
               }

               inactiveTile.setState(state);
            }
         }

         Tile updatedTile = this.tile;
         if (updatedTile == null) {
            Intrinsics.throwNpe();
         }

         updatedTile.updateTile();
      }
   }

   @Override
   public final void onProfileUpdated(VpnProfile2 profile) {
   }

   /**
    * Every reported state change redraws the tile. The profile argument is not checked, so a
    * change on any reported profile triggers a refresh.
    */
   @Override
   public final void onStateChanged(VpnProfile2 profile, ConnectionState.ConnectionStatus state) {
      this.refreshTile();
   }

   @Override
   public void onClick() {
      super.onClick();
      // The final refreshTile runs right after the connect or disconnect request, so it can still
      // show the old state; onStateChanged redraws again when a change is reported.
      VpnProfile2 profile = this.loadProfile();
      if (profile == null) {
         AlertDialog.Builder b = new AlertDialog.Builder(this);
         View view = LayoutInflater.from(this).inflate(R.layout.edit_list, null);

         // The shared layout's message view is hidden when present, leaving only the list.
         View messageView = view.findViewById(R.id.message);
         if (messageView != null) {
            messageView.setVisibility(View.GONE);
         }

         ListView listView = (ListView) view.findViewById(R.id.list);
         listView.setAdapter(new VpnTileService.ServerListAdapter(this));
         b.setView(view);
         b.setTitle((CharSequence)this.getString(R.string.select_server));
         b.setNegativeButton(R.string.cancel,
                             (DialogInterface.OnClickListener)CancelClickListener.INSTANCE);
         // The dialog is created before the item listener so the listener can dismiss it after a
         // pick.
         AlertDialog dialog = b.create();

         listView.setOnItemClickListener((AdapterView.OnItemClickListener) new ServerItemClickListener(this, dialog));
         this.showDialog((Dialog)dialog);
      }
      else if (profile.stateListener.isConnected()) {
         profile.disconnect((Context)this, "Disconnecting request by user (Quick setting tile)");
      }
      else {
         profile.connectWithUi((Context)this, "Connecting request by user (Quick setting tile)", true);
      }

      this.refreshTile();
   }

   /**
    * Any exception from the keyguard check is swallowed, and the method then carries on to
    * register and refresh as if the device were unlocked.
    */
   @Override
   public void onStartListening() {
      super.onStartListening();
      this.tile = this.getQsTile();

      try {
         Object service = this.getSystemService("keyguard");

         KeyguardManager keyguardManager = ! ( service instanceof KeyguardManager ) ? null : (KeyguardManager) service;

         // While the device is locked the tile is shown as unavailable
         if (keyguardManager != null && keyguardManager.isDeviceSecure() && keyguardManager.isDeviceLocked()) {
            Tile lockedTile = this.tile;
            if (lockedTile == null) {
               Intrinsics.throwNpe();
            }
            lockedTile.setState(Tile.STATE_UNAVAILABLE);

            lockedTile = this.tile;
            if (lockedTile == null) {
               Intrinsics.throwNpe();
            }
            lockedTile.updateTile();
            return;
         }
      } catch(Exception e) {
      }

      // Registered before refreshTile so state changes from this point on reach onStateChanged.
      this.getManager().register(false);
      this.refreshTile();
   }

   /**
    * Unregisters and drops the tile reference, after which refreshTile calls do nothing until the
    * next onStartListening.
    */
   @Override
   public void onStopListening() {
      super.onStopListening();
      this.getManager().unregister();
      this.tile = (Tile)null;
   }

   @Override
   public void onTileAdded() {
      super.onTileAdded();
   }

   @Override
   public void onTileRemoved() {
      // Clearing the stored profile means a tile that is added again starts by showing the picker.
      super.onTileRemoved();
      this.storeProfile((VpnProfile2)null);
   }

   /**
    * Static entry point that lets ServerItemClickListener reach the private storeProfile.
    */
   public static final void saveProfile(VpnTileService service, VpnProfile2 profile) {
      service.storeProfile(profile);
   }

   /**
    * The profile list is copied once at construction, so profiles added or removed while the
    * dialog is open do not appear. getItem returns VpnProfile2 objects, which
    * ServerItemClickListener relies on.
    */
   static final class ServerListAdapter extends BaseAdapter {
      private Context context;
      private List<VpnProfile2> profiles;

      @Override
      public final int getCount() {
         return this.profiles.size();
      }

      @Override
      public final Object getItem(int i) {
         return this.profiles.get(i);
      }

      @Override
      public final long getItemId(int i) {
         // The position doubles as the id because the snapshot list never changes.
         return (long)i;
      }

      /**
       * Recycled rows reuse the ViewHolder stored in their tag, which avoids repeated findViewById
       * calls. A recycled view whose tag is not a ViewHolder makes the null check throw.
       */
      @Override
      public final View getView(int i, View view, ViewGroup parent) {
         VpnTileService.ServerListAdapter.ViewHolder holder;
         if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.list_item_two, parent, false);
            holder = new VpnTileService.ServerListAdapter.ViewHolder();
            holder.labelView = (TextView)view.findViewById(R.id.title);
            holder.summaryView = (TextView)view.findViewById(R.id.type);
            holder.detailView = (TextView)view.findViewById(R.id.connections);
            view.setTag(holder);
         }
         else {
            Object tag = view.getTag();
            holder = ! ( tag instanceof VpnTileService.ServerListAdapter.ViewHolder ) ? null
                     : (VpnTileService.ServerListAdapter.ViewHolder) tag;
            if (holder == null) {
               Intrinsics.throwNpe();
            }
         }

         VpnProfile2 profile = this.profiles.get(i);
         holder.labelView.setText((CharSequence)profile.name);
         holder.summaryView.setText((CharSequence)profile.getTypeName());
         holder.detailView.setText((CharSequence)profile.getConnectionsText());
         if (view == null) {
            Intrinsics.throwNpe();
         }

         return view;
      }

      public ServerListAdapter(Context context) {
         this.context = context;
         this.profiles = new ArrayList<>(ProfileManager.ProfileQueries.getProfileList());
      }

      /**
       * Caches the three text views of one row, filled with the profile name, type name and
       * connections text.
       */
      public static final class ViewHolder {
         public TextView labelView;
         public TextView summaryView;
         public TextView detailView;
      }
   }
}
