package it.valrevan.autoconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.valrevan.vpnclient.R;

import unnamed.BaseActivity;
import unnamed.VpnSettings;

/**
 * The auto-connect screen: its switch turns auto connect on and off as the tile does, and the
 * text says whether AutoConnectService watches the network. The service's ACS.S01/S02
 * broadcasts redraw it.
 */
public class AutoConnectStatusActivity extends BaseActivity {
    private CompoundButton serviceSwitch;
    private TextView statusText;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VpnSettings.applyLocale(this);
        VpnSettings.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_status);
        serviceSwitch = findViewById(R.id.service_switch);
        statusText = findViewById(R.id.service_status);
        serviceSwitch.setText(R.string.auto_connect);
        serviceSwitch.setOnClickListener(v -> {
            VpnSettings.setDisableAutoConnect(this, !serviceSwitch.isChecked());
            if (serviceSwitch.isChecked()) {
                AutoConnectService.ServiceLauncher.start(this);
            } else {
                AutoConnectService.ServiceLauncher.stop(this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("ACS.S01");
        filter.addAction("ACS.S02");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        refresh();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    private void refresh() {
        serviceSwitch.setChecked(!VpnSettings.isAutoConnectDisabled(this));
        statusText.setText(AutoConnectService.ServiceLauncher.isRunning() ? R.string.auto_connect_running : R.string.auto_connect_stopped);
    }
}
