/*
 * Exercises AutoConnectService and its tile through the broadcasts and service starts Android
 * would deliver, then checks what the app asks Android to do. A connection attempt shows up as a
 * started activity of VpnProfile2.PREPARE_CLASS that carries the profile's uuid in P01, which
 * connectedProfile() reads off the shadow application's queue. Service starts are taken from the
 * started-service queue and run by hand through a ServiceController, so a test must trigger a
 * start before startService() can pick it up. Wi-Fi changes are faked by setting the active
 * network and the SSID on the shadows and sending CONNECTIVITY_ACTION.
 */
package it.valrevan.autoconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.service.quicksettings.Tile;

import it.valrevan.main.ShortcutActivity;

import java.util.UUID;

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

import unnamed.TestProfiles;
import unnamed.VpnProfile2;
import unnamed.VpnSettings;
import unnamed.WifiNetwork;

/** Auto-connect as Android drives it: boot, network changes, the quick-settings tile. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the tests that start the service and left null by the others, which tearDown checks
     * for.
     */
    private ServiceController<AutoConnectService> service;

    @Before
    public void setUp() throws Exception {
        TestProfiles.reset();
    }

    @After
    public void tearDown() {
        // Destroys the service a test started, so it stops reacting before the next test.
        if (service != null) service.destroy();
    }

    /** What the app asked Android to start: the profile's connection (PrepareVpnServiceActivity). */
    private String connectedProfile() {
        // Takes the oldest queued activity start off the queue, so each call sees a newer one;
        // null means nothing was asked to connect.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) return null;
        assertEquals(VpnProfile2.PREPARE_CLASS, started.getComponent().getClassName());
        return started.getStringExtra("P01");
    }

    private void startService() {
        // Runs the service with the intent the app queued for it, as its first start.
        service = Robolectric.buildService(AutoConnectService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Lets the work the start command posted finish before the test goes on.
        TestProfiles.idle();
    }

    private void joinWifi(String ssid) {
        // Reports Wi-Fi as the active, connected network, then fills WifiManager's connection info
        // with the SSID before broadcasting the change.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestProfiles.idle();
    }

    @Test
    public void bootConnectsTheBootProfileAndDisablesOnlyShortcutsOfDeletedProfiles() throws Exception {
        VpnProfile2 home = TestProfiles.add("Home", false);
        VpnProfile2 boot = TestProfiles.add("Boot", false);
        // Only the Boot profile is marked enabled, and it is the one the boot broadcast must
        // connect.
        boot.isEnabled = true;
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        Intent open = new Intent(Intent.ACTION_VIEW).setClass(app, ShortcutActivity.class);
        // pinned while the profile was named "Old"; the other one's profile is gone
        ShortcutInfo kept = new ShortcutInfo.Builder(app, home.uuid + "-OPEN").setShortLabel("Old").setIntent(open).build();
        ShortcutInfo gone = new ShortcutInfo.Builder(app, UUID.randomUUID() + "-OPEN").setShortLabel("Gone")
                .setIntent(open).build();
        shortcuts.requestPinShortcut(kept, null);
        shortcuts.requestPinShortcut(gone, null);

        // The boot broadcast is the only trigger here; the test starts no service itself.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestProfiles.idle();

        assertEquals(boot.uuid, connectedProfile());
        // The live profile's shortcut is kept and relabelled from "Old" to the profile's current
        // name.
        assertTrue(shortcuts.getPinnedShortcuts().stream().anyMatch(
                info -> info.getId().equals(kept.getId()) && info.getShortLabel().equals("Home")));
        // Android refuses to pin a disabled shortcut again
        assertTrue(shortcuts.requestPinShortcut(kept, null));
        assertThrows(IllegalArgumentException.class, () -> shortcuts.requestPinShortcut(gone, null));
    }

    @Test
    public void wifiChangeConnectsTheProfileOfThatNetworkOnly() throws Exception {
        VpnProfile2 home = TestProfiles.add("Home", false);
        // The profile auto-connects only on the listed SSID "HomeNet".
        home.isSsidEnabled = true;
        home.wifiSsids.add(new WifiNetwork("HomeNet", ""));
        // Queues the service start that startService() then runs.
        AutoConnectService.ServiceLauncher.start(app);
        startService();
        assertTrue(AutoConnectService.ServiceLauncher.isRunning());

        joinWifi("HomeNet");
        assertEquals(home.uuid, connectedProfile());

        joinWifi("Cafe");
        // A network that no profile lists starts nothing, so the queue is empty.
        assertNull(connectedProfile());
    }

    @Test
    public void stickyRestartWithNoIntentMonitorsAgain() throws Exception {
        VpnProfile2 home = TestProfiles.add("Home", false);
        home.isSsidEnabled = true;
        home.wifiSsids.add(new WifiNetwork("HomeNet", ""));
        // the system restarts the killed sticky service with a null intent
        service = Robolectric.buildService(AutoConnectService.class).create();
        // Called directly, so the service sees exactly a null intent.
        service.get().onStartCommand(null, 0, 1);
        TestProfiles.idle();

        joinWifi("HomeNet");
        // Monitoring resumes with no launcher start, so the null intent alone is enough to watch
        // Wi-Fi again.
        assertEquals(home.uuid, connectedProfile());
    }

    @Test
    public void tileTurnsAutoConnectOnAndOff() throws Exception {
        VpnProfile2 home = TestProfiles.add("Home", false);
        home.isSsidEnabled = true;
        // Auto-connect starts out turned off, so the tile starts inactive.
        VpnSettings.setDisableAutoConnect(app, true);
        AutoConnectTileService tile = TestProfiles.tile(AutoConnectTileService.class);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // The click turns auto-connect on and queues a service start, which startService() then
        // runs.
        tile.onClick();
        startService();
        assertFalse(VpnSettings.isAutoConnectDisabled(app));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        // The second click queues another start for the running service; delivering it as start id
        // 2 lets the service act on it and stop.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        TestProfiles.idle();
        assertTrue(VpnSettings.isAutoConnectDisabled(app));
        assertFalse(AutoConnectService.ServiceLauncher.isRunning());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
