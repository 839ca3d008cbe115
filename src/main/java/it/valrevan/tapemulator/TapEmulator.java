/*
 * Drives a native tap-style link on its own thread. The constructor asks the native library for
 * two descriptor pairs. When the listener has no IPv4 addresses, run() first gets IPv4 settings
 * through a native DHCP exchange, then hands the collected routes, addresses, DNS servers and
 * search domains to the Listener. An optional DHCPv6 round follows, after which the native d call
 * gets the tun descriptor from the listener. The private add and set methods fill the per-run
 * lists and fields that run() reads, and the volatile cancelled flag is checked between steps.
 */
package it.valrevan.tapemulator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import unnamed.Ipv4Prefix;
import unnamed.Ipv4Route;
import unnamed.Ipv6Prefix;
import unnamed.Ipv6Route;

public final class TapEmulator implements Runnable {
    @NonNull
    private final Listener listener;
    private final short vlanId;
    @NonNull
    private final String interfaceName;

    /**
     * Each pair stays -1 when its native b call returns false, and run() still passes such values
     * to c and the native calls.
     */
    private int tapFd;
    public int tapFdAlt;
    private int pipeFd;
    public int pipeFdAlt;

    private int ttl, mtu;

    /**
     * Shared across threads: run() reads cancelled between steps, and volatile makes a write from
     * another thread visible here.
     */
    public volatile boolean running, cancelled;

    public TapEmulator(short vlanId, @NonNull byte[] macAddress,
                       @NonNull String interfaceName,
                       @NonNull Listener listener) throws CloneNotSupportedException {
        this.vlanId = vlanId;
        this.listener = listener;
        this.interfaceName = interfaceName;
        running = cancelled = false;
        tapFd = -1;
        tapFdAlt = -1;
        final int[] result = new int[2];
        // b(5, ...) fills the tap pair and b(2, ...) the pipe pair; result is reused, so each pair
        // is copied out before the next call overwrites it.
        if (b(5, result)) {
            tapFd = result[0];
            tapFdAlt = result[1];
        }
        pipeFd = pipeFdAlt = -1;
        if (b(2, result)) {
            pipeFd = result[0];
            pipeFdAlt = result[1];
        }
        // Cloned, so later changes to the caller's array do not reach the native calls.
        this.macAddress = macAddress.clone();
        leaseTime = 0;
        ipv4Addresses = new ArrayList<>();
        ipv4Routes = new TreeSet<>();
        dnsServers = new ArrayList<>();
        searchDomains = new ArrayList<>();
        rawOption = null;
        ipv6Addresses = new ArrayList<>();
        ipv6Routes = new TreeSet<>();
        dnsServers6 = new ArrayList<>();
        searchDomains6 = new ArrayList<>();
    }

    public static final Companion defaults = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {}

        public Companion(byte marker) {
            this();
        }
    }

    private native boolean b(int type, @NonNull int[] result);
    private native void c(int fd);
    private native void a();

    private native void d(int pipeFd, int tapFd, int tun, int flags, @NonNull byte[] macAddress,
                          int ttl, int mtu, @NonNull String interfaceName, short vlanId);
    private native boolean e(int pipeFd, int tapFd, @NonNull byte[] macAddress,
                             @NonNull String interfaceName, int timeout, short vlanId);

    public native void h(int command);
    private native boolean f(int tapFd, @NonNull byte[] macAddress,
                             @Nullable byte[] linkLocalAddress, short vlanId);
    private native int g(int pipeFd, int tapFd, @NonNull byte[] macAddress,
                         @Nullable byte[] linkLocalAddress, int timeout, short vlanId);

    private final void logMessage(@Nullable String message) {
        if (message == null)
            return;

        listener.logMessage(message);
    }

    @NonNull
    private final byte[] macAddress;

    /**
     * Zero means no lease time was set, and run() then asks the listener for its requested value.
     */
    private int leaseTime;

    @NonNull
    private final List<Ipv4Prefix> ipv4Addresses;

    private void addIpv4Address(int address, int prefix) {
        ipv4Addresses.add(new Ipv4Prefix(address, prefix));
    }

    @NonNull
    private final Set<Ipv4Route> ipv4Routes;

    private void addIpv4Route(int network, int prefix, int gateway) {
        ipv4Routes.add(new Ipv4Route(new Ipv4Prefix(network, prefix), gateway, 0));
    }

    @NonNull
    private final List<Inet4Address> dnsServers;

    @NonNull
    private final List<String> searchDomains;

    @Nullable
    private byte[] rawOption;

    /**
     * The first non-null value wins: once rawOption holds an array, later calls leave it alone.
     * Because run() assigns rawOption from listener.getRawOption() before DHCPv6, a non-null
     * listener value blocks any value passed here afterwards.
     */
    private void setRawOption(@Nullable byte[] option) {
        if (rawOption == null)
            rawOption = option;
    }

    @NonNull
    private final List<Ipv6Prefix> ipv6Addresses;

    private void addIpv6Address(@Nullable byte[] network, int prefix) {
        if (network == null)
            return;

        ipv6Addresses.add(new Ipv6Prefix(network, prefix));
    }

    @NonNull
    private final Set<Ipv6Route> ipv6Routes;

    private void addIpv6Route(@NonNull byte[] network, int prefix, @NonNull byte[] gateway) {
        ipv6Routes.add(new Ipv6Route(new Ipv6Prefix(network, prefix), gateway, 0));
    }

    @NonNull
    private final List<Inet6Address> dnsServers6;

    @NonNull
    private final List<String> searchDomains6;

    private boolean isDhcpEnabled() {
        return listener.isDhcpEnabled();
    }

    private void setLeaseTime(int seconds) {
        leaseTime = seconds;
    }

    private void setMtu(int value) {
        mtu = value;
    }

    private void setTtl(int value) {
        ttl = value;
    }

    /**
     * A conversion failure is swallowed, so a bad address is simply not added.
     */
    private void addDnsServer(int address) {
        try {
            dnsServers.add(Ipv4Prefix.toInet4Address(address));
        } catch (final Exception ignored) {}
    }

    private void addDnsServer6(@Nullable byte[] address) {
        if (address == null)
            return;

        try {
            dnsServers6.add(Ipv6Prefix.toInet6Address(address));
        } catch (final Exception ignored) {}
    }

    private void addSearchDomain(@Nullable String domain) {
        if (domain == null)
            return;

        searchDomains.add(domain);
    }

    private void addSearchDomain6(@Nullable String domain) {
        if (domain == null)
            return;

        searchDomains6.add(domain);
    }

    /**
     * Flattens the listener's IPv4 addresses into pairs: two prefixes give an array of length 4,
     * laid out as address0, length0, address1, length1.
     */
    @NonNull
    private final int[] packIpv4Addresses() {
        final List<Ipv4Prefix> input = listener.getIpv4Addresses();
        final int[] output = new int[input.size() * 2];
        int position = 0;
        for (final Ipv4Prefix addr : input) {
            output[position++] = addr.getAddress();
            output[position++] = addr.getPrefixLength();
        }
        return output;
    }

    @NonNull
    private final int[] packIpv4Routes() {
        final Set<Ipv4Route> input = listener.getIpv4Routes();
        final int[] output = new int[input.size() * 3];
        int position = 0;
        for (final Ipv4Route route : input) {
            output[position++] = route.getPrefix().getAddress();
            output[position++] = route.getPrefix().getPrefixLength();
            output[position++] = route.getGateway();
        }
        return output;
    }

    @NonNull
    private final int[] packIpv6Addresses() {
        final List<Ipv6Prefix> input = listener.getIpv6Addresses();
        final int[] output = new int[input.size() * 5];
        int position = 0;
        for (final Ipv6Prefix addr : input) {
            final ByteBuffer network = ByteBuffer.wrap(addr.getAddress());
            output[position++] = network.getInt();
            output[position++] = network.getInt();
            output[position++] = network.getInt();
            output[position++] = network.getInt();
            output[position++] = addr.getPrefixLength();
        }
        return output;
    }

    @NonNull
    private final int[] packIpv6Routes() {
        final Set<Ipv6Route> input = listener.getIpv6Routes();
        // Nine ints per route: four for the network, one for the prefix length and four for the
        // gateway, with zeros when the gateway is null. Two routes give length 18.
        final int[] output = new int[input.size() * 9];
        int position = 0;
        for (final Ipv6Route route : input) {
            final ByteBuffer network = ByteBuffer.wrap(route.getPrefix().getAddress());
            output[position++] = network.getInt();
            output[position++] = network.getInt();
            output[position++] = network.getInt();
            output[position++] = network.getInt();
            output[position++] = route.getPrefix().getPrefixLength();
            if (route.getGateway() != null) {
                final ByteBuffer gateway = ByteBuffer.wrap(route.getGateway());
                output[position++] = gateway.getInt();
                output[position++] = gateway.getInt();
                output[position++] = gateway.getInt();
                output[position++] = gateway.getInt();
            } else {
                output[position++] = 0;
                output[position++] = 0;
                output[position++] = 0;
                output[position++] = 0;
            }
        }
        return output;
    }

    @Override
    public void run() {
        // a() runs once, before any DHCP or listener work.
        a();

        // DHCP runs only when the listener has no IPv4 addresses of its own.
        if (listener.getIpv4Addresses().isEmpty()) {
            int retries = 5;
            while (true) {
                if (vlanId > 0)
                    logMessage("DHCP client started on VLAN " + vlanId);
                else
                    logMessage("DHCP client started");

                // The retries value is passed as e's timeout argument. On failure without
                // cancellation the loop starts over, so it repeats until e succeeds or cancelled
                // is set.
                if (!e(pipeFd, tapFd, macAddress, interfaceName, retries, vlanId)) {
                    if (!cancelled) {
                        logMessage("DHCP client timeout");
                        // Wait longer after each timeout, up to 32
                        switch (retries) {
                            // Trace: 5, 7, 15, 32; once at 32 no case matches, so every later
                            // attempt uses 32.
                            case 5:
                                retries = 7;
                                break;
                            case 7:
                                retries = 15;
                                break;
                            case 15:
                                retries = 32;
                                break;
                        }
                        continue;
                    }
                }
                else
                    logMessage("DHCP client completed");

                // Reached after success, or after a failed attempt with cancelled set, in which
                // case this check is skipped and the loop just breaks. This exit closes all four
                // descriptors and calls onError but not onStopped.
                if (!cancelled && ipv4Addresses.isEmpty()) {
                    logMessage("Please assign at least one IPv4 address. Disconnect");
                    listener.onError();
                    c(tapFd);
                    c(tapFdAlt);
                    c(pipeFd);
                    c(pipeFdAlt);
                    return;
                }
                break;
            }
        }

        if (!cancelled) {
            // Each listener call has its own try/catch, so one bad entry does not stop the rest.
            for (final Ipv4Route entry : ipv4Routes) {
                try {
                    listener.addIpv4Route(
                            Ipv4Prefix.toInet4Address(
                                    entry.getPrefix().getAddress()
                            ).getHostAddress(),
                            entry.getPrefix().getPrefixLength(),
                            Ipv4Prefix.toInet4Address(
                                    entry.getGateway()
                            ).getHostAddress(),
                            entry.getMetric()
                    );
                } catch (final Exception ignored) {}
            }

            // Example: with no lease time received, leaseTime stays 0 and a listener value of 3600
            // is passed to setLeaseTimeValue; if getRequestedLeaseTime throws, 0 is passed.
            if (leaseTime == 0) {
                try {
                    leaseTime = listener.getRequestedLeaseTime();
                } catch (final Exception ignored) {}
            }
            listener.setLeaseTimeValue(leaseTime);

            for (final Ipv4Prefix entry : ipv4Addresses) {
                try {
                    listener.addIpv4Address(
                            Ipv4Prefix.toInet4Address(
                                    entry.getAddress()
                            ).getHostAddress(),
                            entry.getPrefixLength()
                    );
                } catch (final Exception ignored) {}
            }

            // One route for each address in listener.getIpv4Addresses(), not the DHCP results in
            // ipv4Addresses, with an empty gateway string and metric 0.
            for (final Ipv4Prefix entry : listener.getIpv4Addresses()) {
                try {
                    listener.addIpv4Route(
                            Ipv4Prefix.toInet4Address(
                                    entry.getNetwork()
                            ).getHostAddress(),
                            entry.getPrefixLength(),
                            "", 0
                    );
                } catch (final Exception ignored) {}
            }

            for (final Inet4Address entry : dnsServers) {
                try {
                    listener.addDnsServer(
                            entry.getHostAddress()
                    );
                } catch (final Exception ignored) {}
            }

            for (final String entry : searchDomains) {
                try {
                    listener.addSearchDomain(entry);
                } catch (final Exception ignored) {}
            }
        }

        // do/while(false) lets each break skip the rest of the IPv6 stage and go straight to the
        // cancelled check below.
        do {
            if (cancelled)
                break;

            if (!listener.isDhcpEnabled())
                break;

            // The first link-local entry is used; with none, null goes to f, g and
            // mergeWithPrefix.
            byte[] linkLocalAddress = null;
            for (final Ipv6Prefix entry : listener.getIpv6Addresses()) {
                if (entry.isLinkLocal()) {
                    linkLocalAddress = entry.getAddress();
                    break;
                }
            }

            try {
                // Overwrites rawOption, so a setRawOption call made during DHCPv6 takes effect
                // only when rawOption is still null afterwards.
                rawOption = listener.getRawOption();
            } catch (final Exception ignored) {}

            do {
                if (listener.isDhcpv6Disabled())
                    break;

                final int retries = listener.getDhcpv6Retries();
                final int timeout = listener.getDhcpv6Timeout();
                // Runs at most retries rounds of f then g; a nonzero g result or cancellation ends
                // the loop early, and retries of 0 or less skips the exchange. Example: 3 retries
                // with g returning 0 each time gives three rounds.
                for (int i = 0; i < retries; ++i) {
                    f(tapFd, macAddress, linkLocalAddress, vlanId);
                    if (g(pipeFd, tapFd, macAddress,
                            linkLocalAddress, timeout, vlanId) != 0)
                        break;
                    if (cancelled)
                        break;
                }
            } while (false);

            if (cancelled)
                break;

            // Each IPv6 route is passed in text form with its metric, and a conversion failure
            // drops only that entry.
            for (final Ipv6Route entry : ipv6Routes) {
                try {
                    listener.addIpv4Route(
                            Ipv6Prefix.toInet6Address(
                                    entry.getPrefix().getAddress()
                            ).getHostAddress(),
                            entry.getPrefix().getPrefixLength(),
                            Ipv6Prefix.toInet6Address(
                                    entry.getGateway()
                            ).getHostAddress(),
                            entry.getMetric()
                    );
                } catch (final Exception ignored) {}
            }

            listener.setRawOption(rawOption);

            for (final Ipv6Prefix entry : ipv6Addresses) {
                try {
                    // Any exception from merging or conversion drops just that entry.
                    final byte[] network = Ipv6Prefix.mergeWithPrefix(
                            linkLocalAddress,
                            entry.getNetwork(),
                            entry.getPrefixLength()
                    );
                    listener.addIpv4Address(
                            Ipv6Prefix.toInet6Address(network).getHostAddress(),
                            entry.getPrefixLength()
                    );
                } catch (final Exception ignored) {}
            }

            for (final Ipv6Prefix entry : listener.getIpv6Addresses()) {
                try {
                    listener.addIpv4Route(
                            Ipv6Prefix.toInet6Address(
                                    entry.getNetwork()
                            ).getHostAddress(),
                            entry.getPrefixLength(),
                            "", 0
                    );
                } catch (final Exception ignored) {}
            }

            for (final Inet6Address entry : dnsServers6) {
                try {
                    listener.addDnsServer(
                            entry.getHostAddress()
                    );
                } catch (final Exception ignored) {}
            }

            for (final String entry : searchDomains6) {
                try {
                    listener.addSearchDomain(entry);
                } catch (final Exception ignored) {}
            }
        } while (false);

        // The cancelled exit closes all four descriptors and calls onStopped but not onFinished.
        if (cancelled) {
            c(tapFd);
            c(tapFdAlt);
            c(pipeFd);
            c(pipeFdAlt);
            listener.onStopped();
            return;
        }

        // running is true from here until d returns, and getTun is called after it is set.
        running = true;

        if (vlanId > 0)
            logMessage("TapEmulator started on VLAN " + vlanId);
        else
            logMessage("TapEmulator started");

        do {
            final int tun = listener.getTun();
            final int flags = listener.getLinkFlags();
            // A value of -1 from getTun aborts. Setting cancelled makes the code below skip
            // onFinished, and only tapFd goes to c here.
            if (tun == -1) {
                c(tapFd);
                cancelled = true;
                listener.onError();
                break;
            }
            // The cleanup below runs only once d returns.
            d(pipeFd, tapFd, tun, flags,
                    macAddress, ttl, mtu,
                    interfaceName, vlanId);
        } while (false);

        // onStopped runs on both the normal and the tun == -1 path; onFinished runs only when not
        // cancelled, which the -1 path sets.
        running = false;
        listener.onStopped();

        logMessage("TapEmulator stopped");

        if (!cancelled)
            listener.onFinished();

        // On the tun == -1 path tapFd was closed above, so together with these three calls every
        // descriptor gets c.
        c(tapFdAlt);
        c(pipeFd);
        c(pipeFdAlt);
    }

    /**
     * Supplies the configuration run() reads (addresses, routes, tun descriptor, DHCP settings)
     * and receives each result and lifecycle event; run() calls it from its own thread.
     */
    public interface Listener {
        @NonNull List<Ipv4Prefix> getIpv4Addresses();
        @NonNull Set<Ipv4Route> getIpv4Routes();
        @NonNull List<Ipv6Prefix> getIpv6Addresses();
        @NonNull Set<Ipv6Route> getIpv6Routes();
        boolean isDhcpEnabled();
        int getRequestedLeaseTime();
        int getTun();
        int getLinkFlags();
        int getDhcpv6Retries();
        int getDhcpv6Timeout();
        boolean isDhcpv6Disabled();
        @Nullable
        byte[] getRawOption();

        void logMessage(String message);

        void addIpv4Address(String network, int prefix);
        void addIpv4Route(String network, int prefix, String gateway, int metric);
        void addDnsServer(String address);
        void addSearchDomain(String domain);
        void setLeaseTimeValue(int seconds);
        void setRawOption(byte[] value);

        void onError();
        void onFinished();
        void onStopped();
    }

    static {
        // Loads the native library when the class is initialised, before any native method can be
        // called; if the library is not found, initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("tapemulator");
    }
}
