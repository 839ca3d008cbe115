/*
 * Pairs an IPv6 destination prefix with an optional gateway and a non-negative metric. A null
 * gateway means there is none; an empty string, null or the unspecified address :: all become null
 * in both constructors and in setGateway, so toString leaves out "via". Ordering and splitting
 * match the IPv4 route class, and the halves come from Ipv6Prefix.split.
 */
package unnamed;

import java.net.Inet6Address;
import java.net.UnknownHostException;

public final class Ipv6Route implements Comparable {

    private Ipv6Prefix prefix; // destination prefix
    private byte[] gateway; // gateway address in network byte order (big endian)
    private int metric; // metric is used to prefer a given route over another

    /**
     * getByName may resolve a host name, and an IPv4 result would fail the cast to Inet6Address.
     */
    public Ipv6Route(Ipv6Prefix _prefix, String _gateway, int _metric) throws UnknownHostException {
        this.prefix = _prefix;
        this.gateway = null;
        if (_gateway != null && !_gateway.isEmpty()) {
            Inet6Address ia = (Inet6Address) Inet6Address.getByName(_gateway);
            if (!ia.isAnyLocalAddress())
                this.gateway = ia.getAddress();
        }
        this.metric = _metric >= 0? _metric : 0;
    }

    /**
     * The :: test runs on a copy padded to 16 bytes, but the stored clone keeps the caller's
     * original length.
     */
    public Ipv6Route(Ipv6Prefix _prefix, byte[] _gateway, int _metric) {
        this.prefix = _prefix != null? _prefix : new Ipv6Prefix();
        this.gateway = null;
        if (_gateway != null) {
            Inet6Address ia = Ipv6Prefix.toInet6Address(_gateway);
            if (!ia.isAnyLocalAddress())
                this.gateway = _gateway.clone();
        }
        this.metric = _metric >= 0? _metric : 0;
    }

    public final Ipv6Prefix getPrefix() {
        return this.prefix;
    }

    /**
     * Follows the same rules as the byte constructor: null or :: clears the gateway.
     */
    public final void setGateway(byte[] _gateway) {
        this.gateway = null;
        if (_gateway != null) {
            Inet6Address ia = Ipv6Prefix.toInet6Address(_gateway);
            if (!ia.isAnyLocalAddress())
                this.gateway = _gateway.clone();
        }
    }

    public final byte[] getGateway() {
        return this.gateway;
    }

    public final int getMetric() {
        return metric;
    }

    @Override
    public final int compareTo(Object obj) {
        Ipv6Route r2 = (Ipv6Route)obj;
        int r = prefix.compareRange(r2.prefix);
        if (r != 0) return r;

        if (metric > r2.metric) return 1;
        if (metric < r2.metric) return -1;
        return 0;
    }

    /**
     * Returns null when the prefix is already /128; otherwise both halves keep this gateway and
     * metric, and the constructor clones the gateway separately for each half.
     */
    public final Ipv6Route[] split() {
        Ipv6Route[] rsplit = null;
        Ipv6Prefix[] psplit = prefix.split();
        if (psplit != null) {
            rsplit = new Ipv6Route[2];
            rsplit[0] = new Ipv6Route(psplit[0], gateway, metric);
            rsplit[1] = new Ipv6Route(psplit[1], gateway, metric);
        }
        return rsplit;
    }

    @Override
    public final String toString() {
        String str = this.prefix.toString();
        if (this.gateway != null) {
            Inet6Address ia = Ipv6Prefix.toInet6Address(this.gateway);
            str += " via " + ia.getHostAddress();
        }
        if (this.metric > 0) {
            str += " metric " + this.metric;
        }
        return str;
    }
}
