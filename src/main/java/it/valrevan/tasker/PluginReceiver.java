/*
 * Handles the host automation app's broadcasts for this VPN client. A condition query reads the
 * saved VPN id and flags and answers through the result code, comparing them with the tunnel state
 * that VpnClientService reports. A fire-setting broadcast with the same fields pauses, resumes,
 * connects or disconnects a profile. An empty VPN id means any tunnel for queries and the current
 * profile for actions. Broadcasts with other actions, or whose bundle fails validation, return
 * without acting.
 */
package it.valrevan.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.valrevan.vpnservice.VpnClientService;

import unnamed.ArgumentChecks;
import unnamed.ConnectionState;
import unnamed.PluginExtras;
import unnamed.ProfileManager;
import unnamed.VpnProfile2;

public class PluginReceiver extends BroadcastReceiver {
    /**
     * Does nothing for a null profile, so callers can pass a looked-up profile without checking it
     * first.
     */
    private static void requestDisconnect(final Context context, final VpnProfile2 profile) {
        if (profile == null)
            return;
        profile.disconnect(context, "Disconnecting request by Tasker/Locale plug-in");
    }

    private static void requestPause(final Context context, final VpnProfile2 profile) {
        if (profile == null)
            return;
        profile.pause(context, "Pausing request by Tasker/Locale plug-in");
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ArgumentChecks.check(intent);
        final Bundle forwardedBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        ArgumentChecks.check(forwardedBundle);
        // Result code 16 means the condition is satisfied, 17 that it is not
        if ("com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
            if (!PluginExtras.isValidArgs(forwardedBundle))
                return;
            // Defaulting to an empty string keeps the isEmpty checks below from meeting null when
            // the key is absent.
            final String vpn_id = forwardedBundle.getString("it.valrevan.vpnclient.plugin.extra.STRING_VPN_ID", "");
            final VpnProfile2 profile = ProfileManager.getProfile(vpn_id);
            final boolean state = forwardedBundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_STATE");
            final boolean pause = forwardedBundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_PAUSE");
            // (true,true) asks for a paused tunnel, (true,false) for a running, unpaused,
            // CONNECTED one, and (false,false) for no tunnel of that VPN; pause without state
            // matches no branch and falls through to 17.
            if (state && pause) {
                if (VpnClientService.isTunnelRunning() &&
                    VpnClientService.isTunnelPaused() &&
                    (vpn_id.isEmpty() || VpnClientService.isSameProfile(profile))) {
                    setResultCode(16);
                    return;
                }
            } else if (state && !pause) {
                if (VpnClientService.isTunnelRunning() &&
                    !VpnClientService.isTunnelPaused() &&
                    (VpnClientService.getCurrentState() == ConnectionState.ConnectionStatus.CONNECTED) &&
                    (vpn_id.isEmpty() || VpnClientService.isSameProfile(profile))) {
                    setResultCode(16);
                    return;
                }
            } else if (!state && !pause) {
                // Example: with vpn_id empty and a tunnel running, neither test passes and 17 is
                // returned; with a specific id, a running tunnel of another profile still
                // satisfies the disconnected condition.
                if (!VpnClientService.isTunnelRunning()) {
                    setResultCode(16);
                    return;
                } else if (!vpn_id.isEmpty() && !VpnClientService.isSameProfile(profile)) {
                    setResultCode(16);
                    return;
                }
            }
            setResultCode(17);
            return;
        }
        if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            if (!PluginExtras.isValidArgs(forwardedBundle))
                return;
            final String vpn_id = forwardedBundle.getString("it.valrevan.vpnclient.plugin.extra.STRING_VPN_ID", "");
            final VpnProfile2 profile = ProfileManager.getProfile(vpn_id);
            final boolean state = forwardedBundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_STATE");
            final boolean pause = forwardedBundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_PAUSE");
            // With no specific VPN only pause and disconnect act, on the profile the service
            // reports as current, and only while a tunnel runs; a connect request without a VPN
            // does nothing.
            if (vpn_id.isEmpty()) {
                final VpnProfile2 currentProfile = VpnClientService.getCurrentProfile();
                if (pause && VpnClientService.isTunnelRunning()) {
                    requestPause(context, currentProfile);
                } else if (!state && VpnClientService.isTunnelRunning()) {
                    requestDisconnect(context, currentProfile);
                }
            } else {
                // For a named VPN, pause, resume and disconnect apply only when that profile owns
                // the running tunnel; connect starts the profile only when no tunnel is running,
                // so a tunnel of another profile is left alone.
                if (pause) {
                    if (VpnClientService.isTunnelRunning() &&
                        !VpnClientService.isTunnelPaused() &&
                        VpnClientService.isSameProfile(profile)) {
                        requestPause(context, profile);
                    }
                } else if (state) {
                    // If the tunnel is already running, a connect for the same profile becomes a
                    // resume.
                    if (VpnClientService.isTunnelRunning()) {
                        if (VpnClientService.isSameProfile(profile)) {
                            if (profile != null)
                                profile.resume(context, "Resuming request by Tasker/Locale plug-in");
                        }
                    } else {
                        final VpnProfile2 profile2 = ProfileManager.getProfile(vpn_id);
                        if (profile2 != null)
                            profile2.connectWithUi(context, "Connecting request by Tasker/Locale plug-in", true);
                    }
                } else if (VpnClientService.isTunnelRunning() && VpnClientService.isSameProfile(profile)) {
                    requestDisconnect(context, profile);
                }
            }
        }
    }
}
