/*
 * Plain JUnit checks, without Robolectric, of Ipv4Prefix and Ipv6Prefix: network masking,
 * containment, ordering, splitting and address classes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import org.junit.Test;

/** The route matching that OnDemandService rests on: which destination falls in which prefix. */
public class PrefixTest {

    @Test
    public void ipv4PrefixMatchesAddressesInsideItsNetworkOnly() throws Exception {
        Ipv4Prefix lan = new Ipv4Prefix("10.1.2.77", 24);
        assertEquals("10.1.2.0", Ipv4Prefix.toInet4Address(lan.getNetwork()).getHostAddress());
        assertTrue(lan.contains(new Ipv4Prefix((Inet4Address) InetAddress.getByName("10.1.2.200"))));
        assertFalse(lan.contains(new Ipv4Prefix((Inet4Address) InetAddress.getByName("10.1.3.1"))));
        assertFalse(lan.contains(new Ipv4Prefix("10.0.0.0", 8)));
        assertTrue(new Ipv4Prefix("0.0.0.0", 0).contains(lan));
        assertTrue(new Ipv4Prefix("224.0.0.5", 32).isMulticast());
        // a longer prefix sorts first, so the most specific route is tried first
        assertTrue(lan.compareTo(new Ipv4Prefix("10.0.0.0", 8)) < 0);
    }

    @Test
    public void ipv6PrefixMatchesAndSplitsInTwoHalves() throws Exception {
        Ipv6Prefix doc = new Ipv6Prefix("2001:db8::", 32);
        assertTrue(doc.contains(new Ipv6Prefix((Inet6Address) InetAddress.getByName("2001:db8:1::9"))));
        assertFalse(doc.contains(new Ipv6Prefix((Inet6Address) InetAddress.getByName("2001:db9::1"))));
        Ipv6Prefix[] halves = doc.split();
        // Splitting a /32 gives two /33s. The second half sets bit 33, which appears as 8000 in
        // the third group.
        assertEquals("2001:db8:0:0:0:0:0:0/33", halves[0].toString());
        assertEquals("2001:db8:8000:0:0:0:0:0/33", halves[1].toString());
        // A /128 has no bit left to split, so split() returns null.
        assertNull(new Ipv6Prefix("::1", 128).split());
        // fe80::/10 is the IPv6 link-local range.
        assertTrue(new Ipv6Prefix("fe80::1", 64).isLinkLocal());
    }
}
