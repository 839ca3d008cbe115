/*
 * Acts on a launcher shortcut for the profile named by P01. Shortcut action 0 opens MainActivity
 * on that profile. Action 1 opens MainActivity when the profile is already the service's current
 * one, connects it when no VPN is running, and otherwise first asks to disconnect the running
 * profile. After a confirmed disconnect, a ServiceStateWatcher reports DISCONNECTED to
 * onVpnStateChanged, whose polling thread connects the requested profile once the service has
 * stopped.
 */
package it.valrevan.vpnclient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import it.valrevan.common.dialog.MessageDialog;
import it.valrevan.vpnclient.ServiceStateWatcher.ServiceStateListener;
import it.valrevan.vpnclient.VpnConnection.ConnectionState;

public class ShortcutActivity extends AppCompatActivity implements ServiceStateListener {
    /**
     * Found in onCreate; when no profile matches, the activity finishes at once.
     */
    private VpnProfile profile;
    private ServiceStateWatcher stateWatcher;

    /**
     * The watcher is started before the disconnect is requested, so the DISCONNECTED change
     * reaches onVpnStateChanged.
     */
    private void disconnectVpn(VpnProfile profile) {
        if (profile != null) {
            stateWatcher = new ServiceStateWatcher(this, this);
            stateWatcher.start(false);
            profile.disconnect(this, "Disconnecting request by user (shortcut)");
        } else
            finish();
    }

    private void openMainWithProfile(VpnProfile profile) {
        Intent shortcutIntent = new Intent(this, MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("P01", profile.getId());
        startActivity(shortcutIntent);
        finish();
    }

    private void connectProfile(VpnProfile profile) {
        profile.connect(this, "Connecting request by user (shortcut)", false);
        finish();
    }

    @Override
    public void onStatusMessage(String msg) {
    }

    @Override
    public void onVpnStateChanged(ConnectionState state) {
        if (state == ConnectionState.DISCONNECTED) {
            stateWatcher.stop();
            // Wait until the service has stopped, then connect the requested profile
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (true)
                            if (VpnClientService.getState() != ConnectionState.DISCONNECTED)
                                return;
                            else {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ignored) {}
                                if (!VpnClientService.isRunning()) {
                                    connectProfile(profile);
                                    break;
                                }
                            }
                    } catch (Exception e) {
                        // An exception in the polling loop closes the activity without connecting.
                        finish();
                    }
                }
            }.start();
        }
    }

    @Override
    public void onSessionClosed() {
        // Not used
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.initActivity(this);
        String profileId = getIntent().getStringExtra("P01");
        profile = VpnProfile.find(this, profileId);
        if (profile == null)
            finish();
        else if (ActivityHelper.getShortcutAction(this) == 0) // Open profile
            openMainWithProfile(profile);
        else if (ActivityHelper.getShortcutAction(this) == 1) { // Toggle VPN
            if (!VpnClientService.isCurrentProfile(profile)) {
                if (VpnClientService.isRunning()) {
                    try {
                        String vpnName;
                        VpnProfile vpnProfile;
                        // The running profile is loaded by the service's active id so that its
                        // name can appear in the confirmation.
                        vpnProfile = VpnProfile.load(this, VpnClientService.getActiveProfileId());
                        vpnName = vpnProfile.getName();
                        MessageDialog.newConfirm(getString(R.string.confirm), getString(R.string.confirm_disconnect_vpn, vpnName),
                            (listener) -> {
                                if (listener.isPositive()) {
                                    // Re-checked because the service may have stopped while the
                                    // dialog was open; in that case the requested profile connects
                                    // directly.
                                    if (VpnClientService.isRunning())
                                        disconnectVpn(vpnProfile);
                                    else
                                        connectProfile(profile);
                                } else
                                    finish();
                            }
                        ).show(getFragmentManager(), "MDF");
                    } catch (Exception e) {
                        // If loading the running profile fails, the activity closes without
                        // asking.
                        finish();
                    }
                } else
                    connectProfile(profile);
            } else
                openMainWithProfile(profile);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stateWatcher exists only after disconnectVpn has created it.
        if (stateWatcher != null)
            stateWatcher.stop();
    }
}
