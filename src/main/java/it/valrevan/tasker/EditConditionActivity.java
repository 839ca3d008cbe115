/*
 * Lets the user build a VPN-state condition for a host automation app: one spinner picks a VPN,
 * with entry 0 as a catch-all, and another picks disconnected, connected or paused. onCreate fills
 * both spinners and, on a first start, preselects them from the bundle the host forwarded. finish
 * turns the two selections back into a bundle plus a short readable blurb and returns them as the
 * result. The mode listener rewrites the label of the catch-all entry, which is why the VPN list
 * is kept in a field.
 */
package it.valrevan.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import it.valrevan.vpnclient.R;

import unnamed.ArgumentChecks;
import unnamed.BaseActivity2;
import unnamed.PluginExtras;
import unnamed.ServerItem;
import unnamed.VpnSettings;

public class EditConditionActivity extends BaseActivity2 {
    private Spinner vpnSpinner = null;
    private Spinner modeSpinner = null;
    /**
     * Kept so the mode listener can rename entry 0 in place; the adapter shows this same list, so
     * notifyDataSetChanged is enough to redraw it.
     */
    private List<ServerItem> vpnList = null;
    private ArrayAdapter<ServerItem> vpnAdapter = null;
    private ArrayAdapter<String> modeAdapter = null;

    /**
     * Returns the position whose description equals vpn_id, searching from 1 so the catch-all
     * entry is never matched; a null, empty or unknown id yields 0, which selects the catch-all.
     */
    private static int indexOfVpn(ArrayAdapter<ServerItem> adapter, String vpn_id) {
        if (vpn_id != null && !vpn_id.isEmpty())
            for (int i = 1; i < adapter.getCount(); i++)
                if (vpn_id.equals(adapter.getItem(i).description))
                    return i;
        return 0;
    }

    @Override
    public void finish() {
        // When isCancelled is set no result is set, and the activity just closes.
        if (!this.isCancelled) {
            final String vpn_id = vpnAdapter.getItem(vpnSpinner.getSelectedItemPosition()).description;
            final String vpn_name = vpnAdapter.getItem(vpnSpinner.getSelectedItemPosition()).name;
            final boolean state, pause;
            // Mode positions map to the flags as 0 disconnected (false,false), 1 connected
            // (true,false), 2 paused (true,true); onCreate applies the inverse mapping.
            switch (modeSpinner.getSelectedItemPosition()) {
                case 1:  state = true; pause = false; break;
                case 2:  state = true; pause = true; break;
                default: state = false; pause = false;
            }
            final Intent i = new Intent();
            final Bundle b = PluginExtras.createArgs(this.getApplicationContext(), vpn_id, state, pause);
            i.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", b);
            // The blurb is the VPN name followed by the state label; pause is checked first
            // because a paused condition also has state true.
            i.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", vpn_name + " " + this.getApplicationContext().getString(pause ? R.string.paused : (state ? R.string.connected : R.string.disconnected)));
            this.setResult(RESULT_OK, i);
        }
        super.finish();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        VpnSettings.applyTheme(this);

        ArgumentChecks.check(getIntent());
        final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        ArgumentChecks.check(forwardedBundle);

        setContentView(R.layout.plugin_edit_condition);
        vpnSpinner = findViewById(R.id.vpn);
        modeSpinner = findViewById(R.id.state);
        vpnList = ServerItem.buildList(this);
        vpnAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, vpnList);
        vpnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vpnSpinner.setAdapter(vpnAdapter);
        modeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.plugin_display_condition));
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label of the first entry depends on the chosen mode
                if (position == 0)
                    vpnList.get(0).name = getString(R.string.all);
                else
                    vpnList.get(0).name = getString(R.string.any);
                vpnAdapter.notifyDataSetChanged();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
            });
        // A non-null saved state means the activity is being recreated, so the forwarded values
        // are applied only on a first start and don't override the current choices.
        if (bundle != null)
            return;
        if (!PluginExtras.isValidArgs(forwardedBundle))
            return;
        final String vpn_id = forwardedBundle.getString("it.valrevan.vpnclient.plugin.extra.STRING_VPN_ID");
        final boolean state = forwardedBundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_STATE");
        final boolean pause = forwardedBundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_PAUSE");
        vpnSpinner.setSelection(indexOfVpn(vpnAdapter, vpn_id));
        // pause is tested before state, so a (true,true) bundle selects paused, mirroring finish.
        if (pause)
            modeSpinner.setSelection(2);
        else if (state)
            modeSpinner.setSelection(1);
        else
            modeSpinner.setSelection(0);
    }
}
