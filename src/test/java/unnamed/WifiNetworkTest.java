/*
 * Tests the rule auto-connect uses to match Wi-Fi networks: surrounding SSID quotes are dropped,
 * and a BSSID decides the match only when both sides carry one.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** The rule auto-connect matches a Wi-Fi network to a profile's networks by. */
public class WifiNetworkTest {
    @Test
    public void quotesAreDroppedAndTheBssidDecidesOnlyWhenBothSidesHaveOne() {
        assertEquals("HomeNet", new WifiNetwork("\"HomeNet\"", "").getSsid());
        assertEquals(new WifiNetwork("HomeNet", ""), new WifiNetwork("\"HomeNet\"", "00:11:22:33:44:55"));
        assertNotEquals(new WifiNetwork("HomeNet", "00:11:22:33:44:55"), new WifiNetwork("HomeNet", "66:77:88:99:aa:bb"));
        // Equal BSSIDs make the networks equal even though their SSIDs differ.
        assertEquals(new WifiNetwork("Guest", "00:11:22:33:44:55"), new WifiNetwork("HomeNet", "00:11:22:33:44:55"));
    }

    @Test
    public void equalNetworksAreFoundInAHashSetAndUnequalOnesSortOneWay() {
        WifiNetwork home = new WifiNetwork("HomeNet", "00:11:22:33:44:55");
        // Both lookups need home's hash to agree with networks equal to it by SSID alone or by
        // BSSID alone.
        assertTrue(new HashSet<>(List.of(home)).contains(new WifiNetwork("HomeNet", "")));
        assertTrue(new HashSet<>(List.of(home)).contains(new WifiNetwork("Guest", "00:11:22:33:44:55")));

        WifiNetwork lower = new WifiNetwork("homenet", "");
        // Had the two compared equal, each TreeSet would keep whichever was added first, so the
        // same first() in both orders shows SSIDs differing only in case are unequal and ordered
        // one way.
        assertSame(new TreeSet<>(List.of(home, lower)).first(), new TreeSet<>(List.of(lower, home)).first());
    }
}
