/*
 * Tests the Tasker/Locale plug-in through the entry points Tasker uses. edit runs
 * EditSettingActivity as Tasker's setting editor and returns the bundle it produces. send delivers
 * an ordered broadcast to PluginReceiver and reports the result code it ends with. One test fires
 * a connect setting and then a disconnect setting, running the app until each takes effect. The
 * other queries the condition before, during and after a connection.
 */
package it.valrevan.tasker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import it.valrevan.vpnclient.R;
import it.valrevan.vpnservice.VpnClientService;
import it.valrevan.vpnservice.VpnTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.ChoiceResources;
import unnamed.PluginExtras;
import unnamed.TestProfiles;

/** The Tasker/Locale plug-in as Tasker edits, fires and queries it. */
public class PluginTest extends VpnTestCase {
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private ChoiceResources office;

    @Before
    public void addProfile() throws Exception {
        TestProfiles.reset();
        // The profile comes from the OVPN data of VpnTestCase through imported().
        office = imported(OVPN);
    }

    /** Tasker's EDIT_SETTING: the user picks the profile and a mode (0 disconnect, 1 connect) and goes back. */
    private Bundle edit(int mode) {
        Activity editor = Robolectric.buildActivity(EditSettingActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
        ((Spinner) editor.findViewById(R.id.vpn)).setSelection(1);
        ((Spinner) editor.findViewById(R.id.mode)).setSelection(mode);
        // Pressing home ends the editor. The test expects RESULT_OK with the bundle stored under
        // BUNDLE.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent().getBundleExtra(BUNDLE);
    }

    /** Sends the plug-in's intent as Tasker does, ordered; the result code it ends with. */
    private int send(String action, Bundle bundle) {
        int[] code = new int[1];
        // The explicit class name limits delivery to PluginReceiver. The anonymous receiver runs
        // last and reads the final code. That code starts at 18, so a receiver that sets no code
        // leaves 18.
        app.sendOrderedBroadcast(new Intent("com.twofortyfouram.locale.intent.action." + action)
                .setClassName(app, PluginReceiver.class.getName()).putExtra(BUNDLE, bundle), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        code[0] = getResultCode();
                    }
                }, null, 18, null, null);
        TestProfiles.idle();
        // If the final receiver never ran, the result stays 0.
        return code[0];
    }

    @Test
    public void editedSettingConnectsTheProfileAnotherDisconnectsIt() {
        send("FIRE_SETTING", edit(1));
        // Firing the setting only asks for a connection. The test runs the app until the profile
        // reports connected.
        host.runUntil(() -> office.stateListener.isConnected());
        send("FIRE_SETTING", edit(0));
        host.runUntil(() -> !VpnClientService.isServiceRunning());
    }

    @Test
    public void conditionIsSatisfiedWhileTheProfileIsConnected() {
        Bundle connected = PluginExtras.createArgs(app, office.uuid, true, false);
        // The test expects 17 while the profile is not connected.
        assertEquals(17, send("QUERY_CONDITION", connected));
        office.connectWithUi(app, "Connecting request by user", false);
        host.runUntil(() -> office.stateListener.isConnected());
        // While connected, the same query is expected to answer 16.
        assertEquals(16, send("QUERY_CONDITION", connected));

        office.disconnect(app, "Disconnecting request by user");
        host.runUntil(() -> !VpnClientService.isServiceRunning());
        // After the disconnect has fully stopped the service, the answer goes back to 17.
        assertEquals(17, send("QUERY_CONDITION", connected));
    }
}
