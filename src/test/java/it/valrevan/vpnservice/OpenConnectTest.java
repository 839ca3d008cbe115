/*
 * Connects an OpenConnect profile ("opnc") through the service's prompts: the first prompt,
 * answered with OK and no text, trusts the server, and a second prompt, shown once the status is
 * PWD_REQUEST, takes the username and password. connected() runs these steps for the tests that
 * start from a connected profile. One test calls the engine wrapper in its "client" field from
 * another thread, as the native session would, and another checks that an empty password ends the
 * attempt.
 */
package it.valrevan.vpnservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import it.valrevan.openconnect.OpenConnectSandBoxService;
import unnamed.CertSettings;
import unnamed.ConnectionState.ConnectionStatus;
import unnamed.ProfileManager;

/** OpenConnect profiles, through OpenConnectSandBoxService. */
public class OpenConnectTest extends VpnTestCase {

    /**
     * Saves a profile with only a name and the test server, so no login is stored and the service
     * must prompt for it.
     */
    private CertSettings profile() throws Exception {
        CertSettings profile = (CertSettings) ProfileManager.ProfileQueries.createProfile("opnc");
        profile.name = "office";
        profile.serverHost = SERVER;
        profile.save(app);
        return profile;
    }

    /** The profile, connected after the user trusts the server and logs in. */
    private CertSettings connected() throws Exception {
        CertSettings profile = profile();
        profile.connectWithUi(app, "Connecting request by user", false);
        answer(prompt(), OK);
        // The login prompt is awaited only after the status reaches PWD_REQUEST, so the trust
        // prompt's answer is handled first.
        host.runUntil(() -> profile.stateListener.getStatus() == ConnectionStatus.PWD_REQUEST);
        answer(prompt(), OK, "alice", "secret");
        host.runUntil(() -> profile.stateListener.isConnected());
        return profile;
    }

    @Test
    public void asksToTrustTheServerAndForTheLoginThenConnects() throws Exception {
        CertSettings profile = connected();
        // the trusted certificate is kept with the profile
        assertFalse(profile.getString(VpnClientService.SERVER_CERTIFICATE).isEmpty());

        profile.disconnect(app, "Disconnecting request by user");
        host.runUntil(() -> !VpnClientService.isServiceRunning());
    }

    @Test
    public void aLoginTheServerForcesWhileConnectedEndsConnectedAgain() throws Exception {
        CertSettings profile = connected();
        // the server forces a revalidation: the engine asks for the login, then is connected again
        Thread engine = engineCalls(OpenConnectSandBoxService.class, "client",
                new Object[]{"a", new byte[256], new byte[256], true}, new Object[]{"d", 4});
        answer(prompt(), OK, "alice", "secret");
        host.runUntil(() -> profile.stateListener.isConnected());
        engine.join();

        profile.disconnect(app, "Disconnecting request by user");
        host.runUntil(() -> !VpnClientService.isServiceRunning());
    }

    @Test
    public void aRefusedLoginLeavesItDisconnectedWithTheMessage() throws Exception {
        CertSettings profile = profile();
        profile.connectWithUi(app, "Connecting request by user", false);
        answer(prompt(), OK);
        host.runUntil(() -> profile.stateListener.getStatus() == ConnectionStatus.PWD_REQUEST);
        // An empty password must end with the service stopped, the status DISCONNECTED and a toast
        // beginning "Login failed".
        answer(prompt(), OK, "alice", "");
        host.runUntil(() -> !VpnClientService.isServiceRunning());
        assertEquals(ConnectionStatus.DISCONNECTED, profile.stateListener.getStatus());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login failed"));
    }
}
