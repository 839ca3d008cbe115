/*
 * Runs a native engine from the sstpclient library on its own thread and forwards status, log,
 * traffic and state reports to a Callback. run() checks, when profile is not empty, that the
 * callback's stored credentials belong to that profile. It then calls n with args, repeating with
 * nextArgs each time that field was set, and on every exit path it calls e on a recorded pid and
 * then onExit. Credential and ip requests are served from fields and go to the callback only when
 * a value is missing or a reprompt applies. Unlike the fill methods, authenticate reports its
 * statuses directly and leaves state untouched.
 */
package it.valrevan.sstpvpn

import android.content.Context
import unnamed.ProfileInfo
import java.nio.charset.Charset

internal class SstpClient(private val context: Context, private val callback: Callback,
                          private var args: Array<String>, private val profile: String) : Runnable {
    /**
     * Created here but not started; the owner starts it to execute run().
     */
    @JvmField internal val thread = Thread(this)
    /**
     * Requests another pass in run(): after n returns, a non-null value replaces args and is
     * cleared before n runs again.
     */
    @JvmField internal var nextArgs: Array<String>? = null
    private var pid = -1
    private var state = 0
    /**
     * Reprompt threshold from the last credentials whose version was not -1; at 0, the first
     * reprompt already goes to the callback.
     */
    private var maxRetries = 0
    @JvmField internal var attempts = 0
    @JvmField internal var ip: String? = null
    @JvmField internal var username: String? = null
    @JvmField internal var password: String? = null
    private var lastSampleTime = 0L
    private var rxBytes: Long = 0
    private var rxRate: Long = 0
    private var txBytes: Long = 0
    private var txRate: Long = 0

    interface Callback {
        fun onStatus(state: Int): Boolean

        fun onDebug(message: String): Boolean

        fun onInfo(info: String): Boolean

        fun onMessage(message: String): Boolean

        fun onLog(message: String, level: Int): Boolean

        fun onEvent(name: String, level: Int, message: String, code: Int): Boolean

        fun onState(state: Int): Boolean

        fun onTraffic(rxBytes: Long, rxRate: Long, txBytes: Long, txRate: Long): Boolean

        fun onExit()

        fun onEngineUp(): Boolean

        fun onTunReleased(): Boolean

        fun fetchCredentials(reprompt: Boolean): ProfileInfo?

        fun fetchIp(reprompt: Boolean): ProfileInfo?

        fun checkAuth(username: String, incomplete: Boolean): Boolean

        fun setFlag(flag: Int): Boolean

        fun readStatus(): Int
    }

    override fun run() {
        try {
            if (profile.isNotEmpty()) {
                callback.onStatus(10)

                val profileInfo = callback.fetchCredentials(false) ?: return
                if (profile != profileInfo.name) {
                    return
                }
            }

            do {
                // Example: if nextArgs is set while n runs, the loop repeats once with those
                // arguments and clears the field; if it stays null, the loop ends after one pass.
                nextArgs?.let{ newArgs -> args = newArgs; nextArgs = null }
                n(args)
            } while (nextArgs != null)
        } catch (e: Exception) {
            logText(e.toString())
        } finally {
            // pid is set by fetchPid and cleared by reset, so e is called here only for a pid
            // still recorded.
            if (pid != -1) {
                e(pid)
            }
            notifyStopped()
        }
    }

    private fun getContext(): Context {
        return context
    }

    private fun notifyState(status: Int) {
        callback.onState(status)
    }

    private fun updateTraffic(rxBytes: Long, txBytes: Long) {
        val now = System.currentTimeMillis()
        // Rates use whole seconds: a 2500 ms gap gives 2, so 6000 new bytes give 3000 per second.
        // Under 1000 ms both rates are 0, and the first call measures from zero and rounds to 0.
        val elapsed = (now - lastSampleTime) / 1000L

        if (elapsed > 0) {
            this.rxRate = (rxBytes - this.rxBytes) / elapsed
            this.txRate = (txBytes - this.txBytes) / elapsed
        } else {
            this.rxRate = 0
            this.txRate = 0
        }

        this.rxBytes = rxBytes
        this.txBytes = txBytes
        lastSampleTime = now

        callback.onTraffic(this.rxBytes, this.rxRate, this.txBytes, this.txRate)
    }

    private fun logDebug(message: String?) {
        if (message == null) return
        callback.onDebug(message)
    }

    private fun logLevel(message: String?, level: Int) {
        if (message == null) return
        callback.onLog(message, level)
    }

    private fun logEvent(name: String?, level: Int, message: String?, code: Int) {
        if (name == null) return
        if (message == null) return
        callback.onEvent(name, level, message, code)
    }

    private fun fillCredentials(u: ByteArray?, p: ByteArray?, reprompt: Boolean) {
        if (u == null) return
        if (p == null) return
        @Suppress("NAME_SHADOWING") var reprompt = reprompt
        var emptyReturn = false
        // Every reprompt is counted, but the callback sees reprompt true only once attempts
        // exceeds maxRetries; setState clears attempts when state becomes 4.
        if (reprompt) ++attempts
        reprompt = reprompt && attempts > maxRetries
        if (username == null || password == null || reprompt) {
            // Going through setState stores 10 and then 3 as the current state, and each report is
            // skipped when state already holds that value.
            setState(10)
            val profileInfo = callback.fetchCredentials(reprompt)
            if (profileInfo != null) {
                username = profileInfo.group
                password = profileInfo.name
                // On -1, maxRetries keeps its old value and the password is cleared after copying,
                // so the next call fetches again.
                if (profileInfo.version == -1) {
                    emptyReturn = true
                } else {
                    maxRetries = profileInfo.version
                }
            }
            setState(3)
        }

        // Copies to the start of each buffer without a terminator; a buffer shorter than the
        // encoded string makes arraycopy throw.
        username?.let { username -> System.arraycopy(username.toByteArray(), 0, u, 0, username.toByteArray().size) }
        password?.let { password -> System.arraycopy(password.toByteArray(), 0, p, 0, password.toByteArray().size) }

        if (emptyReturn) {
            password = null
        }
    }

    private fun fillIp(dest: ByteArray?, reprompt: Boolean) {
        if (dest == null) return
        var emptyReturn = false
        if (ip == null || reprompt) {
            setState(10)
            val profileInfo = callback.fetchIp(reprompt)
            if (profileInfo != null) {
                ip = profileInfo.name
                // A version of -1 makes ip one-shot: it is copied below, then cleared.
                emptyReturn = profileInfo.version == -1
            }
            setState(3)
        }
        ip?.let { ip -> System.arraycopy(ip.toByteArray(), 0, dest, 0, ip.toByteArray().size) }

        if (emptyReturn) {
            ip = null
        }
    }

    private fun authenticate(dest: String?, reprompt: Boolean): Boolean {
        if (dest == null) return false
        // Reports 11 and 3 straight to the callback, so the state field keeps its value.
        callback.onStatus(11)
        val result = callback.checkAuth(dest, reprompt)
        callback.onStatus(3)
        return result
    }

    private fun setVerbosity(flag: Int) {
        callback.setFlag(flag)
    }

    private fun fetchPid(): Int {
        pid = callback.readStatus()
        return pid
    }

    private fun reset() {
        // Unlike OpenVpn's cleanup, this does not call e; it reports onTunReleased and clears pid,
        // so run's finally then skips e.
        callback.onTunReleased()
        pid = -1
    }

    private fun setState(s: Int) {
        if (state == s) {
            return
        }
        state = s
        // Reaching state 4 resets the reprompt counter.
        if (state == 4) {
            attempts = 0
        }
        callback.onStatus(s)
    }

    private fun notifyStopped() {
        callback.onExit()
    }

    private fun notifyConnected() {
        callback.onEngineUp()
    }

    private fun logText(text: String) {
        callback.onMessage(text)
    }

    private fun logMessage(message: String?) {
        if (message == null) return
        logText(message)
    }

    private fun logInfo(info: String?) {
        if (info == null) return
        callback.onInfo(info)
    }

    /**
     * Encodes as little-endian UTF-16 with no byte-order mark, two bytes per character in the
     * basic plane: "ab" gives 4 bytes. Null gives an empty array.
     */
    private fun toUtf16Bytes(str: String?): ByteArray {
        if (str == null) {
            return byteArrayOf()
        }
        val charset = Charset.forName("UTF-16LE")
        return str.toByteArray(charset)
    }

    private external fun n(argv: Array<String>): Int
    private external fun e(pid: Int)

    external fun c(): String?
    external fun d()
    external fun e(): String?
    external fun f(): Int
    external fun g(): Int
    external fun h()
    external fun i(): String?
    external fun j(): String?
    external fun k()
    external fun l()
    external fun m(): Int

    companion object {
        /**
         * Loads the sstpclient library when the class is initialized, before any external method
         * can be called.
         */
        init {
            System.loadLibrary("sstpclient")
        }
    }
}
