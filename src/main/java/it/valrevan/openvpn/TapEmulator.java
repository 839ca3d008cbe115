/*
 * Sets up a tap link through handles obtained with load, collects network settings and hands them
 * to a TapHost, then runs a packet loop until stopped. run calls start, then makeSetup. That
 * retries the exchange it logs as the DHCP client with growing timeouts unless the host already
 * has IPv4 subnets, then applies IPv4 routes, MTU, addresses and DNS servers. makeConnectedSetup
 * follows when the host is connected, and finally refresh with the host's descriptors. The private
 * on* methods only append to the lists and sets that these setup steps read, and the build*
 * methods flatten host data into int arrays. requestStop sets the volatile mStop, which each stage
 * checks before continuing.
 */
package it.valrevan.openvpn;

import it.valrevan.common.network.Ipv4Route;
import it.valrevan.common.network.Ipv4Subnet;
import it.valrevan.common.network.Ipv6Route;
import it.valrevan.common.network.Ipv6Subnet;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TapEmulator implements Runnable {
    /**
     * Each handle stays -1 when load reports failure for its pair; the other methods pass the
     * values on without checking them.
     */
    private int mTapHandle;
    private int mTapSubHandle;
    private int mDhcpHandle;
    private int mDhcpSubHandle;
    private byte[] mHwAddress;
    private short mVlanId;
    private String mHostname;
    private int mMtu;
    private int mRetries;
    /**
     * Filled only through onIpv4Pair. If it is still empty after a completed DHCP round, makeSetup
     * shuts down.
     */
    private List<Ipv4Subnet> mIpv4Pairs;
    /**
     * mRoutes and mIpv6Packets are TreeSets, so they iterate in natural order and keep only one of
     * any entries that compare equal. Ipv4Route and Ipv6Route must be Comparable, or add throws
     * ClassCastException.
     */
    private Set<Ipv4Route> mRoutes;
    private List<Inet4Address> mIpv4Addresses;
    private List<String> mDnsServers;
    /**
     * storeRaw sets this only while it is still null. makeConnectedSetup then overwrites it from
     * the host whenever getPacketData does not throw.
     */
    private byte[] mPacketData;
    private List<Ipv6Subnet> mIpv4Packets;
    private Set<Ipv6Route> mIpv6Packets;
    private List<Inet6Address> mIpv6Addresses;
    private List<String> mSearchDomains;
    private int mDataMtu;
    /**
     * volatile because requestStop writes it from another thread while run and its setup loops
     * read it.
     */
    private volatile boolean mStop = false;
    /**
     * True only from the start message until refresh returns.
     */
    private boolean mRunning = false;
    private TapHost mHost;

    public interface TapHost {
        List<Ipv4Subnet> getIpv4Routes();
        Set<Ipv4Route> getRouteSet();
        List<Ipv6Subnet> getIpv4Packets();
        Set<Ipv6Route> getIpv6Packets();
        byte[] getPacketData();
        int getMtu();
        void setHostMtu(int mtu);
        void addHostRoute(String address, int prefix);
        void addHostRouteVia(String address, int prefix, String gateway, int metric);
        void addHostIpv4(String address);
        void addHostDns(String domain);
        boolean isConnected();
        boolean isRawMode();
        void setHostPacket(byte[] sendData);
        int getLoopCount();
        int getRetries();
        int getNativeFd();
        int getNativeSubFd();
        void logLine(String line);
        void closeTap();
        void releaseTap();
        void reportFailure();
    }

    /**
     * The static initializer has already loaded the library before this runs. The same two-element
     * array serves both load calls, which works because the first pair is copied out before the
     * second call. hwAddress is cloned, so later changes by the caller do not reach the emulator,
     * and a null hwAddress throws NullPointerException.
     */
    public TapEmulator(short vlan, byte[] hwAddress, String queryName, TapHost host) {
        mHost = host;
        mTapHandle = -1;
        mTapSubHandle = -1;
        int[] handles = new int[2];
        if( load(5, handles) ) {
            mTapHandle = handles[0];
            mTapSubHandle = handles[1];
        }
        mDhcpHandle = -1;
        mDhcpSubHandle = -1;
        if( load(2, handles) ) {
            mDhcpHandle = handles[0];
            mDhcpSubHandle = handles[1];
        }
        mHwAddress = hwAddress.clone();
        mVlanId = vlan;
        mHostname = queryName;
        mMtu = 0;
        mRetries = 0;
        mIpv4Pairs = new ArrayList<Ipv4Subnet>();
        mRoutes = new TreeSet<Ipv4Route>();
        mIpv4Addresses = new ArrayList<Inet4Address>();
        mDnsServers = new ArrayList<String>();
        mPacketData = null;
        mIpv4Packets = new ArrayList<Ipv6Subnet>();
        mIpv6Packets = new TreeSet<Ipv6Route>();
        mIpv6Addresses = new ArrayList<Inet6Address>();
        mSearchDomains = new ArrayList<String>();
    }

    // entry points used by the native library

    private int compress(int dhcp, int tap, byte[] hwAddress, byte[] packetData, int retries, short vlan) {
        return g(dhcp, tap, hwAddress, packetData, retries, vlan);
    }

    private void start() {
        a();
    }

    private void setFlag(int handle) {
        c(handle);
    }

    private void onIpv4Pair(int address, int prefix) {
        pushIpv4Pair(address, prefix);
    }

    private void onRoute(int address, int prefix, int gateway) {
        pushRoute(address, prefix, gateway);
    }

    private void refresh(int dhcp, int tap, int sockFd, int eventFd, byte[] hwAddress, int dataMtu, int retries, String hostname, short vlan) {
        d(dhcp, tap, sockFd, eventFd, hwAddress, dataMtu, retries, hostname, vlan);
    }

    private void onLog(String line) {
        log(line);
    }

    private void onRaw(byte[] data) {
        storeRaw(data);
    }

    private void onData(byte[] address, int prefix) {
        pushData(address, prefix);
    }

    private void onIpv6Route(byte[] address, int prefix, byte[] gateway) {
        pushIpv6(address, prefix, gateway);
    }

    private boolean sendDhcp(int dhcp, int tap, byte[] hwAddress, String hostname, int timeout, short vlan) {
        return e(dhcp, tap, hwAddress, hostname, timeout, vlan);
    }

    private boolean sendDnsPacket(int tap, byte[] hwAddress, byte[] packetData, short vlan) {
        return f(tap, hwAddress, packetData, vlan);
    }

    private boolean load(int level, int[] buffer) {
        return b(level, buffer);
    }

    private void onMtu(int mtu) {
        storeMtu(mtu);
    }

    private void onHost(String host) {
        pushHost(host);
    }

    private void onIpv6Address(byte[] buffer) {
        pushIpv6Address(buffer);
    }

    private int[] ipv4Routes() {
        return buildIpv4Routes();
    }

    private void onDomain(String domain) {
        pushDomain(domain);
    }

    private int[] routeSet() {
        return buildRouteSet();
    }

    private void onRetries(int retries) {
        storeRetries(retries);
    }

    private boolean hostConnected() {
        return isConnected();
    }

    private void onDataMtu(int mtu) {
        dataMtu(mtu);
    }

    private int[] ipv4Packets() {
        return buildIpv4Packets();
    }

    private void onIpv4Address(int address) {
        pushIpv4Address(address);
    }

    private int[] ipv6Packets() {
        return buildIpv6Packets();
    }

    private void wakeUp(int handle) {
        h(handle);
    }

    /**
     * The list-backed push methods append every call's entry in arrival order, duplicates
     * included, unlike the set-backed route collections.
     */
    private void pushIpv4Pair(int arg0, int arg1) {
        Ipv4Subnet ipv4 = new Ipv4Subnet(arg0, arg1);
        mIpv4Pairs.add(ipv4);
    }

    private void pushRoute(int arg0, int arg1, int arg2) {
        Ipv4Subnet ipv4 = new Ipv4Subnet(arg0, arg1);
        Ipv4Route route = new Ipv4Route(ipv4, arg2, 0);
        mRoutes.add(route);
    }

    /**
     * If Ipv6Subnet.toInetAddress throws, the address is dropped without any log line.
     */
    private void pushIpv6Address(byte[] buffer) {
        try {
            Inet6Address inet6 = Ipv6Subnet.toInetAddress(buffer);
            mIpv6Addresses.add(inet6);
        }
        catch( Exception ex ) {
        }
    }

    private void pushData(byte[] arg0, int arg1) {
        Ipv6Subnet ipv6 = new Ipv6Subnet(arg0, arg1);
        mIpv4Packets.add(ipv6);
    }

    private void pushIpv6(byte[] arg0, int arg1, byte[] arg2) {
        Ipv6Subnet ipv6 = new Ipv6Subnet(arg0, arg1);
        Ipv6Route route = new Ipv6Route(ipv6, arg2, 0);
        mIpv6Packets.add(route);
    }

    private void pushHost(String arg0) {
        mDnsServers.add(arg0);
    }

    private void pushDomain(String arg0) {
        mSearchDomains.add(arg0);
    }

    /**
     * Keeps the first non-null array and ignores later ones. The array is stored by reference, not
     * copied.
     */
    private void storeRaw(byte[] arg0) {
        if( mPacketData == null )
            mPacketData = arg0;
    }

    private void log(String line) {
        mHost.logLine(line);
    }

    /**
     * A value of 0 makes makeSetup ask the host for the MTU instead.
     */
    private void storeMtu(int arg0) {
        mMtu = arg0;
    }

    private void dataMtu(int arg0) {
        mDataMtu = arg0;
    }

    private void storeRetries(int arg0) {
        mRetries = arg0;
    }

    private void pushIpv4Address(int address) {
        try {
            mIpv4Addresses.add(Ipv4Subnet.toInetAddress(address));
        }
        catch( Exception ex ) {
        }
    }

    private boolean isConnected() {
        return mHost.isConnected();
    }

    // address and prefix length per entry
    private int[] buildIpv4Routes() {
        List<Ipv4Subnet> list = mHost.getIpv4Routes();
        // Example: three subnets give a six-int array whose index 4 holds the third address and
        // index 5 its prefix length. An empty host list gives an empty array.
        int[] values = new int[list.size() * 2];
        int index = 0;
        for( Ipv4Subnet subnet : list ) {
            values[index++] = subnet.getAddress();
            values[index++] = subnet.getPrefixLength();
        }
        return values;
    }

    // address, prefix length and gateway per entry
    private int[] buildRouteSet() {
        Set<Ipv4Route> set = mHost.getRouteSet();
        // Example: two routes give six ints laid out as address, prefix, gateway, address, prefix,
        // gateway, in the set's iteration order.
        int[] values = new int[set.size() * 3];
        int index = 0;
        for( Ipv4Route route : set ) {
            values[index++] = route.getSubnet().getAddress();
            values[index++] = route.getSubnet().getPrefixLength();
            values[index++] = route.getGateway();
        }
        return values;
    }

    // four address words and prefix length per entry
    private int[] buildIpv4Packets() {
        List<Ipv6Subnet> list = mHost.getIpv4Packets();
        int[] values = new int[list.size() * 5];
        int index = 0;
        for( Ipv6Subnet subnet : list ) {
            // ByteBuffer reads big-endian by default, so each word holds four address bytes with
            // the first most significant. An address shorter than 16 bytes makes getInt throw
            // BufferUnderflowException. Two subnets give ten ints, with prefix lengths at indexes
            // 4 and 9.
            ByteBuffer buffer = ByteBuffer.wrap(subnet.getAddress());
            values[index++] = buffer.getInt();
            values[index++] = buffer.getInt();
            values[index++] = buffer.getInt();
            values[index++] = buffer.getInt();
            values[index++] = subnet.getPrefixLength();
        }
        return values;
    }

    // four address words, prefix length and four gateway words (zero when absent) per entry
    private int[] buildIpv6Packets() {
        Set<Ipv6Route> set = mHost.getIpv6Packets();
        // The fixed nine-int stride puts entry k at index 9*k whether or not it has a gateway. A
        // route without one gets four zero words at offsets 5 to 8 of its entry.
        int[] values = new int[set.size() * 9];
        int index = 0;
        for( Ipv6Route route : set ) {
            ByteBuffer buffer = ByteBuffer.wrap(route.getSubnet().getAddress());
            values[index++] = buffer.getInt();
            values[index++] = buffer.getInt();
            values[index++] = buffer.getInt();
            values[index++] = buffer.getInt();
            values[index++] = route.getSubnet().getPrefixLength();
            if( route.getGateway() != null ) {
                ByteBuffer gateway = ByteBuffer.wrap(route.getGateway());
                values[index++] = gateway.getInt();
                values[index++] = gateway.getInt();
                values[index++] = gateway.getInt();
                values[index++] = gateway.getInt();
            }
            else {
                values[index++] = 0;
                values[index++] = 0;
                values[index++] = 0;
                values[index++] = 0;
            }
        }
        return values;
    }

    private void makeConnectedSetup() {
        // packetData becomes the address of the first link-local subnet in the host's
        // getIpv4Packets list, or stays null if there is none. It feeds sendDnsPacket, compress
        // and the prefixed addresses built further down.
        byte[] packetData = null;
        List<Ipv6Subnet> packets = mHost.getIpv4Packets();
        for( Ipv6Subnet subnet : packets ) {
            if( subnet.isLinkLocal() ) {
                packetData = subnet.getAddress();
                break;
            }
        }
        try {
            mPacketData = mHost.getPacketData();
        }
        catch( Exception ex ) {
        }

        // Raw mode skips this exchange. Otherwise it runs at most getLoopCount times, so a count
        // of 0 or less sends nothing, and it stops as soon as compress returns nonzero or a stop
        // is requested.
        if( !mHost.isRawMode() ) {
            int loopCount = mHost.getLoopCount();
            int retries = mHost.getRetries();
            for( int i = 0; i < loopCount; i++ ) {
                sendDnsPacket(mTapHandle, mHwAddress, packetData, mVlanId);
                int ret = compress(mDhcpHandle, mTapHandle, mHwAddress, packetData, retries, mVlanId);
                if( ret != 0 || mStop )
                    break;
            }
        }

        // Each host call sits in its own try, so a failing entry is skipped without stopping the
        // rest. The order is gateway routes, packet data, prefixed addresses, the host's own
        // subnets without a gateway, addresses, then search domains.
        if( !mStop ) {
            for( Ipv6Route ipv6 : mIpv6Packets ) {
                try {
                    String address = Ipv6Subnet.toInetAddress(ipv6.getSubnet().getAddress()).getHostAddress();
                    int prefix = ipv6.getSubnet().getPrefixLength();
                    String gateway = Ipv6Subnet.toInetAddress(ipv6.getGateway()).getHostAddress();
                    mHost.addHostRouteVia(address, prefix, gateway, ipv6.getMetric());
                }
                catch( Exception ex ) {
                }
            }
            mHost.setHostPacket(mPacketData);
            for( Ipv6Subnet subnet : mIpv4Packets ) {
                try {
                    // The address given to addHostRoute comes from Ipv6Subnet.applyPrefix over
                    // packetData, the subnet network and its prefix length, so these routes depend
                    // on the link-local address chosen above.
                    byte[] combined = Ipv6Subnet.applyPrefix(packetData, subnet.getNetwork(), subnet.getPrefixLength());
                    String value = Ipv6Subnet.toInetAddress(combined).getHostAddress();
                    mHost.addHostRoute(value, subnet.getPrefixLength());
                }
                catch( Exception ex ) {
                }
            }
            List<Ipv6Subnet> host = mHost.getIpv4Packets();
            for( Ipv6Subnet subnet : host ) {
                try {
                    String address = Ipv6Subnet.toInetAddress(subnet.getNetwork()).getHostAddress();
                    mHost.addHostRouteVia(address, subnet.getPrefixLength(), "", 0);
                }
                catch( Exception ex ) {
                }
            }
            for( Inet6Address address : mIpv6Addresses ) {
                try {
                    mHost.addHostIpv4(address.getHostAddress());
                }
                catch( Exception ex ) {
                }
            }
            for( String domain : mSearchDomains ) {
                try {
                    mHost.addHostDns(domain);
                }
                catch( Exception ex ) {
                }
            }
        }
    }

    // returns false when no IPv4 address was obtained and the emulator was shut down
    private boolean makeSetup() {
        // DHCP runs only when the host has no IPv4 subnets of its own. Otherwise the method goes
        // straight to applying settings and never checks mIpv4Pairs.
        if( mHost.getIpv4Routes().isEmpty() ) {
            // Each failed attempt lengthens the timeout from 5 to 7, 15 and then 32, which is kept
            // for every further try. Attempts repeat without limit until one succeeds or mStop is
            // set.
            int timeout = 5;
            while( true ) {
                if( mVlanId > 0 )
                    mHost.logLine("DHCP client started on VLAN " + mVlanId);
                else
                    mHost.logLine("DHCP client started");
                boolean configured = sendDhcp(mDhcpHandle, mTapHandle, mHwAddress, mHostname, timeout, mVlanId);
                // When sendDhcp fails after a stop, neither branch runs. Control falls through to
                // the check below, which skips the error because mStop is set, and then breaks.
                if( configured )
                    mHost.logLine("DHCP client completed");
                else if( !mStop ) {
                    mHost.logLine("DHCP client timeout");
                    if( timeout == 5 )
                        timeout = 7;
                    else if( timeout == 7 )
                        timeout = 15;
                    else if( timeout == 15 )
                        timeout = 32;
                    continue;
                }

                // The tap is released and every handle passed to setFlag here because run returns
                // at once on false and does no cleanup of its own for this path.
                if( !mStop && mIpv4Pairs.isEmpty() ) {
                    mHost.logLine("Please assign at least one IPv4 address. Disconnect");

                    mHost.releaseTap();
                    setFlag(mTapHandle);
                    setFlag(mTapSubHandle);
                    setFlag(mDhcpHandle);
                    setFlag(mDhcpSubHandle);
                    return false;
                }
                break;
            }
        }

        // Each item is tried separately, so a failure skips only that item. The order is gateway
        // routes, MTU, assigned addresses, the host's own subnets as routes, addresses, then DNS
        // servers.
        if( !mStop ) {
            for( Ipv4Route route : mRoutes ) {
                try {
                    String address = Ipv4Subnet.toInetAddress(route.getSubnet().getAddress()).getHostAddress();
                    int prefix = route.getSubnet().getPrefixLength();
                    String gateway = Ipv4Subnet.toInetAddress(route.getGateway()).getHostAddress();
                    mHost.addHostRouteVia(address, prefix, gateway, route.getMetric());
                }
                catch( Exception ex ) {
                }
            }
            // If getMtu throws, mMtu stays 0 and setHostMtu receives 0.
            if( mMtu == 0 ) {
                try {
                    mMtu = mHost.getMtu();
                }
                catch( Exception ex ) {
                }
            }
            mHost.setHostMtu(mMtu);
            for( Ipv4Subnet ipv4Pair : mIpv4Pairs ) {
                try {
                    String address = Ipv4Subnet.toInetAddress(ipv4Pair.getAddress()).getHostAddress();
                    mHost.addHostRoute(address, ipv4Pair.getPrefixLength());
                }
                catch( Exception ex ) {
                }
            }
            List<Ipv4Subnet> local = mHost.getIpv4Routes();
            for( Ipv4Subnet ipv4Pair : local ) {
                try {
                    String address = Ipv4Subnet.toInetAddress(ipv4Pair.getNetwork()).getHostAddress();
                    mHost.addHostRouteVia(address, ipv4Pair.getPrefixLength(), "", 0);
                }
                catch( Exception ex ) {
                }
            }
            for( Inet4Address address : mIpv4Addresses ) {
                try {
                    mHost.addHostIpv4(address.getHostAddress());
                }
                catch( Exception ex ) {
                }
            }
            for( String address : mDnsServers ) {
                try {
                    mHost.addHostDns(address);
                }
                catch( Exception ex ) {
                }
            }
        }
        // Returns true even after a stop request; run checks mStop itself.
        return true;
    }

    public int getTapSubHandle() {
        return mTapSubHandle;
    }

    /**
     * Can be called from any thread. The volatile write is seen by the DHCP retry loop, the
     * exchange loop and run's checks, and wakeUp is then called on mDhcpSubHandle.
     */
    public void requestStop() {
        mStop = true;
        wakeUp(mDhcpSubHandle);
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * There are three endings. makeSetup returning false ends the run with no further cleanup. A
     * stop before the loop flags all four handles and closes the tap. Otherwise refresh runs with
     * the host's descriptors; once it returns, the tap is closed and reportFailure is called
     * unless a stop was requested.
     */
    @Override
    public void run() {
        start();

        if( !makeSetup() )
            return;
        if( !mStop && mHost.isConnected() ) {
            makeConnectedSetup();
        }
        if( mStop ) {
            setFlag(mTapHandle);
            setFlag(mTapSubHandle);
            setFlag(mDhcpHandle);
            setFlag(mDhcpSubHandle);
            mHost.closeTap();
        }
        else {
            mRunning = true;

            String message;
            if( mVlanId > 0 )
                message = "TapEmulator started on VLAN " + mVlanId;
            else
                message = "TapEmulator started";
            mHost.logLine(message);

            int sockFd = mHost.getNativeFd();
            int eventFd = mHost.getNativeSubFd();
            // A sockFd of -1 skips refresh entirely, so the start and stop messages are logged
            // back to back and, unless stopped, a failure is reported.
            if( sockFd != -1 )
                refresh(mDhcpHandle, mTapHandle, sockFd, eventFd, mHwAddress, mDataMtu, mRetries, mHostname, mVlanId);
            else
                setFlag(mTapHandle);

            mRunning = false;

            mHost.closeTap();

            mHost.logLine("TapEmulator stopped");

            if( !mStop )
                mHost.reportFailure();

            setFlag(mTapSubHandle);
            setFlag(mDhcpHandle);
            setFlag(mDhcpSubHandle);
        }
    }

    private native void a();

    private native boolean b(int level, int[] buffer);

    private native void c(int handle);

    private native void d(int dhcp, int tap, int sockFd, int eventFd, byte[] hwAddress, int dataMtu, int retries, String hostname, short vlan);

    private native boolean e(int dhcp, int tap, byte[] hwAddress, String hostname, int timeout, short vlan);

    private native boolean f(int tap, byte[] hwAddress, byte[] packetData, short vlan);

    private native int g(int dhcp, int tap, byte[] hwAddress, byte[] packetData, int retries, short vlan);

    private native void h(int handle);

    static {
        // Runs at class initialization, before the constructor's load calls, so the native methods
        // are linked before any use. A missing library surfaces here as UnsatisfiedLinkError.
        System.loadLibrary("tapemulator");
    }
}
