/*
 * Runs a VPN service that keeps a minimal tunnel open carrying only the on-demand routes of
 * favorite profiles. When the worker gets a non-empty address string that falls in one of those
 * routes on an untrusted network, it hands over to the matching profile's own connection.
 * onStartCommand turns Start, Stop, Enable and Disable intents into registering a connectivity
 * receiver and starting or reconnecting a single TunnelThread, and shutdown undoes both. The
 * thread's stop, reconnect and waiting flags sit behind one lock, which the receiver and the
 * service reach through requestStop, requestReconnect, wakeAll and isWaiting.
 */
package it.valrevan.ondemand

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.Settings
import it.valrevan.certutils.CertUtils
import it.valrevan.vpnclient.R
import it.valrevan.vpnservice.PrepareVpnServiceActivity
import it.valrevan.vpnservice.VpnClientService
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.TreeSet
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import unnamed.AddressValidator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.Ipv4Prefix
import unnamed.Ipv6Prefix
import androidx.core.app.NotificationCompat
import unnamed.ProfileManager
import unnamed.VpnProfile2
import unnamed.VpnSettings
import unnamed.WifiNetwork

class OnDemandService : VpnService() {

    // ****************************************************************************
    // Trusted network checker
    // ****************************************************************************
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        /**
         * Acts only on a connected network while a live tunnel thread exists. On Wi-Fi, an
         * untrusted SSID wakes a thread parked in openTunnel so it builds the tunnel. A trusted
         * SSID makes a running thread reconnect, which drops the tunnel and parks it again. Any
         * non-Wi-Fi network counts as untrusted and also wakes it.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
                val info = manager.activeNetworkInfo ?: return
                if (!info.isConnected) {
                    return
                }

                // With no thread, or once run has returned, there is nothing to wake or reconnect.
                val thread = tunnelThread ?: return
                if (!thread.isAlive) {
                    return
                }

                if (info.type == ConnectivityManager.TYPE_WIFI) {
                    if (checkUntrustedNetwork()) {
                        if (thread.isWaiting()) {
                            thread.wakeAll()
                        }
                    } else {
                        // A parked thread is left alone; requestReconnect would only wake it, make
                        // openTunnel return null, and park it again on the next pass.
                        if (!thread.isWaiting()) {
                            thread.requestReconnect()
                        }
                    }
                } else {
                    if (thread.isWaiting()) {
                        thread.wakeAll()
                    }
                }
            }
        }
    }

    // ****************************************************************************
    // Worker thread
    // ****************************************************************************
    internal inner class TunnelThread : Thread() {
        /**
         * These three flags are read and written only while holding lock, and condition is where
         * openTunnel parks while waiting is true.
         */
        private var stopRequested = false
        private var reconnectRequested = false
        private var waiting = false
        private val lock: ReentrantLock = ReentrantLock()
        private val condition: Condition = lock.newCondition()
        /**
         * Both stay -1 until run fills them from the descriptor pair, so a stop or reconnect
         * request made before that passes -1 as controlFd.
         */
        private var socketFd = -1
        private var controlFd = -1
        /**
         * Rebuilt on every openTunnel; the sorted key copies below set the order findRouteProfile
         * scans them in.
         */
        private val routesByIpv4 = HashMap<Ipv4Prefix, VpnProfile2>()
        private val routesByIpv6 = HashMap<Ipv6Prefix, VpnProfile2>()
        private var ipv4Networks: Set<Ipv4Prefix> = TreeSet()
        private var ipv6Networks: Set<Ipv6Prefix> = TreeSet()

        /**
         * Returns the profile of the first prefix, in the TreeSet's sorted order, that contains
         * the address, or null when none does. Among overlapping prefixes, the comparison order of
         * the prefix type decides which one wins, not the prefix length as such.
         */
        private fun findRouteProfile(addr: InetAddress): VpnProfile2? {
            if (addr is Inet4Address) {
                for (pfx in ipv4Networks) {
                    if (pfx.contains(Ipv4Prefix(addr))) {
                        return routesByIpv4[pfx]
                    }
                }
            } else {
                for (pfx in ipv6Networks) {
                    if (pfx.contains(Ipv6Prefix(addr as? Inet6Address))) {
                        return routesByIpv6[pfx]
                    }
                }
            }

            return null
        }

        /**
         * Parks the thread while the current network is trusted, then builds a tunnel routing
         * every favorite profile's on-demand routes. Returns null without building anything if a
         * stop or reconnect was requested while parked, and run's loop then acts on that flag.
         */
        private fun openTunnel(): ParcelFileDescriptor? {
            lock.lock()
            try {
                // checkUntrustedNetwork is true for untrusted or unknown networks, so waiting
                // starts true only on a trusted SSID.
                waiting = !checkUntrustedNetwork()
                // Only wakeAll, requestStop or requestReconnect clear waiting. An interrupt leaves
                // it set, so the loop waits again, and the network is not rechecked after waking.
                while (waiting) {
                    try {
                        condition.await()
                    } catch (ignored: InterruptedException) {
                    }

                }

                if (reconnectRequested || stopRequested) {
                    return null
                }
            } finally {
                lock.unlock()
            }

            val builder = Builder()
            builder.addAddress("169.254.1.111", 32)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // allowBypass and addDisallowedApplication exist only from Lollipop. A package
                // absent from the device makes addDisallowedApplication throw, and that is
                // swallowed.
                builder.allowBypass()

                // Exclude Google Play Store from the tunnel
                try {
                    val playStorePkg = "com.android.vending"
                    builder.addDisallowedApplication(playStorePkg)
                } catch (ex: Exception) {
                    // Nothing to do...
                }
            }

            // Rebuild routes map
            var updateAddress = true
            // For a prefix listed by more than one favorite, the later profile in listFavorites
            // order overwrites the earlier one in the map.
            routesByIpv4.clear()
            routesByIpv6.clear()
            val favorites = ProfileManager.helpers.listFavorites()
            for (profile in favorites) {
                for (route in profile.onDemandRoutes) {
                    try {
                        if (AddressValidator.isIpv4(route.destination)) {
                            routesByIpv4[Ipv4Prefix(route.destination, route.bits)] = profile
                        } else if (AddressValidator.isIpv6(route.destination)) {
                            // Only the first IPv6 route adds the derived IPv6 address. If deriving
                            // or adding it throws, the route is still mapped and added.
                            if (updateAddress) {
                                updateAddress = false
                                try {
                                    val ipv6Addr = deriveIpv6Address()
                                    builder.addAddress(ipv6Addr, 64)
                                } catch (ignored: Exception) {
                                }
                            }
                            routesByIpv6[Ipv6Prefix(route.destination, route.bits)] = profile
                        } else {
                            // Destinations that are neither form, and routes whose prefix
                            // construction throws, skip addRoute, so the tunnel's routes match the
                            // maps. An exception from addRoute itself is not caught here and ends
                            // run through its outer catch.
                            continue
                        }
                    } catch (ignored: Exception) {
                        continue
                    }

                    builder.addRoute(route.destination, route.bits)
                }
            }

            // Fresh sorted copies replace the previous sets rather than being filled in place.
            ipv4Networks = TreeSet(routesByIpv4.keys)
            ipv6Networks = TreeSet(routesByIpv6.keys)

            // The notification and the TunnelReconnected broadcast go out before establish, on
            // every build including the first.
            showStatusNotification()
            sendAction(TunnelReconnected)

            return builder.establish()
        }

        fun isStopRequested(): Boolean {
            lock.lock()
            try {
                return stopRequested
            } finally {
                lock.unlock()
            }
        }

        /**
         * Sets the flag under the lock and wakes openTunnel if it is parked. It also passes
         * controlFd to CertUtils.a. run acts on stopRequested on its next pass.
         */
        fun requestStop() {
            lock.lock()
            try {
                stopRequested = true
                if (waiting) {
                    waiting = false
                    condition.signal()
                }

                CertUtils.a(controlFd, ByteArray(1))
            } finally {
                lock.unlock()
            }
        }

        /**
         * Same as requestStop but sets reconnectRequested. run then closes the tunnel and calls
         * openTunnel again, which rereads the network state and the favorites.
         */
        fun requestReconnect() {
            lock.lock()
            try {
                reconnectRequested = true
                if (waiting) {
                    waiting = false
                    condition.signal()
                }

                CertUtils.a(controlFd, ByteArray(1))
            } finally {
                lock.unlock()
            }
        }

        fun isWaiting() : Boolean {
            lock.lock()
            try {
                return waiting
            } finally {
                lock.unlock()
            }
        }

        /**
         * Clears waiting without setting either flag, so openTunnel goes on to build the tunnel.
         * Only run calls openTunnel, so there is a single waiter.
         */
        fun wakeAll() {
            lock.lock()
            try {
                if (waiting) {
                    waiting = false
                    condition.signalAll()
                }
            } finally {
                lock.unlock()
            }
        }

        /**
         * Reopens the tunnel when there is none and honors the stop and reconnect flags under the
         * lock. It then passes socketFd and the tunnel descriptor to CertUtils.a and acts on the
         * returned string. A null string ends the loop, an empty string repeats it, and an address
         * inside a route on an untrusted network starts that route's profile.
         */
        override fun run() {
            val fds = IntArray(2)
            if (!CertUtils.a(fds)) {
                return
            }

            // fds[0] becomes socketFd and fds[1] becomes controlFd.
            socketFd = fds[0]
            controlFd = fds[1]

            var fd: ParcelFileDescriptor? = null
            try {
                while (true) {
                    if (fd == null) {
                        fd = openTunnel()
                    }

                    lock.lock()
                    try {
                        if (stopRequested) {
                            break
                        }
                        if (reconnectRequested) {
                            reconnectRequested = false

                            // A reconnect while on-demand is disabled ends the thread instead of
                            // reopening.
                            if (VpnSettings.isConnectOnDemandDisabled(this@OnDemandService)) {
                                break
                            }

                            if (fd != null) {
                                try {
                                    fd.close()
                                } catch (ignored: Exception) {
                                }

                                fd = null
                            }

                            continue
                        }
                    } finally {
                        lock.unlock()
                    }

                    // openTunnel returns null only together with a stop or reconnect flag, and the
                    // block above consumes that flag before this line.
                    val address = CertUtils.a(socketFd, fd!!.fd)
                    if (address == null) {
                        break
                    }

                    // Parse and lookup exceptions are swallowed, and the loop carries on.
                    if (address.length > 0) {
                        try {
                            val addr: InetAddress = InetAddress.getByName(address)
                            val profile = findRouteProfile(addr)
                            if (profile != null) {
                                if (checkUntrustedNetwork()) {
                                    // With this setting on, the tunnel is closed before the
                                    // profile connects. Setting fd to null keeps the cleanup below
                                    // from closing it a second time.
                                    if (VpnSettings.isCloseTunBeforeOpen(this@OnDemandService)) {
                                        try {
                                            fd.close()
                                        } catch (ignored: Exception) {
                                        }
                                        fd = null
                                    }

                                    val reason = "Connecting request by on demand ($address)"
                                    profile.connectWithUi(this@OnDemandService, reason, false)
                                    // After handing off to the profile the thread ends and does
                                    // not restart itself.
                                    break
                                }
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                }
            } catch (ignored: Exception) {
            }

            // Runs however the loop ended. Forcing stopRequested makes isStopRequested report the
            // thread as finished, so the next Start creates a new thread.
            CertUtils.a(controlFd)
            CertUtils.a(socketFd)
            lock.lock()
            try {
                stopRequested = true
            } finally {
                lock.unlock()
            }

            if (fd != null) {
                try {
                    fd.close()
                } catch (ignored: Exception) {
                }

            }
        }
    }

    // ****************************************************************************
    // Utility functions
    // ****************************************************************************
    @SuppressLint("HardwareIds")
    private fun deriveSeedBytes(): ByteArray {
        // Default value
        val bytes = byteArrayOf(0x00, 0x16, 0x3E, 0x0A, 0x14, 0x1E)

        // Mix id with default value
        try {
            // The first six hex digits of ANDROID_ID, taken in pairs, replace bytes 3 to 5; an id
            // starting "1a2b3c" gives 0x1A, 0x2B and 0x3C. A null, short or non-hex id throws, and
            // the swallowed exception leaves the bytes not yet replaced at their defaults.
            val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            bytes[3] = Integer.parseInt(id.substring(0, 2), 16).toByte()
            bytes[4] = Integer.parseInt(id.substring(2, 4), 16).toByte()
            bytes[5] = Integer.parseInt(id.substring(4, 6), 16).toByte()
        } catch (ignored: Exception) {
        }

        return bytes
    }

    /**
     * Lays out 16 bytes: two fixed leading bytes and six zeros, then seed bytes 0 to 2, the fixed
     * pair 0xff 0xfe, then seed bytes 3 to 5. The same device id therefore always gives the same
     * address.
     */
    private fun deriveIpv6Address(): Inet6Address {
        val seedBytes = deriveSeedBytes()
        val addrBytes = ByteArray(16)
        addrBytes[0] = 0xfe.toByte()
        addrBytes[1] = 0x80.toByte()
        addrBytes[2] = 0
        addrBytes[3] = 0
        addrBytes[4] = 0
        addrBytes[5] = 0
        addrBytes[6] = 0
        addrBytes[7] = 0
        addrBytes[8] = seedBytes[0]
        addrBytes[9] = seedBytes[1]
        addrBytes[10] = seedBytes[2]
        addrBytes[11] = 0xff.toByte()
        addrBytes[12] = 0xfe.toByte()
        addrBytes[13] = seedBytes[3]
        addrBytes[14] = seedBytes[4]
        addrBytes[15] = seedBytes[5]
        return (InetAddress.getByAddress(addrBytes) as? Inet6Address)!!
    }

    /**
     * Returns false only when the SSID list is non-empty and contains the connected Wi-Fi's SSID,
     * as given by WifiNetwork. An empty list, a missing Wi-Fi manager or any exception counts as
     * untrusted. For example, with the list ["Office"], "Office" finds index 0 and returns false,
     * while any other SSID finds -1 and returns true.
     */
    private fun checkUntrustedNetwork(): Boolean {
        try {
            val ssidList = VpnSettings.getConnectOnDemandSsidList(this)
            if (ssidList.isEmpty()) {
                return true
            }

            val context = applicationContext
            val manager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return true
            val netInfo = WifiNetwork(manager.connectionInfo.ssid)
            return ssidList.indexOf(netInfo.ssid) < 0
        } catch (ignored: Exception) {
        }

        return true
    }

    // ****************************************************************************
    // Notifications
    // ****************************************************************************
    private fun showStatusNotification() {
        val builder = NotificationCompat.Builder(this, ChannelStatus)
        builder.setSmallIcon(R.drawable.ic_ondemand_active_status)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(getString(R.string.connect_on_demand_status_text))
        builder.setOngoing(true)
        builder.setOnlyAlertOnce(true)

        // The minimum priority is applied only from Jelly Bean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A hidden on-demand icon lowers only the priority. The notification is still posted,
            // because the service needs it to stay in the foreground.
            if (VpnSettings.isConnectOnDemandIconHidden(this)) {
                builder.setPriority(NotificationCompat.PRIORITY_MIN)
            }
        }

        var intent = Intent(this, OnDemandStatusActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request codes 200000 and 200001 keep this PendingIntent and the disable one distinct.
        // FLAG_UPDATE_CURRENT refreshes them when they are rebuilt.
        builder.setContentIntent(PendingIntent.getActivity(this, 200000, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        // The disable button sends DisableAction back to this service, which sets paused and shuts
        // down.
        intent = Intent(this, javaClass)
        intent.action = DisableAction
        val pendingIntent = PendingIntent.getService(this, 200001, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(R.drawable.ic_ondemand_suspend_action, getString(R.string.connect_on_demand_disable), pendingIntent)

        // The first call puts the service in the foreground under id 0xc8. Later calls repost
        // under the same id, which replaces the one notification.
        if (!foreground) {
            startForeground(0xc8, builder.build())
            foreground = true
        } else {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.notify(0xc8, builder.build())
        }
    }

    // ****************************************************************************
    // Broadcast messages and state
    // ****************************************************************************
    private fun sendAction(action: String) {
        try {
            val intent = Intent(action)
            // If localBroadcast has not been created yet, the !! throws and the broadcast is
            // silently dropped.
            localBroadcast!!.sendBroadcast(intent)
        } catch (e: Exception) {
            // Ignore
        }
    }

    // ****************************************************************************
    // Service
    // ****************************************************************************
    private var foreground = false
    private val connectivityReceiver: BroadcastReceiver = ConnectivityReceiver()
    /**
     * This flag guards unregisterReceiver, which Android rejects with an exception for a receiver
     * that is not registered.
     */
    private var receiverRegistered: Boolean = false
    /**
     * Set from a non-paused start until shutdown. A thread that ended on its own stays referenced,
     * with stopRequested true.
     */
    private var tunnelThread: TunnelThread? = null
    /**
     * Created on the first non-paused start and kept for the service's lifetime.
     */
    private var localBroadcast: LocalBroadcastManager? = null

    private fun unregisterConnectivityReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(connectivityReceiver)
            receiverRegistered = false
        }
    }

    /**
     * TunnelClosed is broadcast only when a thread reference existed. stopSelf runs every time,
     * including when onDestroy calls this.
     */
    private fun shutdown() {
        unregisterConnectivityReceiver()
        // Clearing the instance makes getInstance return null and isRunning report false.
        instance = null

        tunnelThread?.requestStop()
        if (tunnelThread != null) {
            tunnelThread = null
            sendAction(TunnelClosed)
        }

        if (foreground) {
            stopForeground(true)
            foreground = false
        }

        stopSelf()
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var action: String?
        val context = this

        // Runs on every call, before anything else, so the channel used by startForeground exists
        // on O and later.
        ServiceLauncher.createNotificationChannel(context)
        if (intent == null) {
            return Service.START_NOT_STICKY
        }

        action = intent.action
        // Enable and Disable set the process-wide paused flag and then run as Start and Stop.
        if (DisableAction == action) {
            paused = true
            action = StopAction
        } else if (EnableAction == action) {
            paused = false
            action = StartAction
        }

        if (StartAction == action) {
            // Each unmet precondition for Start (on-demand disabled, the regular VPN running, no
            // favorites) shuts the service down and returns START_NOT_STICKY.
            if (VpnSettings.isConnectOnDemandDisabled(context)) {
                shutdown()
                return Service.START_NOT_STICKY
            }

            if (VpnClientService.VpnControl.isServiceRunning()) {
                // No need to start tunnel when regular VPN is active
                shutdown()
                return Service.START_NOT_STICKY
            }

            val favorites: List<VpnProfile2> = ProfileManager.helpers.listFavorites()
            if (favorites.isEmpty()) {
                shutdown()
                return Service.START_NOT_STICKY
            }

            // A non-null prepare result means VPN consent has not been granted. The prepare
            // activity is launched and the service returns without shutting down.
            if (prepare(context) != null) {
                var prepareIntent = Intent(applicationContext, PrepareVpnServiceActivity::class.java)
                prepareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                prepareIntent.putExtra("P04", true)
                applicationContext.startActivity(prepareIntent)
                return Service.START_NOT_STICKY
            }

            // While paused, only the receiver is removed; an existing thread keeps running and
            // START_STICKY is returned.
            if (paused) {
                unregisterConnectivityReceiver()
            } else {
                if (!receiverRegistered) {
                    val filter = IntentFilter()
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    registerReceiver(connectivityReceiver, filter)
                    receiverRegistered = true
                }

                if (localBroadcast == null) {
                    localBroadcast = LocalBroadcastManager.getInstance(this)
                }

                instance = this
                var thread = tunnelThread
                // A live thread is told to reconnect, which rebuilds its routes. A missing or
                // finished thread is replaced by a new one.
                action = if ((thread != null) && !thread.isStopRequested()) {
                    thread.requestReconnect()
                    TunnelReconnected
                } else {
                    thread = TunnelThread()
                    tunnelThread = thread
                    thread.start()
                    TunnelStarted
                }

                sendAction(action)
                showStatusNotification()
            }
        } else if (StopAction == action) {
            shutdown()
            return Service.START_NOT_STICKY
        }

        // Successful starts and unrecognized actions end here as START_STICKY.
        return Service.START_STICKY
    }

    companion object {
        const val EnableAction = "A03"
        const val DisableAction = "A04"
        const val StartAction = "A01"
        const val StopAction = "A02"

        private const val TunnelStarted = "ODS.S01"
        private const val TunnelClosed = "ODS.S02"
        private const val TunnelReconnected = "ODS.S03"

        private const val ChannelStatus = "OnDemandService.status"

        /**
         * Kept in the companion, so paused survives across service objects within the process.
         */
        private var instance: OnDemandService? = null
        private var paused = false

        fun getInstance(): OnDemandService? {
            return instance
        }
    }

    /**
     * Lets other code reach the service, each launcher sending one of the action strings through
     * startService.
     */
    object ServiceLauncher {
        @JvmStatic
        fun createNotificationChannel(context: Context) {
            // Notification channels exist only from O, and this one uses IMPORTANCE_LOW.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                val channel = NotificationChannel(ChannelStatus, context.getString(R.string.connect_on_demand_status_text), NotificationManager.IMPORTANCE_LOW)
                manager?.createNotificationChannel(channel)
            }
        }

        /**
         * True while an instance is set and holds a thread reference, even one whose run has
         * already returned.
         */
        @JvmStatic
        fun isRunning(): Boolean {
            val service = getInstance()
            return service?.tunnelThread != null
        }

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, OnDemandService::class.java)
            intent.action = StartAction
            context.startService(intent)
        }

        /**
         * Sends EnableAction, which clears paused before the service handles it like StartAction.
         */
        @JvmStatic
        fun reconnect(context: Context) {
            val intent = Intent(context, OnDemandService::class.java)
            intent.action = EnableAction
            context.startService(intent)
        }

        /**
         * Sends StopAction, which shuts the service down without changing paused.
         */
        @JvmStatic
        fun stop(context: Context) {
            val intent = Intent(context, OnDemandService::class.java)
            intent.action = StopAction
            context.startService(intent)
        }
    }
}
