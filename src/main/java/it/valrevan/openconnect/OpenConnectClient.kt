/*
 * Runs a native library on its own thread and relays what it reports to a Callbacks
 * implementation. run() may first match serverCertHash against a prompted profile's name. It then
 * calls n(args) once per argument set while pendingArgs keeps being refilled, and always ends with
 * onFinished. The private methods answer native requests by asking the callbacks for a gateway, a
 * cookie or a username and password. They cache each answer until it is cleared from outside and
 * copy its UTF-8 bytes into caller-supplied arrays.
 */
package it.valrevan.openconnect

import android.content.Context
import android.text.TextUtils
import java.nio.charset.Charset
import unnamed.ProfileInfo

class OpenConnectClient(
        private val context: Context,
        private val callbacks: Callbacks,
        private var args: Array<String>?,
        private val serverCertHash: String
) : Runnable {

    companion object {
        /**
         * Loads once at class initialization, before any instance can call an external method.
         */
        init {
            System.loadLibrary("openconnect")
        }
    }

    internal val thread = Thread(this)
    /**
     * run() takes and clears this after each n(args) returns and, while it is non-null, runs
     * another pass with it.
     */
    internal var pendingArgs: Array<String>? = null

    /**
     * -1 means nothing is held; b() sets it and n() resets it.
     */
    private var tun = -1
    private var state = 0
    /**
     * attemptLimit comes from the last prompted profile whose version is not -1; attempts counts
     * forced revalidations.
     */
    private var attemptLimit = 0
    internal var attempts = 0
    internal var cookie: String? = null
    internal var username: String? = null
    internal var password: String? = null
    internal var selectedGateway: String? = null
    private var lastSampleTime = 0L
    private var rxBytes = 0L
    private var rxRate = 0L
    private var txBytes = 0L
    private var txRate = 0L

    /**
     * The client discards the Boolean results of these callbacks except onOption's, which goes
     * back to the native caller.
     */
    interface Callbacks {
        fun onDetail(fullText: String, messageId: Int, detail: String, severity: Int): Boolean
        fun onError(message: String): Boolean
        fun onLogEntry(message: String, severity: Int): Boolean
        fun onOption(key: String, value: Boolean): Boolean
        fun onState(state: Int): Boolean
        fun onStats(rxBytes: Long, rxRate: Long, txBytes: Long, txRate: Long): Boolean
        fun onWarning(message: String): Boolean
        fun onWarningLevel(message: String, severity: Int): Boolean
        fun onCommandSent(code: Int): Boolean
        fun onFinished()
        fun onStateChanged(newStateId: Int): Boolean
        fun onMessage(message: String): Boolean
        fun onEngineUp(): Boolean
        fun readStatus(): Int
        fun chooseGateway(gateways: Array<String>?): String?
        fun requestCookie(forceRefresh: Boolean): ProfileInfo?
        fun requestCredentials(host: String, encodedUsername: String, group: String): ProfileInfo?
        fun requestUserPass(skipCache: Boolean): ProfileInfo?
        fun onTunReleased(): Boolean
    }

    override fun run() {
        try {
            // A missing profile or a differing name ends run() before n(args) is called; finally
            // still reports onFinished.
            if (serverCertHash.isNotEmpty()) {
                callbacks.onStateChanged(10)
                val certProfile = callbacks.requestUserPass(false)
                if (certProfile == null || serverCertHash != certProfile.name) {
                    return
                }
            }
            do {
                // pendingArgs wins over args when set, and also replaces args for any later pass.
                args = pendingArgs?.also { pendingArgs = null } ?: args
                n(args)
            } while (pendingArgs != null)
        } catch (e: Exception) {
            this.e(e.toString())
        } finally {
            // A tun read by b() and not cleared by n() is handed back to native e before
            // finishing.
            if (tun != -1) {
                e(tun)
            }
            k()
        }
    }

    // The following methods are invoked by name from the native library.

    private fun a(): Context {
        return context
    }

    private fun a(state: Int) {
        callbacks.onState(state)
    }

    private fun d(message: String?) {
        if (message == null) return
        e(message)
    }

    private fun e(message: String) {
        callbacks.onError(message)
    }

    private fun k() {
        callbacks.onFinished()
    }

    /**
     * Resetting tun here makes run()'s finally skip e(tun).
     */
    private fun n() {
        callbacks.onTunReleased()
        tun = -1
    }

    private fun o() {
        callbacks.onEngineUp()
    }

    /**
     * Repeating a state, as d(3) twice, fires onStateChanged once; reaching 4 resets attempts.
     * Direct onStateChanged calls elsewhere neither update state nor get filtered.
     */
    private fun d(newState: Int) {
        if (state == newState) return
        state = newState
        // 4 is the connected state
        if (state == 4) {
            attempts = 0
        }
        callbacks.onStateChanged(newState)
    }

    /**
     * Null gives an empty array; otherwise two bytes per UTF-16 unit without a byte-order mark, so
     * "ab" becomes 4 bytes.
     */
    private fun c(value: String?): ByteArray {
        if (value == null) return ByteArray(0)
        return value.toByteArray(Charset.forName("UTF-16LE"))
    }

    private fun c(code: Int) {
        callbacks.onCommandSent(code)
    }

    private fun b(message: String?) {
        if (message == null) return
        callbacks.onWarning(message)
    }

    private fun b(message: String?, level: Int) {
        if (message == null) return
        callbacks.onWarningLevel(message, level)
    }

    /**
     * The callbacks are asked only while selectedGateway is null or empty; a null list never
     * prompts.
     */
    private fun b(array: Array<String>?): String {
        if (array == null) return selectedGateway ?: ""
        if (TextUtils.isEmpty(selectedGateway)) {
            callbacks.onStateChanged(10)
            selectedGateway = callbacks.chooseGateway(array)
            callbacks.onStateChanged(3)
        }
        return selectedGateway ?: ""
    }

    private fun b(): Int {
        tun = callbacks.readStatus()
        return tun
    }

    private fun a(key: String?, value: Boolean): Boolean {
        if (key == null) return false
        callbacks.onStateChanged(11)
        val result = callbacks.onOption(key, value)
        callbacks.onStateChanged(3)
        return result
    }

    /**
     * Rates use whole seconds: 1000 then 6000 received bytes 2500 ms apart give delta 2 and rxRate
     * 2500. A gap under a second gives rate 0 yet still stores the totals; the first call measures
     * from time 0.
     */
    private fun a(rxTotal: Long, txTotal: Long) {
        val now = System.currentTimeMillis()
        val delta = (now - lastSampleTime) / 1000L
        if (delta > 0) {
            rxRate = (rxTotal - rxBytes) / delta
            txRate = (txTotal - txBytes) / delta
        } else {
            rxRate = 0L
            txRate = 0L
        }
        rxBytes = rxTotal
        txBytes = txTotal
        lastSampleTime = now
        callbacks.onStats(rxBytes, rxRate, txBytes, txRate)
    }

    /**
     * The profile name's UTF-8 bytes overwrite result from index 0; a null profile or name writes
     * nothing.
     */
    private fun a(host: String?, encodedUsername: String?, group: String?, result: ByteArray?) {
        if (host == null || encodedUsername == null || group == null || result == null) return
        callbacks.onStateChanged(10)
        val profile = callbacks.requestCredentials(host, encodedUsername, group)
        callbacks.onStateChanged(3)
        profile?.name?.toByteArray(Charsets.UTF_8)?.let { System.arraycopy(it, 0, result, 0, it.size) }
    }

    /**
     * A fetch happens only with no cached cookie or with force. A profile of version -1 is used
     * once: it is copied, then uncached so the next call prompts. A null profile keeps any earlier
     * cookie.
     */
    private fun a(cookieResult: ByteArray?, force: Boolean) {
        if (cookieResult == null) return
        var remove: Boolean
        var source: ProfileInfo?
        if (cookie == null || force) {
            d(10)
            source = callbacks.requestCookie(force)
            remove = source?.version == -1
            source?.let { cookie = it.name }
            d(3)
        } else remove = false
        cookie?.toByteArray(Charsets.UTF_8)?.let { System.arraycopy(it, 0, cookieResult, 0, it.size) }
        if (remove) cookie = null
    }

    /**
     * Each forced call adds one to attempts and bypasses the cache only past attemptLimit: with a
     * limit of 2 and attempts at 0, two forced calls reuse cached credentials and the third calls
     * requestUserPass(true).
     */
    private fun a(group: ByteArray?, credentials: ByteArray?, forceRevalidation: Boolean) {
        if (group == null || credentials == null) return
        var remove: Boolean
        attempts += if (forceRevalidation) 1 else 0
        val forceCheck = forceRevalidation && attempts > attemptLimit
        var profile: ProfileInfo?
        if (username == null || password == null || forceCheck) {
            d(10)
            profile = callbacks.requestUserPass(forceCheck)
            if (profile != null) {
                username = profile.group
                password = profile.name
                // Version -1 keeps attemptLimit and makes the password single-use: it is copied
                // below, then cleared.
                if (profile.version != -1) {
                    attemptLimit = profile.version
                    remove = false
                } else remove = true
            } else remove = false
            d(3)
        } else remove = false
        username?.toByteArray(Charsets.UTF_8)?.let { System.arraycopy(it, 0, group, 0, it.size) }
        password?.toByteArray(Charsets.UTF_8)?.let { System.arraycopy(it, 0, credentials, 0, it.size) }
        if (remove) password = null
    }

    private fun a(message: String?) {
        if (message == null) return
        callbacks.onMessage(message)
    }

    private fun a(message: String?, severity: Int) {
        if (message == null) return
        callbacks.onLogEntry(message, severity)
    }

    private fun a(message: String?, code: Int, detail: String?, severity: Int) {
        if (message == null || detail == null) return
        callbacks.onDetail(message, code, detail, severity)
    }

    private external fun n(args: Array<String>?): Int

    private external fun e(tun: Int)

    external fun c(): Int

    external fun d(): Int

    external fun e(): Int

    external fun f()

    external fun g()

    external fun h(): String

    external fun i(): String

    external fun j()

    external fun l(): String

    external fun m()

    external fun p(): String
}
