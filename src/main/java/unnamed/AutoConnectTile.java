/*
 * Runs a Quick Settings tile that shows whether the auto-connect service is running and turns it
 * on or off when tapped. The tile is held in a field only between onStartListening and
 * onStopListening, so refreshes outside that window do nothing. While listening, a local broadcast
 * receiver refreshes the tile on "ACS.S01" or "ACS.S02". When a secure device is locked, the tile
 * is shown as unavailable and no receiver is registered. A tap opens the status activity when no
 * profile is selectable; otherwise it flips the stored disable flag and starts or stops the
 * service.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.PendingIntent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import it.valrevan.autoconnect.AutoConnectService;
import it.valrevan.autoconnect.AutoConnectStatusActivity;
import kotlin.jvm.internal.Intrinsics;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@TargetApi(24)
public abstract class AutoConnectTile extends TileService {
    /**
     * Non-null only while the system is listening: set from getQsTile in onStartListening and
     * cleared in onStopListening.
     */
    private Tile tile;
    /**
     * Non-null exactly while the receiver is registered, which lets onStopListening decide whether
     * there is anything to unregister.
     */
    private LocalBroadcastManager broadcastHelper;

    /**
     * Refreshes the tile only for the two service actions; a null intent, a null action or any
     * other action is ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (action == null) return;
            switch (action) {
                case "ACS.S01":
                case "ACS.S02":
                    AutoConnectTile.refreshTile(AutoConnectTile.this);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps ServiceLauncher.isRunning() to STATE_ACTIVE or STATE_INACTIVE and pushes the change
     * with updateTile; does nothing when no tile is held.
     */
    private final void updateTileState() {
        if (tile == null) return;
        Tile current;
        if (AutoConnectService.ServiceLauncher.isRunning()) {
            current = tile;
            if (current == null) {
                Intrinsics.throwNpe();
            }
            current.setState(Tile.STATE_ACTIVE);
        } else {
            current = tile;
            if (current == null) {
                Intrinsics.throwNpe();
            }
            current.setState(Tile.STATE_INACTIVE);
        }
        current = tile;
        if (current == null) {
            Intrinsics.throwNpe();
        }
        current.updateTile();
    }

    /**
     * Static entry point the anonymous receiver uses to reach the private update method.
     */
    public static final void refreshTile(AutoConnectTile tileService) {
        tileService.updateTileState();
    }

    @Override
    public void onClick() {
        super.onClick();
        // With no selectable profile there is nothing to toggle, so the status activity opens and
        // the method returns without touching the tile.
        if (ProfileManager.helpers.listSelectable().isEmpty()) {
            Intent i = new Intent((Context)this, AutoConnectStatusActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 34 the tile may start an activity only through a PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE));
            } else {
                startActivityAndCollapse(i);
            }
            return;
        } else {
            Context context = (Context)this;
            // Flips the stored disable flag. Clearing it starts the service; setting it stops the
            // service with action "A02".
            if (VpnSettings.isAutoConnectDisabled(context)) {
                VpnSettings.setDisableAutoConnect(context, false);
                AutoConnectService.ServiceLauncher.start(context);
            } else {
                VpnSettings.setDisableAutoConnect(context, true);
                Intent intent = new Intent(context, AutoConnectService.class);
                intent.setAction("A02");
                context.startService(intent);
            }
        }

        // Reads isRunning right after the start or stop request; while listening, the ACS
        // broadcasts refresh the tile again.
        updateTileState();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        this.tile = this.getQsTile();

        // Any exception from the keyguard query is swallowed and the tile then gets the normal
        // running state and receiver.
        try {
            Object systemService = this.getSystemService("keyguard");
            KeyguardManager keyguard = (KeyguardManager)(!(systemService instanceof KeyguardManager) ? null : systemService);
            // A secure, locked device shows the tile as unavailable and returns early, so
            // broadcastHelper stays null and onStopListening skips unregistering.
            if (keyguard != null && keyguard.isDeviceSecure() && keyguard.isDeviceLocked()) {
                if (this.tile == null) {
                    Intrinsics.throwNpe();
                }

                this.tile.setState(Tile.STATE_UNAVAILABLE);
                if (this.tile == null) {
                    Intrinsics.throwNpe();
                }

                this.tile.updateTile();
                return;
            }
        } catch (Exception e) {
        }

        this.updateTileState();
        this.broadcastHelper = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACS.S01");
        filter.addAction("ACS.S02");
        LocalBroadcastManager helper = this.broadcastHelper;
        if (helper == null) {
            Intrinsics.throwNpe();
        }

        helper.registerReceiver((BroadcastReceiver)this.receiver, filter);
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        // Dropping the tile first makes any refresh that arrives during teardown a no-op.
        this.tile = null;
        if (this.broadcastHelper != null) {
            LocalBroadcastManager helper = this.broadcastHelper;
            if (helper == null) {
                Intrinsics.throwNpe();
            }

            helper.unregisterReceiver((BroadcastReceiver)this.receiver);
            this.broadcastHelper = null;
        }

    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }

}
