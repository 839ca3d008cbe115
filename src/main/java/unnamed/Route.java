/*
 * Models one network route: a destination address with a prefix length, a metric, an optional
 * gateway and an exclusion flag. The XML constructor reads the child tags of a route element into
 * these fields, and writeXml emits the same tags, so a written route reads back the same; the
 * active flag is in neither. compareTo orders routes by prefix length, longest first, then by
 * destination, gateway and metric. maskAddress rewrites the destination as its network address,
 * toString gives a compact text form, and NetmaskUtils converts between prefix lengths and dotted
 * IPv4 masks.
 */
package unnamed;

import java.io.IOException;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Comparable is raw here, so compareTo casts its argument to Route, and comparing against any
 * other type throws ClassCastException.
 */
public final class Route implements Serializable, Comparable {
    public String destination = "";
    public int bits = 0;
    public int metric = 0;
    public String gateway = "";

    /**
     * Stored under the XML tag "exclude" and shown in toString as a leading '!'.
     */
    public boolean excluded = false;

    /**
     * Not read or written by the XML methods and not used by compareTo or toString.
     */
    public boolean active = false;

    public static final NetmaskUtils netmask = new NetmaskUtils((byte)0);

    public final static class NetmaskUtils {
        private NetmaskUtils() {}

        public NetmaskUtils(byte b) {
            this();
        }

        public static String prefixToNetmask(int prefLength) {
            long mask = 0xFFFFFFFFL << (32 - prefLength);
            return String.format(
                    Locale.getDefault(),
                    "%d.%d.%d.%d",
                    (mask >> 24) & 0xff,
                    (mask >> 16) & 0xff,
                    (mask >> 8) & 0xff,
                    mask & 0xff
            );
        }

        public static int countSetBits(String netmask) throws UnknownHostException {
            int count = 0;
            for (byte b : Inet4Address.getByName(netmask).getAddress()) {
                int i = b & 0xff;
                // Parallel bit count: each 2-bit field now holds the count of its two bits, then
                // 4-bit fields, then both nibbles are added. Example: 0xF0 becomes 0xA0, then
                // 0x40, then 0 + 4 = 4.
                i = (i & 0x55) + ((i >>> 1) & 0x55);
                i = (i & 0x33) + ((i >>> 2) & 0x33);
                count += (i & 0x0f) + ((i >>> 4) & 0x0f);
            }
            return count;
        }
    }

    public Route() {
    }

    /**
     * Precondition: the parser sits on a route start tag, or require throws. Missing child tags
     * leave the field defaults. The loop relies on readText and skipSubTree consuming each child
     * through its end tag; otherwise that child's END_TAG would end the loop early.
     */
    public Route(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "route");
        while (parser.next() != XmlPullParser.END_TAG) {
            // Skips text and whitespace between child elements.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name == null) {
                XmlParserUtils.skipSubTree(parser);
                continue;
            }
            switch (name) {
                case "destination":
                    destination = XmlParserUtils.readText(parser);
                    break;
                case "bits":
                    // Non-numeric text throws NumberFormatException out of the constructor.
                    bits = Integer.valueOf(XmlParserUtils.readText(parser));
                    break;
                case "metric":
                    metric = Integer.valueOf(XmlParserUtils.readText(parser));
                    break;
                case "gateway":
                    gateway = XmlParserUtils.readText(parser);
                    break;
                case "exclude":
                    // Any text other than "true" (ignoring case) gives false.
                    excluded = Boolean.parseBoolean(XmlParserUtils.readText(parser));
                    break;
                default:
                    XmlParserUtils.skipSubTree(parser);
                    break;
            }
        }
    }

    public final String getDestination() {
        return destination;
    }

    public final void setDestination(String Destination) {
        this.destination = Destination;
    }

    public final void setBits(int value) {
        bits = value;
    }

    public final void setMetric(int value) {
        metric = value;
    }

    public final String getGateway() {
        return gateway;
    }

    public final void setGateway(String Gateway) {
        this.gateway = Gateway;
    }

    /**
     * One-way: no method here clears the flag again.
     */
    public final void markExcluded() {
        excluded = true;
    }

    public final void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "route");
        serializer.startTag(null, "destination");
        serializer.text(destination);
        serializer.endTag(null, "destination");
        serializer.startTag(null, "bits");
        serializer.text(Integer.toString(bits));
        serializer.endTag(null, "bits");
        serializer.startTag(null, "metric");
        serializer.text(Integer.toString(metric));
        serializer.endTag(null, "metric");
        serializer.startTag(null, "gateway");
        serializer.text(gateway);
        serializer.endTag(null, "gateway");
        serializer.startTag(null, "exclude");
        serializer.text(Boolean.toString(excluded));
        serializer.endTag(null, "exclude");
        serializer.endTag(null, "route");
    }

    @Override
    public final int compareTo(Object rhs) {
        Route other = (Route)rhs;
        // The arguments are swapped, so a larger prefix sorts first: a /32 comes before a /24.
        int result = Intrinsics.compare(other.bits, bits);
        if (result == 0) {
            result = destination.compareTo(other.destination);
            if (result == 0) {
                result = gateway.compareTo(other.gateway);
                if (result == 0)
                    result = Intrinsics.compare(metric, other.metric);
            }
        }
        return result;
    }

    // Zeroes the host part of the destination beyond the prefix length.
    public final void maskAddress() {
        try {
            byte[] addrBytes = InetAddress.getByName(destination).getAddress();
            int start = bits / 8;
            int rem = 8 - bits % 8;
            // With bits a multiple of 8, rem is 8 and the mask byte is 0, so the whole byte is
            // cleared. With bits 32 on IPv4, start is 4 and nothing changes.
            if (start < addrBytes.length)
                addrBytes[start] = (byte)(((byte)(0xff << rem)) & addrBytes[start]);
            for (int i = start + 1, l = addrBytes.length; i < l; ++i) {
                addrBytes[i] = 0;
            }
            // Any failure, such as an unresolvable name, leaves destination unchanged.
            destination = InetAddress.getByAddress(addrBytes).getHostAddress();
        } catch (Exception e) {}
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        if (excluded)
            builder.append('!');
        builder.append(destination).append('/').append(bits);
        if (!gateway.isEmpty())
            builder.append(" via ").append(gateway);
        return builder.toString();
    }
}
