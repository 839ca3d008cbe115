package it.valrevan.openvpn

import it.valrevan.tapemulator.TapEmulator
import unnamed.ConnectionState.ConnectionStatus
import unnamed.Ipv4Prefix
import unnamed.Ipv4Route
import unnamed.Ipv6Prefix
import unnamed.Ipv6Route
import unnamed.ProfileInfo
import unnamed.ProxyConnection
import unnamed.ProxyService
import java.net.Inet6Address
import java.net.InetAddress
import java.util.TreeSet

/**
 * Forwards OpenVpn callbacks to the ProxyConnection and maps the engine's states to
 * ConnectionStatus. A TAP configuration (d()) gets the link of a TapEmulator as its device, and the
 * emulator the tun; what the engine reported is what the emulator is configured with.
 */
class OpenVpnSandBoxService : ProxyService(), OpenVpn.Callback, TapEmulator.Listener {
    private lateinit var client: OpenVpn
    private var emulator: TapEmulator? = null
    private val addresses = ArrayList<Ipv4Prefix>()
    private val routes = TreeSet<Ipv4Route>()
    private val addresses6 = ArrayList<Ipv6Prefix>()
    private val routes6 = TreeSet<Ipv6Route>()

    override fun runProcess(profileArgs: Array<String>?, proxyArgs: String) {
        client = OpenVpn(this, this, profileArgs ?: arrayOf(), proxyArgs)
        client.thread.start()
    }

    override fun onLog(message: String, level: Int): Boolean {
        // an address of the tunnel and its prefix length
        val address = InetAddress.getByName(message)
        if (address is Inet6Address) addresses6.add(Ipv6Prefix(address.address, level))
        else addresses.add(Ipv4Prefix(message, level))
        return connection.onLog(message, level)
    }

    override fun onText(text: String): Boolean {
        return connection.onMessage(text)
    }

    override fun onInfo(info: String): Boolean {
        return connection.onInfo(info)
    }

    override fun onCode(code: String, level: Int): Boolean {
        return onLog(code, level)
    }

    override fun onMessage(message: String): Boolean {
        return connection.onDebug(message)
    }

    override fun onEvent(event: String, level: Int, message: String, code: Int): Boolean {
        // a route: network, prefix length, gateway ("" for none) and metric
        val gateway = message.takeIf { it.isNotEmpty() }
        val network = InetAddress.getByName(event)
        if (network is Inet6Address) routes6.add(Ipv6Route(Ipv6Prefix(network.address, level), gateway, code))
        else routes.add(Ipv4Route(Ipv4Prefix(event, level), gateway, code))
        return connection.onEvent(event, level, message, code)
    }

    override fun onStatus(status: Int): Boolean {
        // 1005 while the engine waits on a prompt and 1 after it; 1003 and 1004 while pausing.
        val state = when (status) {
            2 -> {
                connection.onResolve(client.h())
                ConnectionStatus.CONNECTING_RESOLVE
            }
            3 -> {
                connection.onResolveDone(client.h(), client.e(), client.f(), client.k(), client.m(), client.n())
                ConnectionStatus.CONNECTING_RESOLVE_DONE
            }
            1, 6, 7, 9 -> ConnectionStatus.CONNECTING
            4 -> ConnectionStatus.CONNECTED
            5 -> ConnectionStatus.DISCONNECTING
            1003 -> ConnectionStatus.PAUSING
            1004 -> ConnectionStatus.PAUSED
            1005 -> ConnectionStatus.PWD_REQUEST
            else -> ConnectionStatus.DISCONNECTED
        }
        return connection.onStatus(state)
    }

    override fun onState(status: Int): Boolean {
        return connection.onState(status)
    }

    override fun onTraffic(rxBytes: Long, rxRate: Long, txBytes: Long, txRate: Long): Boolean {
        return connection.onTraffic(rxBytes, rxRate, txBytes, txRate)
    }

    override fun onExit() {
        connection.onExit()
    }

    override fun onEngineStopped(): Boolean {
        return connection.isRunning()
    }

    override fun onTunReleased(): Boolean {
        return connection.isRunning()
    }

    override fun onEngineUp(): Boolean {
        return connection.isDone()
    }

    override fun fetchHost(reprompt: Boolean): ProfileInfo? {
        return connection.fetchHost(reprompt)
    }

    override fun fetchUserCredentials(reprompt: Boolean): ProfileInfo? {
        return connection.fetchCredentials(reprompt)
    }

    override fun fetchProxyCredentials(): ProfileInfo? {
        return connection.fetchProxyCredentials()
    }

    override fun fetchIp(reprompt: Boolean): ProfileInfo? {
        return connection.fetchIp(reprompt)
    }

    override fun fetchSetting(key: String): ProfileInfo? {
        // the sandbox keeps no settings of its own
        return null
    }

    override fun processBytes(bytes: ByteArray): ByteArray? {
        return connection.processBytes(bytes)
    }

    override fun setFlag(flag: Int): Boolean {
        return connection.onFlag(flag)
    }

    override fun getPid(): Int {
        if (!client.d()) return connection.readStatus(client.l(), 0, false, null)
        // TAP: the engine's device is one end of the emulator's link
        stopEmulator()
        val tap = TapEmulator(client.q().toShort(), client.j() ?: ByteArray(6), "tap0", this)
        emulator = tap
        Thread(tap).start()
        return tap.tapFdAlt
    }

    private fun stopEmulator() {
        emulator?.let {
            it.cancelled = true
            it.h(0)
        }
        emulator = null
    }

    override fun onPause(conn: ProxyConnection) {
        super.onPause(conn)
        // The engine drops its link and waits in checkPause until resumed.
        client.lock.lock()
        try {
            if (!client.paused) {
                client.paused = true
                client.logText("Pausing...")
                onStatus(1003)
                client.g(10)
            }
        } finally {
            client.lock.unlock()
        }
    }

    override fun onResume(conn: ProxyConnection) {
        super.onResume(conn)
        client.lock.lock()
        try {
            if (client.paused) {
                client.logText("Resuming...")
                client.paused = false
                client.pauseCondition.signalAll()
            }
        } finally {
            client.lock.unlock()
        }
    }

    override fun onDisconnect(conn: ProxyConnection) {
        super.onDisconnect(conn)
        client.logText("Disconnecting...")
        client.g(2)
        // a wait in checkPause ends too
        onResume(conn)
        stopEmulator()
    }

    override fun onReconnect(conn: ProxyConnection) {
        super.onReconnect(conn)
        client.g(10)
    }

    override fun onRestart(conn: ProxyConnection, lines: Array<String>?) {
        super.onRestart(conn, lines)
        // the engine keeps the arguments it was started with
        client.g(10)
    }

    // The TAP link: what the engine reported configures it, what it learns goes to the service.

    override fun getIpv4Addresses(): List<Ipv4Prefix> = addresses

    override fun getIpv4Routes(): Set<Ipv4Route> = routes

    override fun getIpv6Addresses(): List<Ipv6Prefix> = addresses6

    override fun getIpv6Routes(): Set<Ipv6Route> = routes6

    override fun isDhcpEnabled(): Boolean = false

    override fun getRequestedLeaseTime(): Int = 0

    /** The tun, built once the emulator has reported the link's addresses and routes; -1 aborts. */
    override fun getTun(): Int = connection.readStatus(client.l(), 0, true, client.j())

    override fun getLinkFlags(): Int = 0

    override fun getDhcpv6Retries(): Int = 0

    override fun getDhcpv6Timeout(): Int = 0

    override fun isDhcpv6Disabled(): Boolean = true

    override fun getRawOption(): ByteArray? = null

    override fun logMessage(message: String) {
        connection.onMessage(message)
    }

    override fun addIpv4Address(network: String, prefix: Int) {
        connection.onLog(network, prefix)
    }

    override fun addIpv4Route(network: String, prefix: Int, gateway: String, metric: Int) {
        connection.onEvent(network, prefix, gateway, metric)
    }

    override fun addDnsServer(address: String) {
        connection.onInfo(address)
    }

    override fun addSearchDomain(domain: String) {
        connection.onDebug(domain)
    }

    override fun setLeaseTimeValue(seconds: Int) {
        connection.onLease(seconds)
    }

    override fun setRawOption(value: ByteArray?) {
    }

    override fun onError() {
        // the link could not be set up: the engine stops
        client.g(2)
    }

    override fun onFinished() {
    }

    override fun onStopped() {
    }
}
