/*
 * Implements the client's callbacks for a ProxyService by forwarding each one to a method on
 * connection, and turns the client's numeric state ids into ConnectionStatus values. runProcess
 * builds the client and starts its thread; the lifecycle hooks run the superclass handling first,
 * then call into the client. client is lateinit, so runProcess must come before any hook that
 * reads it.
 */
package it.valrevan.openconnect

import unnamed.ProfileInfo
import unnamed.ProxyConnection
import unnamed.ProxyConnection.ConnectionState
import unnamed.ProxyService
import unnamed.ConnectionState.ConnectionStatus

class OpenConnectSandBoxService : ProxyService(), OpenConnectClient.Callbacks {
    private lateinit var client: OpenConnectClient

    override fun onMessage(message: String): Boolean {
        return connection.onMessage(message)
    }

    override fun onLogEntry(message: String, severity: Int): Boolean {
        return connection.onLog(message, severity)
    }

    override fun onDetail(fullText: String, messageId: Int, detail: String, severity: Int): Boolean {
        return connection.onEvent(fullText, messageId, detail, severity)
    }

    override fun onCommandSent(code: Int): Boolean {
        return connection.onFlag(code)
    }

    override fun onOption(key: String, value: Boolean): Boolean {
        return connection.checkAuth(key, value)
    }

    override fun onState(state: Int): Boolean {
        return connection.onState(state)
    }

    override fun onWarning(message: String): Boolean {
        return connection.onInfo(message)
    }

    override fun onWarningLevel(message: String, severity: Int): Boolean {
        return connection.onLog(message, severity)
    }

    override fun onStats(rxBytes: Long, rxRate: Long, txBytes: Long, txRate: Long): Boolean {
        return connection.onTraffic(rxBytes, rxRate, txBytes, txRate)
    }

    /**
     * Errors and plain messages both reach connection.onMessage.
     */
    override fun onError(message: String): Boolean {
        return connection.onMessage(message)
    }

    /**
     * Example: 6 maps to CONNECTING; 0 and any id not listed map to DISCONNECTED. Ids 1 and 2 also
     * pass values read from the client to the connection before the status is sent.
     */
    override fun onStateChanged(newStateId: Int): Boolean {
        val status = when (newStateId) {
            10 -> ConnectionStatus.PWD_REQUEST
            11 -> ConnectionStatus.SAVE_SERVER_CERT_REQUEST
            1 -> {
                connection.onResolve(client.i())
                ConnectionStatus.CONNECTING_RESOLVE
            }
            2 -> {
                connection.onResolveDone(
                        client.i(),
                        client.d(),
                        client.h(),
                        client.l(),
                        client.e(),
                        client.p()
                )
                ConnectionStatus.CONNECTING_RESOLVE_DONE
            }
            3, 6, 9 -> ConnectionStatus.CONNECTING
            4 -> ConnectionStatus.CONNECTED
            5 -> ConnectionStatus.DISCONNECTING
            7 -> ConnectionStatus.PAUSING
            8 -> ConnectionStatus.PAUSED
            else -> ConnectionStatus.DISCONNECTED
        }
        return connection.onStatus(status)
    }

    override fun onFinished() {
        connection.onExit()
    }

    override fun onTunReleased(): Boolean {
        return connection.isRunning()
    }

    override fun onEngineUp(): Boolean {
        return connection.isDone()
    }

    /**
     * The returned value becomes the client's tun.
     */
    override fun readStatus(): Int {
        return connection.readStatus(0, 0, false, null)
    }

    override fun requestUserPass(skipCache: Boolean): ProfileInfo? {
        return connection.fetchCredentials(skipCache)
    }

    /**
     * The staging buffer is sized at UTF-8 length plus 2 per gateway, so ["ab", "cde"] asks for 9;
     * a null list sends -1 in a buffer of 2.
     */
    override fun chooseGateway(gateways: Array<String>?): String? {
        val buffer = if (gateways != null) {
            var size = 0
            for (gateway in gateways) {
                val data = gateway.toByteArray(Charsets.UTF_8)
                size += data.size + 2
            }
            val staging = connection.obtainBuffer(ConnectionState.F, size)
            staging.putInt(gateways.size)
            for (gateway in gateways) {
                ProxyConnection.putString(staging, gateway)
            }
            staging
        } else {
            val staging = connection.obtainBuffer(ConnectionState.F, 2)
            staging.putInt(-1)
            staging
        }
        // Expects one value back; a null reply yields null, and a first value that is not a String
        // throws.
        val parsed = connection.exchange(buffer, ConnectionState.I, 1)
        return parsed?.let { (it[0] as? String)!! }
    }

    override fun requestCookie(forceRefresh: Boolean): ProfileInfo? {
        return connection.fetchIp(forceRefresh)
    }

    override fun requestCredentials(host: String, encodedUsername: String, group: String): ProfileInfo? {
        return connection.requestCredentials(host, encodedUsername, group)
    }

    override fun onAttach(proxyConnection: ProxyConnection) {
        super.onAttach(proxyConnection)
    }

    /**
     * An empty array replaces null so run()'s loop still sees pending arguments; clearing the
     * cached cookie, credentials and gateway makes later native requests prompt again, while
     * attemptLimit is kept.
     */
    override fun onRestart(proxyConnection: ProxyConnection, args: Array<String>?) {
        super.onRestart(proxyConnection, args)
        client.pendingArgs = args ?: arrayOf()
        client.attempts = 0
        client.cookie = null
        client.username = null
        client.password = null
        client.selectedGateway = null
        client.f()
    }

    /**
     * The username argument becomes the client's serverCertHash, so a non-empty value makes run()
     * prompt and compare before n(args).
     */
    override fun runProcess(server: Array<String>?, username: String) {
        client = OpenConnectClient(this, this, server, username)
        client.thread.start()
    }

    override fun onDisconnect(proxyConnection: ProxyConnection) {
        super.onDisconnect(proxyConnection)
        client.m()
    }

    override fun onResume(proxyConnection: ProxyConnection) {
        super.onResume(proxyConnection)
        client.j()
    }

    override fun onPause(proxyConnection: ProxyConnection) {
        super.onPause(proxyConnection)
        client.g()
    }

    /**
     * A reconnect calls f() just as onRestart does, but keeps the cached cookie, credentials and
     * gateway and sets no new arguments.
     */
    override fun onReconnect(proxyConnection: ProxyConnection) {
        super.onReconnect(proxyConnection)
        client.f()
    }
}
