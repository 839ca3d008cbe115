/*
 * Connects SSTP profiles ("sstp") through the service, all with username "alice". A saved password
 * connects without a prompt, and the test then checks the notification text, the usage order,
 * pause, resume and disconnect. A second test calls the engine wrapper in the "sstpClient" field
 * from another thread and answers the prompt that follows. A profile without a saved password
 * prompts, and a cancel leaves it disconnected.
 */
package it.valrevan.vpnservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

import it.valrevan.sstpvpn.SstpSandBoxService;
import unnamed.CertificateSettings;
import unnamed.ConnectionState.ConnectionStatus;
import unnamed.ProfileManager;

/** SSTP profiles, through SstpSandBoxService. */
public class SstpTest extends VpnTestCase {

    /**
     * Passing null as the password saves the profile without one, so connecting has to prompt.
     */
    private CertificateSettings profile(String name, String password) throws Exception {
        CertificateSettings profile = (CertificateSettings) ProfileManager.ProfileQueries.createProfile("sstp");
        profile.name = name;
        profile.serverHost = SERVER;
        profile.username = "alice";
        profile.password = password;
        profile.save(app);
        return profile;
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first posted notification only, which assumes the service posted exactly the
        // one being checked.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void savedPasswordConnectsThenPausesResumesAndDisconnects() throws Exception {
        profile("home", "secret");
        CertificateSettings office = profile("office", "secret");
        // With sorting by usage, connecting "office" after creating "home" must move office to the
        // top, which the check of usageTimestamp and list position below verifies.
        ProfileManager.ProfileQueries.setSortMode(ProfileManager.SortMode.SORT_BY_USAGE);
        office.connectWithUi(app, "Connecting request by user", false);
        host.runUntil(() -> office.stateListener.isConnected());
        assertTrue(VpnClientService.isSameProfile(office));
        assertEquals("Connected", notificationText());
        // the connection is this profile's latest use
        assertTrue(office.usageTimestamp > 0);
        assertEquals(office, ProfileManager.ProfileQueries.getProfileList().get(0));

        office.pause(app, "Pausing request by user");
        host.runUntil(() -> office.stateListener.isPaused());
        assertTrue(VpnClientService.isTunnelPaused());
        office.resume(app, "Resuming request by user");
        host.runUntil(() -> office.stateListener.isConnected());
        office.disconnect(app, "Disconnecting request by user");
        host.runUntil(() -> !VpnClientService.isServiceRunning());
        assertEquals(ConnectionStatus.DISCONNECTED, office.stateListener.getStatus());
        assertFalse(VpnClientService.isTunnelRunning());
    }

    @Test
    public void aLoginTheServerAsksAgainWhileConnectedEndsConnectedAgain() throws Exception {
        CertificateSettings profile = profile("office", "secret");
        profile.connectWithUi(app, "Connecting request by user", false);
        host.runUntil(() -> profile.stateListener.isConnected());
        // the engine asks for the login again, then is connected again
        Thread engine = engineCalls(SstpSandBoxService.class, "sstpClient",
                new Object[]{"fillCredentials", new byte[256], new byte[256], true}, new Object[]{"setState", 4});
        // A single text goes into the prompt's R.id.input field only, here the password.
        answer(prompt(), OK, "secret");
        host.runUntil(() -> profile.stateListener.isConnected());
        engine.join();

        profile.disconnect(app, "Disconnecting request by user");
        host.runUntil(() -> !VpnClientService.isServiceRunning());
    }

    @Test
    public void withoutSavedPasswordItAsksAndACancelLeavesItDisconnected() throws Exception {
        CertificateSettings profile = profile("office", null);
        profile.connectWithUi(app, "Connecting request by user", false);
        // Cancelling the password prompt must stop the service and leave the status DISCONNECTED.
        answer(prompt(), CANCEL);
        host.runUntil(() -> !VpnClientService.isServiceRunning());
        assertEquals(ConnectionStatus.DISCONNECTED, profile.stateListener.getStatus());
    }
}
