/*
 * Pairs an IPv4 destination prefix with a gateway int and a non-negative metric; toString treats a
 * gateway of 0 as none. Routes sort most-specific first and then by lower metric, and split
 * replaces one route with two routes that cover its halves and keep the same gateway and metric.
 */
package unnamed;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public final class Ipv4Route implements Comparable {

    private Ipv4Prefix prefix; // destination prefix
    private int gateway; // gateway address in network byte order (big endian)
    private int metric; // metric is used to prefer a given route over another

    public Ipv4Route(Ipv4Prefix _prefix, int _gateway, int _metric) {
        this.prefix = _prefix != null? _prefix : new Ipv4Prefix();
        this.gateway = _gateway;
        this.metric = _metric >= 0? _metric : 0;
    }

    /**
     * Unlike the int constructor, this one stores a null prefix as is; a null gateway becomes 0.
     */
    public Ipv4Route(Ipv4Prefix _prefix, String _gateway, int _metric) throws UnknownHostException {
        this.prefix = _prefix;
        if (_gateway != null) {
            gateway = ByteBuffer.wrap(Inet4Address.getByName(_gateway).getAddress()).getInt();
        } else {
            gateway = 0;
        }
        this.metric = _metric >= 0? _metric : 0;
    }

    public final Ipv4Prefix getPrefix() {
        return this.prefix;
    }

    public final void setGateway(int _gateway) {
        this.gateway = _gateway;
    }

    public final int getGateway() {
        return this.gateway;
    }

    public final int getMetric() {
        return metric;
    }

    @Override
    public final int compareTo(Object obj) {
        Ipv4Route r2 = (Ipv4Route)obj;
        int r = prefix.compareRange(r2.prefix);
        if (r != 0) return r;

        if (metric > r2.metric) return 1;
        if (metric < r2.metric) return -1;
        return 0;
    }

    public final Ipv4Route[] split() {
        Ipv4Route[] rsplit = null;
        // split the prefix into its two halves, one bit longer each
        Ipv4Prefix[] psplit = null;
        if (prefix.prefixLength < 32) {
            psplit = new Ipv4Prefix[2];
            psplit[0] = new Ipv4Prefix((int) prefix.network, prefix.prefixLength + 1);
            psplit[1] = new Ipv4Prefix((int) psplit[0].broadcast + 1, prefix.prefixLength + 1);
        }
        if (psplit != null) {
            rsplit = new Ipv4Route[2];
            rsplit[0] = new Ipv4Route(psplit[0], gateway, metric);
            rsplit[1] = new Ipv4Route(psplit[1], gateway, metric);
        }
        return rsplit;
    }

    @Override
    public final String toString() {
        String str = this.prefix.toString();
        if (this.gateway != 0) {
            Inet4Address ia = Ipv4Prefix.toInet4Address(this.gateway);
            str += " via " + ia.getHostAddress();
        }
        if (this.metric > 0) {
            str += " metric " + this.metric;
        }
        return str;
    }
}
