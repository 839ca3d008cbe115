/*
 * Gets the user's VPN consent through VpnService.prepare. It then either starts VpnClientService
 * for the profile in P01 with the P02 extra, or, without a profile, launches the on-demand service
 * when P04 is set and the auto-connect service when P03 is set. Results that start nothing
 * broadcast the current service state as VCS.B01, with the state ordinal under P01.
 */
package it.valrevan.vpnservice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.valrevan.autoconnect.AutoConnectService;
import it.valrevan.ondemand.OnDemandService;
import it.valrevan.vpnclient.R;
import unnamed.VpnSettings;
import unnamed.MessageDialog;
import unnamed.ProfileManager;
import unnamed.VpnProfile2;

public class PrepareVpnServiceActivity extends AppCompatActivity {
    /**
     * The time the consent screen was launched, used to spot a rejection that came too fast for
     * the user to have answered.
     */
    private long requestTimeMillis;

    private void prepareVpn() {
        try {
            Intent i = VpnService.prepare(this);
            // prepare returns null when consent is already granted; the result path then runs
            // directly as RESULT_OK.
            if (i != null) {
                requestTimeMillis = System.currentTimeMillis();
                startActivityForResult(i, 1);
            } else
                onActivityResult(1, RESULT_OK, null);
        } catch (ActivityNotFoundException unused) {
            // Reached when no activity can show the consent screen. Dismissing the warning
            // broadcasts the state and closes the activity.
            MessageDialog.newMessageWithListener(getString(R.string.warning), getString(R.string.alert_vpn_activity_leak),
                (listener) -> {
                    broadcastState();
                    finish();
                }
            ).show(getSupportFragmentManager(), "MDF");
        }
    }

    private void broadcastState() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("VCS.B01").putExtra("P01", VpnClientService.getCurrentState().ordinal()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1)
            if (resultCode == RESULT_OK) {
                Intent i = getIntent();
                VpnProfile2 profile = i.getStringExtra("P01") != null ? ProfileManager.getProfile(i.getStringExtra("P01")) : null;
                if (profile != null)
                    VpnClientService.start(this, profile, i.getStringExtra("P02"));
                else {
                    if (i.getBooleanExtra("P04", false)) OnDemandService.ServiceLauncher.INSTANCE.start(this);
                    if (i.getBooleanExtra("P03", false)) AutoConnectService.ServiceLauncher.start(this);
                }
            }
            else if (System.currentTimeMillis() - requestTimeMillis < 1000) { // Rejected before the user could answer
                // For example, a rejection 300 ms after the request shows this error, while one
                // after 2000 ms only broadcasts the state.
                MessageDialog.newMessageWithListener(getString(R.string.error), getString(R.string.error_check_wifi_assistant_always_on),
                    (listener) -> {
                        broadcastState();
                        finish();
                    }
                ).show(getSupportFragmentManager(), "MDF");
                return;
            }
            else
                broadcastState();
        else broadcastState();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnSettings.applyLocale(this);
        Intent i = getIntent();
        // With neither a profile id nor P04, no consent is requested and the result path runs at
        // once, which can still start the auto-connect service from P03.
        if (i.getStringExtra("P01") == null && !i.getBooleanExtra("P04", false))
            onActivityResult(1, RESULT_OK, null);
        else {
            prepareVpn();
            // The state is broadcast right after the consent request is launched, before any
            // result arrives.
            broadcastState();
        }
    }
}
