package it.valrevan.certutils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * OnDemandService's wait on its tun: the C stand-in of "certutils" on real descriptors. A socket
 * pair stands in for the tun that VpnService.Builder.establish() gives on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DescriptorHelpersTest {

    @Test
    public void packetOnTheTunYieldsItsDestinationAndTheControlPairWakesTheWait() {
        int[] control = new int[2];
        int[] tun = new int[2];
        assertTrue(CertUtils.a(control));
        assertTrue(CertUtils.a(tun));

        byte[] packet = new byte[40];
        packet[0] = 0x45; // IPv4, destination 192.0.2.7 at bytes 16-19
        packet[16] = (byte) 192; packet[18] = 2; packet[19] = 7;
        assertTrue(CertUtils.a(tun[1], packet));
        assertEquals("192.0.2.7", CertUtils.a(control[0], tun[0]));

        // requestStop/requestReconnect write one byte to the pair: the wait ends with ""
        assertTrue(CertUtils.a(control[1], new byte[1]));
        assertEquals("", CertUtils.a(control[0], tun[0]));

        // the tun closed: null stops the loop
        CertUtils.a(tun[1]);
        assertNull(CertUtils.a(control[0], tun[0]));
        CertUtils.a(tun[0]);
        CertUtils.a(control[0]);
        CertUtils.a(control[1]);
    }
}
