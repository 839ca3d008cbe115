/*
 * Handles the two broadcasts a Locale/Tasker host sends to the plug-in. Condition queries are
 * answered with a result code taken from the VpnClientService state, and setting fires act on a
 * VpnConnection. Both read the same three bundle values: a VPN id, a connected flag and a pause
 * flag. An empty id stands for all profiles, and an invalid bundle leads to no action and no
 * result code.
 */
package it.valrevan.vpnclient.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.valrevan.vpnclient.VpnClientService;
import it.valrevan.vpnclient.VpnConnection;
import it.valrevan.vpnclient.VpnStatus;

/**
 * BroadcastReceiver for the Locale/Tasker plug-in: answers condition
 * queries and fires settings.
 */
public final class PluginReceiver extends BroadcastReceiver {

    /**
     * @param intent the incoming {@link Intent}, carrying the plug-in bundle.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        PluginIntents.validate(intent);

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        PluginIntents.validate(bundle);

        if ("com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
            if (PluginBundles.isValid(bundle)) {
                // A missing id defaults to empty, which the checks below treat as matching any
                // running VPN.
                final String pluginId = bundle.getString("it.valrevan.vpnclient.plugin.extra.STRING_VPN_ID", "");
                final boolean state = bundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_STATE");
                final boolean pause = bundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_PAUSE");

                // 16: condition satisfied, 17: condition unsatisfied
                if (state && pause) {
                    if (VpnClientService.isActive() && VpnClientService.isPaused()
                            && (pluginId.isEmpty() || pluginId.equals(VpnClientService.getCurrentVpnId()))) {
                        setResultCode(16);
                        return;
                    }
                } else if (state && !pause) {
                    // The connected condition also requires the CONNECTED state, so a session that
                    // is paused or not yet connected does not count.
                    if (VpnClientService.isActive() && !VpnClientService.isPaused()
                            && VpnClientService.getState() == VpnStatus.ConnectionState.CONNECTED
                            && (pluginId.isEmpty() || pluginId.equals(VpnClientService.getCurrentVpnId()))) {
                        setResultCode(16);
                        return;
                    }
                } else if (!state && !pause) {
                    // Disconnected condition: satisfied when no VPN is active, or when a specific
                    // id is asked for and a different VPN is the current one. For example, asking
                    // for A while B runs gives 16.
                    if (!VpnClientService.isActive()) {
                        setResultCode(16);
                        return;
                    }
                    if (!pluginId.isEmpty() && !pluginId.equals(VpnClientService.getCurrentVpnId())) {
                        setResultCode(16);
                        return;
                    }
                }
                // Every other case, including pause without state, reports unsatisfied.
                setResultCode(17);
            }
        } else if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            if (PluginBundles.isValid(bundle)) {
                final String pluginId = bundle.getString("it.valrevan.vpnclient.plugin.extra.STRING_VPN_ID", "");
                final boolean state = bundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_STATE");
                final boolean pause = bundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_PAUSE");

                // For all profiles, pause and disconnect act on the current VPN if one is active;
                // connect (state without pause) does nothing, since there is no id to connect to.
                if (pluginId.isEmpty()) {
                    if (pause) {
                        if (VpnClientService.isActive()) {
                            pause(context, VpnConnection.forId(context, VpnClientService.getCurrentVpnId()));
                        }
                    } else {
                        if (!state) {
                            if (VpnClientService.isActive()){
                                disconnect(context, VpnConnection.forId(context, VpnClientService.getCurrentVpnId()));
                            }
                        }
                    }
                } else {
                    if (pause) {
                        // Pauses only the requested VPN, and only when it is running and not
                        // already paused.
                        if (VpnClientService.isActive() && !VpnClientService.isPaused() && pluginId.equals(VpnClientService.getCurrentVpnId())) {
                            pause(context, VpnConnection.forId(context, VpnClientService.getCurrentVpnId()));
                        }
                    } else {
                        if (state) {
                            // For connect, if a VPN is already active, it is resumed only when it
                            // is the requested one and is never switched to another; otherwise the
                            // requested profile is started.
                            if (VpnClientService.isActive()) {
                                if (pluginId.equals(VpnClientService.getCurrentVpnId())) {
                                    resume(context, VpnConnection.forId(context, VpnClientService.getCurrentVpnId()));
                                }
                            } else {
                                connect(context, VpnConnection.forId(context, pluginId));
                            }
                        } else {
                            // Disconnects only when the requested VPN is the one currently
                            // running.
                            if (VpnClientService.isActive() && pluginId.equals(VpnClientService.getCurrentVpnId())) {
                                disconnect(context, VpnConnection.forId(context, VpnClientService.getCurrentVpnId()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each helper skips a null connection, so a lookup that yields null causes no action.
     */
    private void connect(final Context context, final VpnConnection vpnConnection) {
        if (null != vpnConnection) {
            vpnConnection.connect(context, "Connecting request by Tasker/Locale plug-in", true);
        }
    }

    private void disconnect(final Context context, final VpnConnection vpnConnection) {
        if (null != vpnConnection) {
            vpnConnection.disconnect(context, "Disconnecting request by Tasker/Locale plug-in");
        }
    }

    private void pause(final Context context, final VpnConnection vpnConnection) {
        if (null != vpnConnection) {
            vpnConnection.pause(context, "Pausing request by Tasker/Locale plug-in");
        }
    }

    private void resume(final Context context, final VpnConnection vpnConnection) {
        if (null != vpnConnection) {
            vpnConnection.resume(context, "Resuming request by Tasker/Locale plug-in");
        }
    }

}
