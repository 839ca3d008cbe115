package it.valrevan.ondemand;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.service.quicksettings.Tile;

import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import unnamed.Route;
import unnamed.TestProfiles;
import unnamed.VpnProfile2;
import unnamed.VpnSettings;

/** Connect on demand with Android's tunnel: routes, the first packet, trusted Wi-Fi, the tile. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<OnDemandService> service;
    private FileOutputStream tun;
    private VpnProfile2 office;

    @Before
    public void setUp() throws Exception {
        TestProfiles.reset();
        // lastTunnel is static, so it is cleared here. Otherwise the await calls below could see a
        // tunnel left by an earlier test.
        TestProfiles.lastTunnel = null;
        tun = TestProfiles.tunnel();
        office = TestProfiles.add("Office", true);
        Route route = new Route();
        route.destination = "10.9.0.0";
        route.bits = 16;
        office.onDemandRoutes.add(route);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    private void startService() {
        Intent start = shadowOf(app).getNextStartedService();
        // One controller is kept per test and reused for later start intents, the way Android
        // keeps one running service instance.
        if (service == null) {
            service = Robolectric.buildService(OnDemandService.class, start).create();
        }
        // Every start uses flags 0 and start ID 1.
        service.withIntent(start).startCommand(0, 1);
        TestProfiles.idle();
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // Up to 200 rounds of 25 ms gives about 5 seconds. The condition is checked once before
        // any wait, so a condition already true costs no sleep.
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(25);
            TestProfiles.idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    @Test
    public void untrustedNetworkTunnelsTheFavouriteRoutesAndAPacketConnects() throws Exception {
        OnDemandService.ServiceLauncher.start(app);
        startService();
        await(() -> TestProfiles.lastTunnel != null);
        // The tunnel must carry the profile's on-demand route as a unicast route with no gateway
        // or interface.
        assertTrue(TestProfiles.lastTunnel.routes.contains(new RouteInfo(
                new android.net.IpPrefix("10.9.0.0/16"), null, null, RouteInfo.RTN_UNICAST)));

        byte[] packet = new byte[20];
        // In IPv4, 0x45 means version 4 with a 5-word header, which is 20 bytes and matches the
        // array length.
        packet[0] = 0x45;
        packet[16] = 10; packet[17] = 9; packet[18] = 1; packet[19] = 2;
        tun.write(packet);
        // A one-element array lets the lambda store the started intent, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(VpnProfile2.PREPARE_CLASS, started[0].getComponent().getClassName());
        assertEquals(office.uuid, started[0].getStringExtra("P01"));
    }

    @Test
    public void trustedWifiParksTheTunnel() throws Exception {
        OnDemandService.ServiceLauncher.start(app);
        startService();
        await(() -> TestProfiles.lastTunnel != null);

        // This is the app's default preferences file: package name plus "_preferences", mode 0.
        // The key marks "HomeNet" as a trusted SSID.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putStringSet("connect_on_demand_ssids", Collections.singleton("HomeNet")).commit();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // The broadcast makes the app re-check the network it is on, which is now Wi-Fi on
        // HomeNet.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestProfiles.idle();

        // the tunnel is closed: nothing reads a packet any more
        await(() -> {
            // A write that succeeds counts as the tunnel still being open. Only an IOException
            // ends the wait.
            try {
                tun.write(new byte[20]);
                return false;
            } catch (java.io.IOException e) {
                return true;
            }
        });
    }

    @Test
    public void tileTurnsOnDemandOnAndOff() throws Exception {
        // Connect on demand starts disabled, so the tile starts inactive.
        VpnSettings.setDisableConnectOnDemand(app, true);
        OnDemandTile tile = TestProfiles.tile(OnDemandTile.class);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        // The click only asks for the service to start. The intent must be delivered before the
        // setting and the tile state can be checked.
        startService();
        assertFalse(VpnSettings.isConnectOnDemandDisabled(app));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // A second click flips the setting back and again starts the service.
        tile.onClick();
        startService();
        assertTrue(VpnSettings.isConnectOnDemandDisabled(app));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
