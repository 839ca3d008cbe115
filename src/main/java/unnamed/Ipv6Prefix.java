/*
 * Represents an IPv6 prefix as a 16-byte big-endian address and a length clamped to 0..128, and
 * derives the network and broadcast arrays byte by byte in recompute. applyMask clears the host
 * bits of a byte array and broadcastOf sets them, while mergeWithPrefix splices a new prefix onto
 * an existing address's host bits. Sorting, containment and splitting mirror the IPv4 prefix
 * class, and Ipv6Route builds on split. getAddress and getNetwork hand out the internal arrays, so
 * callers must not modify them.
 */
package unnamed;

import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;

public final class Ipv6Prefix implements Comparable {

    private byte[] address; // address in network byte order (big endian)
    private byte[] network;
    private byte[] broadcast; // broadcast address (last IP address in prefix)
    private int prefixLength;

    public Ipv6Prefix() {
        this.address = new byte[16];
        this.network = new byte[16];
        this.broadcast = new byte[16];
        this.prefixLength = 0;
    }

    public Ipv6Prefix(String _address, int _prefixLength) throws UnknownHostException {
        Inet6Address ia = (Inet6Address)Inet6Address.getByName(_address);
        this.address = ia.getAddress();
        this.prefixLength = _prefixLength;
        recompute();
    }

    public Ipv6Prefix(Inet6Address _address) {
        this.address = _address.getAddress();
        this.prefixLength = 128;
        recompute();
    }

    /**
     * Arrays.copyOf pads a shorter input with zero bytes and truncates a longer one, so the stored
     * address is always 16 bytes.
     */
    public Ipv6Prefix(byte[] _address, int _prefixLength) {
        this.address = _address != null? Arrays.copyOf(_address, 16) : new byte[16];
        this.prefixLength = _prefixLength;
        recompute();
    }

    public static Inet6Address toInet6Address(byte[] address) {
        Inet6Address ia = null;
        try {
            if (address == null) {
                address = new byte[16];
            } else if (address.length != 16) {
                address = Arrays.copyOf(address, 16);
            }
            ia = (Inet6Address) Inet6Address.getByAddress(address);
        } catch (UnknownHostException ignored) {
        }
        return ia;
    }

    /**
     * Byte pos is partly masked and every later byte is zeroed. For /20, pos is 2 and bits is 4,
     * which keeps the high nibble of byte 2 and clears bytes 3 to 15. At /16, bits is 8 and
     * 0xFF<<8 clears byte 2 entirely; at /128, pos is 16 and nothing changes.
     */
    private static byte[] applyMask(byte[] in, int prefixLength) {
        byte[] out = in.clone();
        int pos = prefixLength / 8;
        int bits = 8 - (prefixLength % 8);
        if (pos < out.length)
            out[pos] = (byte)((in[pos] & 0xFF) & ((0xFF) << bits));
        for (int i = pos + 1; i < out.length; i++) {
            out[i] = 0;
        }
        return out;
    }

    /**
     * The first prefixLength bits come from newPrefix and the rest from addr; addr must be at
     * least as long as newPrefix, because each later byte is read from it by index.
     */
    public static byte[] mergeWithPrefix(byte[] addr, byte[] newPrefix, int prefixLength) {
        byte[] out = applyMask(newPrefix, prefixLength);
        int pos = prefixLength / 8;
        int bits = 8 - (prefixLength % 8);
        if (pos < out.length) {
            int keep = ((0xFF) << bits);
            out[pos] = (byte) ((out[pos] & 0xFF & (keep)) | ((addr[pos] & 0xFF) & ~(keep)));
        }
        for (int i = pos + 1; i < out.length; i++) {
            out[i] = addr[i];
        }
        return out;
    }

    /**
     * Mirrors applyMask but sets the host bits to one: for /20, byte 2 keeps its high nibble and
     * gets a low nibble of 0xF, and bytes 3 to 15 become 0xFF.
     */
    private static byte[] broadcastOf(byte[] in, int prefixLength) {
        byte[] out = in.clone();
        int pos = prefixLength / 8;
        int bits = 8 - (prefixLength % 8);
        if (pos < out.length)
            out[pos] = (byte)((in[pos] & 0xFF) | ~(0xFF << bits));
        for (int i = pos + 1; i < out.length; i++) {
            out[i] = (byte)0xFF;
        }
        return out;
    }

    private void recompute() {
        if (this.prefixLength < 0) this.prefixLength = 0;
        else if (this.prefixLength > 128) this.prefixLength = 128;

        this.network = applyMask(this.address, this.prefixLength);
        this.broadcast = broadcastOf(this.network, this.prefixLength);
    }

    /**
     * Longer prefixes sort first, then bytes are compared as unsigned values; both addresses must
     * be 16 bytes long.
     */
    public final int compareRange(Ipv6Prefix obj) {
        if (this.prefixLength > obj.prefixLength) return -1;
        if (this.prefixLength < obj.prefixLength) return 1;

        for (int i = 0; i < this.address.length; i++) {
            if ((this.address[i] & 0xFF) > (obj.address[i] & 0xFF)) {
                return 1;
            }
            if ((this.address[i] & 0xFF) < (obj.address[i] & 0xFF)) {
                return -1;
            }
        }

        return 0;
    }

    public final byte[] getAddress() {
        return this.address;
    }

    public final int getPrefixLength() {
        return this.prefixLength;
    }

    public final boolean contains(Ipv6Prefix obj) {
        if (obj == null) return false;
        // Masking the other network to this prefix length and comparing the result with this
        // network checks that their first prefixLength bits agree.
        return (this.prefixLength <= obj.prefixLength) &&
                Arrays.equals(applyMask(obj.network, this.prefixLength), this.network);
    }

    public final byte[] getNetwork() {
        return this.network;
    }

    @Override
    public final int compareTo(Object obj) {
        return compareRange((Ipv6Prefix)obj);
    }



    /**
     * For 2001:db8::/32 the halves are 2001:db8::/33 and 2001:db8:8000::/33. The loop adds one to
     * the first half's broadcast, starting at the last byte and carrying leftward over 0xFF bytes.
     */
    public final Ipv6Prefix[] split() {
        if (this.prefixLength >= 128) return null;

        Ipv6Prefix[] psplit = new Ipv6Prefix[2];
        psplit[0] = new Ipv6Prefix(this.network, this.prefixLength + 1);

        byte[] naddress = psplit[0].broadcast.clone();
        for (int i = naddress.length - 1; i >= 0; i--) {
            if ((naddress[i] & 0xFF) == 0xFF) {
                naddress[i] = 0;
            } else {
                naddress[i] = (byte)((naddress[i] & 0xFF) + 1);
                break;
            }
        }

        psplit[1] = new Ipv6Prefix(naddress, this.prefixLength + 1);
        return psplit;
    }

    /**
     * True only when the first two bytes are exactly 0xFE and 0x80.
     */
    public final boolean isLinkLocal() {
        return ((this.address[0] & 0xFF) == 0xFE) && ((this.address[1] & 0xFF) == 0x80);
    }

    @Override
    public final String toString() {
        return String.format(
                Locale.getDefault(),
                "%s/%d",
                toInet6Address(this.address).getHostAddress(),
                this.prefixLength);
    }
}
