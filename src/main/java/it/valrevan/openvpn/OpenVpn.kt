/*
 * Runs a native engine from the openvpn library on its own thread and forwards status, log,
 * traffic and state reports to a Callback. run() checks, when profile is not empty, that the
 * callback's stored user credentials belong to that profile. It then hands args to i, and on every
 * exit path it calls f on any recorded pid and then onExit. The private fill methods cache ip,
 * host and credentials in fields, ask the callback only when a value is missing or a reprompt
 * applies, and copy the result as bytes into the caller's buffer. paused and waiting are shared
 * state read and written under lock, and waitWhilePaused blocks on pauseCondition until another
 * thread clears paused.
 */
package it.valrevan.openvpn

import android.content.Context
import unnamed.ProfileInfo
import java.util.concurrent.locks.ReentrantLock

internal class OpenVpn(private val context: Context, internal val callback: Callback,
                       private val args: Array<String>, private val profile: String) : Runnable {
    /**
     * Built here but not started; the owner must start it, and run() then executes on that thread.
     */
    internal val thread = Thread(this)
    /**
     * Guards paused and waiting; pauseCondition belongs to this lock, so await and signal must
     * happen while it is held.
     */
    internal val lock: ReentrantLock = ReentrantLock()
    internal val pauseCondition = lock.newCondition()
    /**
     * Reprompt threshold for fillCredentials, taken from the version of the last fetched
     * credentials that was not -1; at 0, the first reprompt already asks the callback.
     */
    private var maxAttempts = 0
    /**
     * Counts reprompt requests in fillCredentials; setState clears it when state becomes 4.
     */
    internal var attempts = 0
    internal var ip: String? = null
    internal var host: String? = null
    internal var username: String? = null
    internal var password: String? = null
    internal var proxyUser: String? = null
    internal var proxyPassword: String? = null
    /**
     * -1 means no pid is recorded; fetchPid sets it and cleanup resets it.
     */
    private var pid = -1
    internal var paused = false
    private var waiting = false
    /**
     * Last value accepted by setState, reported again after a pause ends.
     */
    private var state = 0
    /**
     * Zero until the first sample, so the first rates are measured over the whole time since the
     * epoch and round down to zero for any realistic byte count.
     */
    private var lastSampleTime = 0L
    private var rxBytes: Long = 0
    private var rxRate: Long = 0
    private var txBytes: Long = 0
    private var txRate: Long = 0

    object Priority {
        const val LOW = 1
        const val HIGH = 2
    }

    interface Callback {
        fun onLog(message: String, level: Int): Boolean

        fun onText(text: String): Boolean

        fun onInfo(info: String): Boolean

        fun onCode(code: String, level: Int): Boolean

        fun onMessage(message: String): Boolean

        fun onEvent(event: String, level: Int, message: String, code: Int): Boolean

        fun onStatus(status: Int): Boolean

        fun onState(status: Int): Boolean

        fun onTraffic(rxBytes: Long, rxRate: Long, txBytes: Long, txRate: Long): Boolean

        fun onExit()

        fun onEngineStopped(): Boolean

        fun onTunReleased(): Boolean

        fun onEngineUp(): Boolean

        fun fetchHost(reprompt: Boolean): ProfileInfo?

        fun fetchUserCredentials(reprompt: Boolean): ProfileInfo?

        fun fetchProxyCredentials(): ProfileInfo?

        fun fetchIp(reprompt: Boolean): ProfileInfo?

        fun fetchSetting(key: String): ProfileInfo?

        fun processBytes(bytes: ByteArray): ByteArray?

        fun setFlag(flag: Int): Boolean

        fun getPid(): Int
    }

    override fun run() {
        try {
            // An empty profile skips the check. A null or mismatching result returns early but
            // still passes through finally, so onExit fires.
            if (profile.isNotEmpty()) {
                callback.onStatus(1005)

                val profileInfo = callback.fetchUserCredentials(false) ?: return
                if (profile != profileInfo.name) {
                    return
                }
            }

            i(args)
        } catch (e: Exception) {
            logText(e.toString())
        } finally {
            // f runs here only for a pid that fetchPid recorded and cleanup has not cleared.
            if (pid != -1) {
                f(pid)
            }
            onProcessExit()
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
        // Whole seconds by integer division: a sample 2500 ms after the last gives 2, and one
        // under 1000 ms gives 0, which the else branch turns into zero rates.
        val elapsed = (now - lastSampleTime) / 1000L

        if (elapsed > 0) {
            // Example: previous rxBytes 1000, new 7000 and elapsed 2 give rxRate 3000 bytes per
            // second; a counter that goes down yields a negative rate.
            this.rxRate = (rxBytes - this.rxBytes) / elapsed
            this.txRate = (txBytes - this.txBytes) / elapsed
        } else {
            this.rxRate = 0
            this.txRate = 0
        }

        // Totals and sample time are stored even for a zero-rate sample, so the next rate is
        // measured from this call.
        this.rxBytes = rxBytes
        this.txBytes = txBytes
        lastSampleTime = now

        callback.onTraffic(this.rxBytes, this.rxRate, this.txBytes, this.txRate)
    }

    private fun logDebug(message: String?) {
        if (message == null) return
        callback.onMessage(message)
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

    @Suppress("unused")
    private fun readInto(key: String?, dest: ByteArray?) {
        if (key == null) return
        if (dest == null) return
        callback.onStatus(1005)
        val profileInfo = callback.fetchSetting(key)
        callback.onStatus(1)
        // Copies the encoded bytes to the start of dest without a terminator; dest must be at
        // least that long or arraycopy throws, and bytes past the copied length keep their old
        // values.
        profileInfo?.name?.let { src -> System.arraycopy(src.toByteArray(), 0, dest, 0, src.toByteArray().size) }
    }

    private fun fillIp(dest: ByteArray?, reprompt: Boolean) {
        if (dest == null) return
        var emptyReturn = false
        // A cached ip is reused unless it is missing or reprompt is set; the 1005 and 1 statuses
        // bracket the callback call.
        if (ip == null || reprompt) {
            callback.onStatus(1005)
            val profileInfo = callback.fetchIp(reprompt)
            if (profileInfo != null) {
                ip = profileInfo.name
                // A version of -1 makes the value one-shot: it is still copied below, then cleared
                // so the next call asks the callback again.
                emptyReturn = profileInfo.version == -1
            }
            callback.onStatus(1)
        }
        // A null ip after the fetch leaves dest untouched.
        ip?.let { ip -> System.arraycopy(ip.toByteArray(), 0, dest, 0, ip.toByteArray().size) }
        if (emptyReturn) {
            ip = null
        }
    }

    private fun fillHost(dest: ByteArray?, reprompt: Boolean) {
        if (dest == null) return
        var emptyReturn = false
        // Same cache, one-shot and copy rules as fillIp, applied to host.
        if (host == null || reprompt) {
            callback.onStatus(1005)
            val profileInfo = callback.fetchHost(reprompt)
            if (profileInfo != null) {
                host = profileInfo.name
                emptyReturn = profileInfo.version == -1
            }
            callback.onStatus(1)
        }
        host?.let { host -> System.arraycopy(host.toByteArray(), 0, dest, 0, host.toByteArray().size) }
        if (emptyReturn) {
            host = null
        }
    }

    private fun fillCredentials(u: ByteArray?, p: ByteArray?, reprompt: Boolean) {
        if (u == null) return
        if (p == null) return
        var emptyReturn = false
        // Each reprompt counts, but the callback is asked to reprompt only once attempts exceeds
        // maxAttempts. Example: after credentials with version 2, the first two reprompts reuse
        // the cached pair and the third fetches with reprompt true.
        if (reprompt) ++attempts
        val reprompt2 = reprompt && attempts > maxAttempts
        if (username == null || password == null || reprompt2) {
            callback.onStatus(1005)
            val profileInfo = callback.fetchUserCredentials(reprompt2)
            if (profileInfo != null) {
                username = profileInfo.group
                password = profileInfo.name
                // On -1, maxAttempts keeps its earlier value and only the password is cleared
                // after copying; the null password then forces a fresh fetch on the next call.
                if (profileInfo.version == -1) {
                    emptyReturn = true
                } else {
                    maxAttempts = profileInfo.version
                }
            }
            callback.onStatus(1)
        }
        username?.let { username -> System.arraycopy(username.toByteArray(), 0, u, 0, username.toByteArray().size) }
        password?.let { password -> System.arraycopy(password.toByteArray(), 0, p, 0, password.toByteArray().size) }
        if (emptyReturn) {
            password = null
        }
    }

    private fun fillProxyCredentials(u: ByteArray?, p: ByteArray?) {
        if (u == null) return
        if (p == null) return
        var emptyReturn = false
        // Proxy credentials have no reprompt: once both are cached they are reused until a -1
        // version clears proxyPassword.
        if (proxyUser == null || proxyPassword == null) {
            callback.onStatus(1005)
            val profileInfo = callback.fetchProxyCredentials()
            if (profileInfo != null) {
                proxyUser = profileInfo.group
                proxyPassword = profileInfo.name
                if (profileInfo.version == -1) {
                    emptyReturn = true
                }
            }
            callback.onStatus(1)
        }
        proxyUser?.let { proxyUser -> System.arraycopy(proxyUser.toByteArray(), 0, u, 0, proxyUser.toByteArray().size) }
        proxyPassword?.let { proxyPassword -> System.arraycopy(proxyPassword.toByteArray(), 0, p, 0, proxyPassword.toByteArray().size) }
        if (emptyReturn) {
            proxyPassword = null
        }
    }

    private fun setVerbosity(flag: Int) {
        callback.setFlag(flag)
    }

    private fun fetchPid(): Int {
        pid = callback.getPid()
        return pid
    }

    private fun cleanup() {
        // Clearing pid afterwards keeps run's finally from calling f a second time for the same
        // pid.
        if (pid != -1) {
            f(pid)
        }
        callback.onTunReleased()
        pid = -1
    }

    private fun setState(s: Int) {
        // Once state is 4, a following 7 is ignored entirely.
        if (s == 7 && state == 4) {
            return
        }
        // 1001 is forwarded as `onEngineUp` without changing `state`.
        if (s == 1001) {
            callback.onEngineUp()
            return
        }
        // Repeating the current state sends nothing.
        if (state == s) {
            return
        }
        state = s
        // Reaching state 4 resets the reprompt counter used by fillCredentials.
        if (state == 4) {
            attempts = 0
        }
        // While paused, the new state is still stored, but the callback gets 1004 instead of s if
        // the worker is blocked in waitWhilePaused, and 1003 otherwise.
        if (isPaused) {
            if (isWaiting) {
                callback.onStatus(1004)
            } else {
                callback.onStatus(1003)
            }
        } else {
            callback.onStatus(s)
        }
    }

    private fun checkPause(): Boolean {
        return waitWhilePaused()
    }

    private fun notifyStopped() {
        callback.onEngineStopped()
    }

    private val isPaused: Boolean
        get() {
            try {
                // Reading under lock makes writes done by other threads under the same lock
                // visible here.
                lock.lock()
                return paused
            } finally {
                lock.unlock()
            }
        }

    private val isWaiting: Boolean
        get() {
            try {
                lock.lock()
                return waiting
            } finally {
                lock.unlock()
            }
        }

    // Returns true if paused.
    private fun waitWhilePaused(): Boolean {
        try {
            lock.lock()
            // Captures paused at entry, so the result says whether this call had to wait; the
            // field itself is false on return.
            val paused = paused
            // A loop rather than a single await: spurious wakeups and signals that leave paused
            // set go back to waiting, and each pass logs Paused and reports 1004 again. Interrupts
            // are swallowed, so only clearing paused under lock and signalling pauseCondition ends
            // the wait.
            while (this.paused) {
                try {
                    waiting = true
                    logText("Paused")

                    callback.onStatus(1004)
                    pauseCondition.await()
                } catch (ignored: InterruptedException) {

                }
            }

            // After resuming, the stored state is reported in place of the pause status.
            callback.onStatus(state)
            waiting = false
            return paused
        } finally {
            lock.unlock()
        }
    }

    private fun onProcessExit() {
        callback.onExit()
    }

    internal fun logText(text: String) {
        callback.onText(text)
    }

    private fun logMessage(message: String?) {
        if (message == null) return
        logText(message)
    }

    private fun logInfo(info: String?) {
        if (info == null) return
        callback.onInfo(info)
    }

    private fun logCode(message: String?, level: Int) {
        if (message == null) return
        callback.onCode(message, level)
    }

    @Suppress("unused")
    private fun processBytes(packet: ByteArray?): ByteArray {
        // Null input and a null callback result both become an empty array, so this method never
        // returns null.
        if (packet == null) return byteArrayOf()
        val data = callback.processBytes(packet)
        return data ?: byteArrayOf()
    }

    private external fun i(argv: Array<String>): Int
    private external fun f(pid: Int)

    external fun d(): Boolean
    external fun e(): Int
    external fun f(): String?
    external fun g(): Int
    external fun g(flag: Int)
    external fun h(): String?
    external fun j(): ByteArray?
    external fun k(): String?
    external fun l(): Int
    external fun m(): Int
    external fun n(): String?
    external fun q(): Int

    companion object {
        /**
         * Runs when the class is initialized, so the openvpn library is loaded before any external
         * method here can be called.
         */
        init {
            System.loadLibrary("openvpn")
        }
    }
}
