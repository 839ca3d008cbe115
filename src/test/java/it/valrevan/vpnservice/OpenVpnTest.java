/*
 * Imports .ovpn texts as OpenVPN profiles and connects them through the service. The tun
 * configuration has auth-user-pass, so a login prompt comes first, then the pushed address, route
 * and DNS are checked before pausing, resuming and disconnecting. The tap configuration is checked
 * for the route its emulator adds.
 */
package it.valrevan.vpnservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.ChoiceResources;
import unnamed.ConnectionState.ConnectionStatus;

/** OpenVPN profiles imported from an .ovpn file, through OpenVpnSandBoxService. */
public class OpenVpnTest extends VpnTestCase {

    @Test
    public void asksForTheLoginThenConnectsWithThePushedRoutes() throws Exception {
        ChoiceResources profile = imported("client\ndev tun\nremote " + SERVER + " 1194 udp\nauth-user-pass\n"
                + "ifconfig 10.8.0.2 255.255.255.0\nroute 10.20.0.0 255.255.0.0\ndhcp-option DNS 10.20.0.53\n");
        profile.connectWithUi(app, "Connecting request by user", false);
        answer(prompt(), OK, "alice", "secret");
        host.runUntil(() -> profile.stateListener.isConnected());
        assertEquals("10.8.0.2/24", VpnClientService.getAddressesSummary());
        assertEquals("10.20.0.0/16", VpnClientService.getRoutesSummary());
        assertEquals("10.20.0.53", VpnClientService.getDnsServers());

        // Pause and resume each wait for the matching state before the next request is sent.
        profile.pause(app, "Pausing request by user");
        host.runUntil(() -> profile.stateListener.isPaused());
        profile.resume(app, "Resuming request by user");
        host.runUntil(() -> profile.stateListener.isConnected());
        profile.disconnect(app, "Disconnecting request by user");
        host.runUntil(() -> !VpnClientService.isServiceRunning());
        assertEquals(ConnectionStatus.DISCONNECTED, profile.stateListener.getStatus());
    }

    @Test
    public void tapConfigurationGoesThroughTheTapEmulator() throws Exception {
        ChoiceResources profile = imported("client\ndev tap\nremote " + SERVER + " 1194 udp\n"
                + "ifconfig 10.9.0.2 255.255.255.0\n");
        profile.connectWithUi(app, "Connecting request by user", false);
        // the emulator adds the route of its link's network
        host.runUntil(() -> VpnClientService.getRoutesSummary().contains("10.9.0.0/24"));
        host.runUntil(() -> profile.stateListener.isConnected());
        profile.disconnect(app, "Disconnecting request by user");
        host.runUntil(() -> !VpnClientService.isServiceRunning());
    }
}
