/*
 * Drives VpnTile through the clicks System UI would send. On the first click there is no chosen
 * profile, so a picker dialog appears; choosing its row starts a connect request. The next click
 * reconnects the same profile without asking. Once a status broadcast reports the profile
 * connected, the tile turns active and a click starts a disconnect service intent.
 * assertConnectRequest checks each connect: the next started activity is PREPARE_CLASS with the
 * profile's uuid under "P01".
 */
package it.valrevan.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.valrevan.vpnclient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ConnectionState;
import unnamed.TestProfiles;
import unnamed.VpnProfile2;

/** The VPN quick-settings tile as System UI drives it. */
@RunWith(RobolectricTestRunner.class)
public class VpnTileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestProfiles.reset();
    }

    private void assertConnectRequest(VpnProfile2 profile) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnProfile2.PREPARE_CLASS, started.getComponent().getClassName());
        assertEquals(profile.uuid, started.getStringExtra("P01"));
    }

    @Test
    public void firstClickPicksTheProfileLaterClicksConnectAndDisconnect() throws Exception {
        VpnProfile2 home = TestProfiles.add("Home", false);
        VpnTile tile = TestProfiles.tile(VpnTile.class);

        tile.onClick();
        ListView picker = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list);
        // Row 0 is "Home" because the reset list holds only that profile.
        shadowOf(picker).performItemClick(0);
        assertConnectRequest(home);

        tile.onClick();
        assertConnectRequest(home);
        // After a profile has been picked, the tile's label is that profile's name.
        assertEquals("Home", tile.getQsTile().getLabel());

        // the service reports the connection
        home.stateListener.setStatus(ConnectionState.ConnectionStatus.CONNECTED);
        // Two things are set together: the listener's own state, and a broadcast carrying the
        // status ordinal under "P01" and the uuid under "P02".
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("VCS.B01")
                .putExtra("P01", ConnectionState.ConnectionStatus.CONNECTED.ordinal()).putExtra("P02", home.uuid));
        TestProfiles.idle();
        // The tile becomes active only after the broadcast has been handled, which the idle call
        // above allows.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        Intent disconnect = shadowOf(app).getNextStartedService();
        assertEquals(VpnProfile2.ACTION_DISCONNECT, disconnect.getAction());
        assertEquals(home.uuid, disconnect.getStringExtra("P01"));
    }
}
