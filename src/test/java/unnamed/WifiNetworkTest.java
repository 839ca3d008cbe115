package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rule auto-connect matches a Wi-Fi network to a profile's networks by. */
public class WifiNetworkTest {
    @Test
    public void quotesAreDroppedAndTheBssidDecidesOnlyWhenBothSidesHaveOne() {
        assertEquals("HomeNet", new WifiNetwork("\"HomeNet\"", "").getSsid());
        assertEquals(new WifiNetwork("HomeNet", ""), new WifiNetwork("\"HomeNet\"", "00:11:22:33:44:55"));
        assertNotEquals(new WifiNetwork("HomeNet", "00:11:22:33:44:55"), new WifiNetwork("HomeNet", "66:77:88:99:aa:bb"));
        assertEquals(new WifiNetwork("Guest", "00:11:22:33:44:55"), new WifiNetwork("HomeNet", "00:11:22:33:44:55"));
    }
}
