/*
 * Shows and controls connect on demand. The switch writes the on-demand setting, then restarts or
 * stops OnDemandService through its launcher. The status text shows whether the launcher reports
 * the service running. While the activity is started, it listens on the local broadcast manager
 * for three service actions and redraws both views on each one.
 */
package it.valrevan.ondemand;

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
 * The connect-on-demand screen: its switch turns on-demand on and off as the tile does, and the
 * text says whether OnDemandService holds its tunnel. The service's ODS.S01-S03 broadcasts redraw
 * it.
 */
public class OnDemandStatusActivity extends BaseActivity {
    private CompoundButton serviceSwitch;
    private TextView statusText;

    /**
     * The intent's action and extras are not read: each registered action triggers the same full
     * redraw.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locale and theme are applied before super.onCreate and setContentView, so the layout is
        // inflated with them.
        VpnSettings.applyLocale(this);
        VpnSettings.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_status);
        serviceSwitch = findViewById(R.id.service_switch);
        statusText = findViewById(R.id.service_status);
        serviceSwitch.setText(R.string.connect_on_demand);
        serviceSwitch.setOnClickListener(v -> {
            // The setting stores the inverse of the switch: checked means connect on demand is not
            // disabled, and the service is restarted to match.
            VpnSettings.setDisableConnectOnDemand(this, !serviceSwitch.isChecked());
            if (serviceSwitch.isChecked()) {
                OnDemandService.ServiceLauncher.reconnect(this);
            } else {
                OnDemandService.ServiceLauncher.stop(this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("ODS.S01");
        filter.addAction("ODS.S02");
        filter.addAction("ODS.S03");
        // Registration is paired with the unregister in onStop, so broadcasts are received only
        // while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // The views are redrawn here too, so they are current after the activity returns while no
        // broadcast was received.
        refresh();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    private void refresh() {
        serviceSwitch.setChecked(!VpnSettings.isConnectOnDemandDisabled(this));
        statusText.setText(OnDemandService.ServiceLauncher.isRunning() ? R.string.connect_on_demand_status_text : R.string.connect_on_demand_stopped);
    }
}
