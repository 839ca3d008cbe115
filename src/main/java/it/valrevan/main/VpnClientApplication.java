package it.valrevan.main;

import it.valrevan.vpnservice.VpnClientServiceBroadcastReceiver;
import it.valrevan.widgets.AppWidget1x1;
import it.valrevan.widgets.AppWidget1x1Config;
import it.valrevan.widgets.AppWidgetSmall;
import it.valrevan.widgets.AppWidgetSmallConfig;

import unnamed.ConnectionState;
import unnamed.VpnApplication;
import unnamed.VpnProfile2;

/**
 * The Application class that the manifest names: VpnApplication does the work, and widget
 * providers are registered here. While the process lives, the widgets and the pinned connect
 * shortcuts follow the states the VPN service reports.
 */
public final class VpnClientApplication extends VpnApplication implements VpnClientServiceBroadcastReceiver.Listener {
    @Override
    public void onCreate() {
        super.onCreate();
        registerWidgetProvider(AppWidget1x1.class, AppWidget1x1Config.class);
        registerWidgetProvider(AppWidgetSmall.class, AppWidgetSmallConfig.class);
        new VpnClientServiceBroadcastReceiver(this, this).register(false);
    }

    @Override
    public void onProfileUpdated(VpnProfile2 profile) {
    }

    @Override
    public void onStateChanged(VpnProfile2 profile, ConnectionState.ConnectionStatus status) {
        VpnAppCompanion.updateAllWidgets(this, 0);
        if (profile != null) {
            ShortcutActivity.Companion.updatePinnedShortcuts(this, profile, true);
        }
    }
}
