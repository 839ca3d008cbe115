/*
 * Represents an IPv4 prefix as an address plus a prefix length, and derives the netmask, network
 * and broadcast in recompute, which every non-default constructor calls after setting those two
 * fields. Values sit in longs masked to 32 unsigned bits so that masks and comparisons avoid sign
 * problems, and the getters cast them back to int. Ipv4Route sorts these prefixes, tests
 * containment on them and splits them, reading network, broadcast and prefixLength directly.
 */
package unnamed;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class Ipv4Prefix implements Comparable {

    private long address; // address in network byte order (big endian)
    private long netmask;
    long network;
    long broadcast; // broadcast address (= network | ~netmask)
    int prefixLength;

    public Ipv4Prefix() {
        this.address = 0;
        this.netmask = 0;
        this.prefixLength = 0;
    }

    /**
     * The int is sign-extended into the long here, and recompute masks it back to its 32 unsigned
     * bits.
     */
    public Ipv4Prefix(int _address, int _prefixLength) {
        this.address = _address;
        this.prefixLength = _prefixLength;
        recompute();
    }

    public Ipv4Prefix(String _address, int _prefixLength) throws UnknownHostException {
        Inet4Address ia = (Inet4Address)Inet4Address.getByName(_address);
        this.address = ByteBuffer.wrap(ia.getAddress()).getInt();
        this.prefixLength = _prefixLength;
        recompute();
    }

    public Ipv4Prefix(Inet4Address _address) {
        this.address = ByteBuffer.wrap(_address.getAddress()).getInt();
        this.prefixLength = 32;
        recompute();
    }

    public static Inet4Address toInet4Address(int address) {
        Inet4Address ia = null;
        try {
            ia = (Inet4Address) Inet4Address.getByAddress(
                    ByteBuffer.allocate(4).putInt(address).array()
            );
        }
        catch (UnknownHostException ignored) {
        }
        return ia;
    }


    private void recompute() {
        if (this.prefixLength < 0) this.prefixLength = 0;
        else if (this.prefixLength > 32) this.prefixLength = 32;

        this.address = this.address & 0x00000000FFFFFFFFL;
        this.netmask = (0x00000000FFFFFFFFL << (32 - this.prefixLength)) & 0x00000000FFFFFFFFL;
        this.network = this.address & this.netmask & 0x00000000FFFFFFFFL;
        this.broadcast = (this.network | (this.netmask ^ 0x00000000FFFFFFFFL)) & 0x00000000FFFFFFFFL;
    }

    public final int compareRange(Ipv4Prefix obj) {
        if (this.prefixLength > obj.prefixLength) return -1;
        if (this.prefixLength < obj.prefixLength) return 1;

        if ((this.address & 0xFFFFFFFFL) > (obj.address & 0xFFFFFFFFL)) return 1;
        if ((this.address & 0xFFFFFFFFL) < (obj.address & 0xFFFFFFFFL)) return -1;

        return 0;
    }

    public final boolean isMulticast() {
        return (((int)address & 0xF0000000) == 0xE0000000);
    }

    public final int getAddress() {
        return (int)address;
    }

    public final boolean contains(Ipv4Prefix obj) {
        if (obj == null) return false;
        return (this.prefixLength <= obj.prefixLength) && ((obj.network & this.netmask) == this.network);
    }

    public final int getPrefixLength() {
        return this.prefixLength;
    }

    @Override
    public final int compareTo(Object obj) {
        return compareRange((Ipv4Prefix)obj);
    }

    public final int getNetwork() {
        return (int)this.network;
    }

    @Override
    public final String toString() {
        return String.format(Locale.getDefault(), "%s/%d", toInet4Address((int)this.address).getHostAddress(), this.prefixLength);
    }
}
