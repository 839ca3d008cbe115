/*
 * onStartCommand turns each intent into a call on the current Session. The Session owns the
 * ProxyConnection, the sandbox binding, the tun and the state. Engine reports are moved to the
 * main thread through post. Prompts go out to ServiceDialogActivity and come back as intents that
 * are matched against the one pending request. The companion holds the running instance, so
 * VpnControl's getters read that session's data, and its helpers build the intents onStartCommand
 * handles.
 */
package it.valrevan.vpnservice

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import it.valrevan.vpnclient.R
import it.valrevan.vpnclient.ServiceDialogActivity
import unnamed.ConnectionState.ConnectionStatus
import unnamed.Ipv4Prefix
import unnamed.Ipv4Route
import unnamed.Ipv6Prefix
import unnamed.Ipv6Route
import unnamed.ProfileInfo
import unnamed.ProfileManager
import unnamed.ProxyConnection
import unnamed.ProxyService
import unnamed.VpnProfile2
import java.net.Inet6Address
import java.net.InetAddress
import java.util.ArrayList
import java.util.TreeSet

/**
 * The VPN service. It runs one profile at a time: it listens on a ProxyConnection, binds the
 * sandbox service registered for the profile's type (ProfileManager.profileToService) and hands it
 * the engine's arguments and the connection's name (ProxyService.MessageSender). It builds the tun
 * from the addresses, routes, DNS servers and search domains the engine reports, asks the user
 * (ServiceDialogActivity) for what the engine asks and the profile does not hold, and keeps the
 * profile's state, which it shows in its notification and broadcasts (VCS.B01). The profile's
 * actions (VpnProfile2.ACTION_*) and the prompts' answers reach it as intents; VpnControl is what
 * the rest of the app reads.
 */
class VpnClientService : VpnService() {
    /**
     * Engine callbacks are posted here, so the session's lists and request fields are changed on
     * the main thread, like the calls from onStartCommand.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The one active session, or null. Replacing or finishing it turns later callbacks of the old
     * session into no-ops through post and the session === this checks.
     */
    private var session: Session? = null

    override fun onCreate() {
        super.onCreate()
        // Published for VpnControl's static getters; it is cleared in onDestroy, so they report no
        // session once the service is gone.
        instance = this
    }

    override fun onDestroy() {
        // finish rather than stop: the session is ended at once instead of asking the engine to
        // disconnect.
        session?.finish()
        instance = null
        super.onDestroy()
    }

    override fun onRevoke() {
        // When the system revokes the VPN, the engine is asked to stop rather than the session
        // being dropped at once.
        session?.stop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val profile = intent?.getStringExtra("P01")?.let { ProfileManager.getProfile(it) }
        // Commands apply to the running session only when the intent names its profile or none.
        // For example, DISCONNECT for profile B while A runs finds current null and does nothing.
        val current = session?.takeIf { profile == null || it.profile == profile }
        when (intent?.action) {
            // A connect for the profile already running is ignored. For another profile, the old
            // session is finished at once, without a graceful disconnect, before the new one
            // starts.
            ACTION_CONNECT -> if (profile != null && session?.profile != profile) {
                session?.finish()
                session = Session(profile, intent.getStringExtra("P02"))
                session?.start()
            }
            VpnProfile2.ACTION_DISCONNECT -> current?.stop()
            VpnProfile2.ACTION_PAUSE -> current?.connection?.pause()
            VpnProfile2.ACTION_RESUME -> current?.connection?.resume()
            // The engine is restarted with arguments freshly computed from the profile.
            VpnProfile2.ACTION_RECONNECT -> current?.connection?.restart(current.profile.getEngineArgs(this))
            VpnProfile2.ACTION_CANCEL_REQUEST -> current?.stop()
            VpnProfile2.ACTION_TRUST_SERVER -> current?.trust(intent.getBooleanExtra("P03", true),
                    intent.getBooleanExtra("P04", true))
            ACTION_CREDENTIALS -> current?.credentials(intent.getStringExtra("P03"), intent.getStringExtra("P04"),
                    intent.getStringExtra("P05"), intent.getBooleanExtra("P06", false))
            ACTION_GROUP -> current?.group(intent.getStringExtra("P03"))
            // With no session running, this action sends the user to pick a profile through
            // startAlwaysOnSelect.
            SERVICE_INTERFACE -> if (session == null) ServiceDialogActivity.startAlwaysOnSelect(this)
        }
        // Any intent that leaves no session stops the service. START_NOT_STICKY keeps the system
        // from restarting it with no intent.
        if (session == null) stopSelf()
        return START_NOT_STICKY
    }

    private fun broadcast(intent: Intent) {
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * One connection of one profile: the link to its sandbox and what the engine reported. The
     * link's reports arrive on its thread and are handled on the main thread; reports of a session
     * that is no longer the service's are dropped.
     */
    private inner class Session(val profile: VpnProfile2, val reason: String?) : ProxyConnection.Listener,
            ServiceConnection {
        var connection: ProxyConnection? = null
        /**
         * The last status passed to setStatus; VpnControl.currentState reads it.
         */
        var state = ConnectionStatus.DISCONNECTED
        private var bound = false
        private var tun: ParcelFileDescriptor? = null
        /**
         * Set by stop, so finish knows the end was asked for and shows no engine message.
         */
        private var stopping = false
        /**
         * The last text from onEngineMessage or the tun error; it is shown as a toast when the
         * session ends without stop.
         */
        private var message: String? = null
        /**
         * Set by onResolve and then replaced by the text built in onResolveDone; it goes into the
         * prompts' messages.
         */
        var host: String? = null
        val addresses = ArrayList<String>()
        /**
         * TreeSets keep the routes sorted and drop those their ordering finds equal.
         */
        val routes = TreeSet<Ipv4Route>()
        val routes6 = TreeSet<Ipv6Route>()
        /**
         * Routes the VpnService.Builder rejected on the last establish; the list is cleared each
         * time.
         */
        val unsupported = ArrayList<String>()
        val dnsServers = ArrayList<String>()
        val searchDomains = ArrayList<String>()
        /** The request the user is asked about, its kind (prompt type) and what it concerns. */
        private var request = -1
        /**
         * requestType decides which answer method may reply. It is not reset after an answer; a
         * repeated answer is stopped by request being -1.
         */
        private var requestType = 0
        private var requestSubject: String? = null

        private fun post(action: () -> Unit) {
            // The check runs when the action executes, not when it is posted. Reports that arrive
            // after this session was replaced or finished are dropped.
            handler.post { if (session === this) action() }
        }

        fun start() {
            setStatus(ConnectionStatus.CONNECTING)
            // The link's name is "vcs." plus the profile id, the same name sent to the sandbox in
            // onServiceConnected, so both ends meet. Its thread starts before the binding.
            connection = ProxyConnection(this, "vcs." + profile.uuid, ProxyConnection.Mode.b).also { it.thread.start() }
            // The sandbox class is looked up by the profile's runtime class. No entry, or a
            // bindService that returns false, ends the session at once.
            val sandbox = ProfileManager.getInstance()!!.profileToService[profile.javaClass]
            bound = sandbox != null && bindService(Intent(this@VpnClientService, sandbox), this, BIND_AUTO_CREATE)
            if (!bound) finish()
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            if (session !== this) return
            // The sandbox gets the engine arguments and the link name through the binder's
            // Messenger. If sending fails, the session ends.
            if (!ProxyService.MessageSender.sendMessage(Messenger(binder), "vcs." + profile.uuid,
                            profile.getEngineArgs(this@VpnClientService), "")) finish()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Cleared first, so finish skips unbindService. Only the current session is finished
            // when the sandbox's process goes away.
            bound = false
            if (session === this) finish()
        }

        /** Asks the engine to stop; a request the user was asked about is answered with nothing. */
        fun stop() {
            stopping = true
            val link = connection
            // With no link, or a disconnect request that fails, the session ends at once.
            // Otherwise the engine is left to stop and report its exit, which calls finish.
            if (link == null || !link.disconnect()) {
                finish()
                return
            }
            // A pending prompt is answered with only its id, so the engine does not keep waiting
            // on a dialog while it stops.
            answer { link.reply(it) }
        }

        /** Ends the session at once: the link, the sandbox, the tun, the notification. */
        fun finish() {
            connection?.close()
            connection = null
            if (bound) unbindService(this)
            bound = false
            closeTun()
            // This runs even for a session that is no longer current, so the profile's listener
            // and the broadcasts see the end; the notification part of setStatus is skipped for
            // it.
            setStatus(ConnectionStatus.DISCONNECTED)
            // Only the current session clears the service. A replaced session that finishes later
            // must not stop the service its successor runs in.
            if (session === this) {
                session = null
                // An engine message is shown only when the end was not asked for through stop.
                if (!stopping) message?.let { Toast.makeText(this@VpnClientService, it, Toast.LENGTH_LONG).show() }
                stopForeground(true)
                stopSelf()
            }
        }

        private fun closeTun() {
            try {
                // Close errors are ignored; the field is cleared in any case, so a tun is closed
                // once.
                tun?.close()
            } catch (ignored: Exception) {
            }
            tun = null
        }

        fun setStatus(status: ConnectionStatus) {
            state = status
            profile.stateListener.status = status
            // On CONNECTED, the last-use time is saved with the profile and BROADCAST_PROFILE goes
            // out before the state broadcast.
            if (status == ConnectionStatus.CONNECTED) {
                profile.usageTimestamp = System.currentTimeMillis()
                profile.save(this@VpnClientService)
                broadcast(Intent(BROADCAST_PROFILE).putExtra("P02", profile.uuid))
            }
            // The status goes out as its ordinal, the same kind of index onEngineStatus decodes
            // with ConnectionStatus.values().
            broadcast(Intent(BROADCAST_STATE).putExtra("P01", status.ordinal).putExtra("P02", profile.uuid))
            // DISCONNECTED posts no notification; finish removes it with stopForeground.
            if (session === this && status != ConnectionStatus.DISCONNECTED) {
                startForeground(NOTIFICATION_ID, notification(status))
            }
        }

        private fun notification(status: ConnectionStatus): android.app.Notification {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // From Android O, each profile gets its own channel and group keyed by its uuid;
            // creating an existing one again only updates it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannelGroup(NotificationChannelGroup(profile.uuid, profile.name))
                manager.createNotificationChannel(NotificationChannel(profile.uuid, getString(R.string.vpn_status_channel),
                        NotificationManager.IMPORTANCE_LOW).apply { group = profile.uuid })
            }
            // MainActivity is targeted by class name, with the profile id in P01.
            val open = Intent().setClassName(this@VpnClientService, "it.valrevan.main.MainActivity")
                    .putExtra("P01", profile.uuid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return NotificationCompat.Builder(this@VpnClientService, profile.uuid)
                    .setSmallIcon(R.drawable.ic_vpn_notification)
                    .setContentTitle(profile.name)
                    .setContentText(getResources().getStringArray(R.array.vpn_status_names)[status.ordinal])
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(PendingIntent.getActivity(this@VpnClientService, 0, open,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    .build()
        }

        /** Answers the request the user was asked about, once. */
        private fun answer(reply: (Int) -> Unit) {
            // request is -1 when nothing is pending, so a late or repeated answer from a dialog is
            // dropped.
            if (request < 0) return
            val id = request
            request = -1
            reply(id)
        }

        private fun ask(id: Int, type: Int, subject: String?, prompt: () -> Unit) {
            // The request is stored before the prompt is shown, so the answer intent can be
            // matched to it.
            request = id
            requestType = type
            requestSubject = subject
            prompt()
        }

        fun credentials(first: String?, second: String?, third: String?, save: Boolean) {
            val link = connection ?: return
            // The answer is shaped by the pending kind. For PASSWORD, first is the password and
            // second the user name, falling back to the profile's. The last ProfileInfo value is 0
            // when saved and -1 otherwise. Kinds not listed here are left unanswered.
            when (requestType) {
                PASSWORD -> {
                    if (save) {
                        profile.setPassword(first)
                        profile.save(this@VpnClientService)
                    }
                    answer { link.reply(it, ProfileInfo(second ?: profile.username ?: "", first ?: "", if (save) 0 else -1)) }
                }
                USERNAME -> answer { link.reply(it, ProfileInfo(first ?: "", if (save) 0 else -1)) }
                PROXY -> answer { link.reply(it, ProfileInfo(second ?: "", third ?: "", if (save) 0 else -1)) }
            }
        }

        fun trust(accepted: Boolean, remember: Boolean) {
            val link = connection ?: return
            // Only a pending trust question is answered; otherwise the intent is ignored.
            if (requestType != TRUST) return
            if (accepted && remember) {
                // The certificate text is stored, so a later onCheckAuth with the same text and
                // flag unset is accepted without asking.
                profile.setString(SERVER_CERTIFICATE, requestSubject)
                profile.save(this@VpnClientService)
            }
            answer { link.reply(it, accepted) }
        }

        fun group(name: String?) {
            val link = connection ?: return
            if (requestType == GROUP) answer { link.reply(it, name) }
        }

        /**
         * For a numeric address, InetAddress.getByName parses it; the class of the result picks
         * IPv6 or IPv4.
         */
        private fun prefix(network: String, length: Int) = InetAddress.getByName(network).let {
            if (it is Inet6Address) Ipv6Prefix(network, length) else Ipv4Prefix(network, length)
        }

        private fun establish(mtu: Int): ParcelFileDescriptor? {
            // The tun is built each time from everything reported so far in this session.
            val builder = this@VpnClientService.Builder().setSession(profile.name)
            // An mtu of 0 or less leaves the builder's default.
            if (mtu > 0) builder.setMtu(mtu)
            for (address in addresses) {
                builder.addAddress(address.substringBefore('/'), address.substringAfter('/').toInt())
            }
            unsupported.clear()
            // IPv4 and IPv6 routes go through one loop as prefix text split at '/'. A route the
            // builder rejects is added to unsupported instead of failing the tun.
            for (route in routes.map { it.prefix.toString() } + routes6.map { it.prefix.toString() }) {
                try {
                    builder.addRoute(route.substringBefore('/'), route.substringAfter('/').toInt())
                } catch (e: IllegalArgumentException) {
                    unsupported.add(route)
                }
            }
            for (server in dnsServers) builder.addDnsServer(server)
            for (domain in searchDomains) builder.addSearchDomain(domain)
            // establish returns null when the app lacks VPN consent; onTunRequest passes that on
            // to the engine.
            return builder.establish()
        }

        // The engine's reports.

        override fun onEngineMessage(text: String) = post { message = text }

        /**
         * State, flag and traffic reports are not used on this end.
         */
        override fun onEngineState(value: Int) {
        }

        override fun onEngineFlag(value: Int) {
        }

        override fun onEngineTraffic(first: Long, second: Long, third: Long, fourth: Long) {
        }

        /**
         * The engine's exit ends the session, whether or not stop asked for it.
         */
        override fun onEngineExit() = post { finish() }

        override fun onEngineStatus(conn: ProxyConnection, first: Int, second: Int) = post {
            // The first value is taken as a ConnectionStatus ordinal.
            setStatus(ConnectionStatus.values()[first])
        }

        /**
         * When the engine lets the tun go, this end closes its descriptor as well.
         */
        override fun onTunReleased(conn: ProxyConnection, first: Int, second: Int) = post { closeTun() }

        override fun onEngineUp(conn: ProxyConnection, first: Int, second: Int) {
        }

        override fun onLease(conn: ProxyConnection, first: Int, second: Int) {
        }

        override fun onResolve(conn: ProxyConnection, id: Int, text: String, value: Int) = post { host = text }

        override fun onDnsServer(conn: ProxyConnection, id: Int, text: String) = post { dnsServers.add(text) }

        override fun onSearchDomain(conn: ProxyConnection, id: Int, text: String) = post { searchDomains.add(text) }

        /**
         * Stored as "text/value" for establish to split again.
         */
        override fun onAddress(conn: ProxyConnection, id: Int, text: String, value: Int) = post { addresses.add("$text/$value") }

        /**
         * An empty gateway becomes null; the type of the prefix picks the IPv4 or IPv6 set.
         */
        override fun onRoute(conn: ProxyConnection, id: Int, first: String, second: Int, third: String, fourth: Int) = post {
            val gateway = third.takeIf { it.isNotEmpty() }
            when (val network = prefix(first, second)) {
                is Ipv4Prefix -> routes.add(Ipv4Route(network, gateway, fourth))
                is Ipv6Prefix -> routes6.add(Ipv6Route(network, gateway, fourth))
            }
        }

        override fun onResolveDone(conn: ProxyConnection, id: Int, first: String, second: Int, third: String, fourth: String,
                       fifth: Int, sixth: String) = post { host = "$first ($third:$second)" }

        // The engine's requests.

        override fun onCheckAuth(id: Int, text: String, flag: Boolean) = post {
            // A certificate equal to the remembered one is accepted without a prompt unless flag
            // is set. Anything else asks the user, with host in the message.
            if (!flag && text == profile.getString(SERVER_CERTIFICATE)) connection?.reply(id, true)
            else ask(id, TRUST, text) {
                ServiceDialogActivity.startConfirmDialog(this@VpnClientService, profile,
                        getString(R.string.vpn_trust_title), getString(R.string.vpn_trust_message, host, text), true)
            }
        }

        override fun onFetchCredentials(id: Int, flag: Boolean) = post {
            val password = profile.password
            // A stored, non-empty password answers at once with save value 0. When flag is set or
            // no password is stored, a prompt opens, and it asks for the user name too when the
            // profile has none.
            if (!flag && !password.isNullOrEmpty()) connection?.reply(id, ProfileInfo(profile.username ?: "", password, 0))
            else ask(id, PASSWORD, null) {
                ServiceDialogActivity.startPasswordDialog(this@VpnClientService, profile, host,
                        profile.username.isNullOrEmpty(), true)
            }
        }

        /**
         * IP and host requests are answered with nothing.
         */
        override fun onFetchIp(id: Int, flag: Boolean) = post { connection?.reply(id, null as ProfileInfo?) }

        override fun onFetchHost(id: Int, flag: Boolean) = post { connection?.reply(id, null as ProfileInfo?) }

        override fun onRequestCredentials(id: Int, first: String, second: String, third: String) = post {
            ask(id, USERNAME, first) {
                ServiceDialogActivity.startUsernameDialog(this@VpnClientService, profile, first, null, third, second)
            }
        }

        override fun onFetchProxyCredentials(conn: ProxyConnection, id: Int) = post {
            ask(id, PROXY, null) {
                ServiceDialogActivity.startProxyAuthDialog(this@VpnClientService, profile, host, host, true, true)
            }
        }

        /**
         * Byte-processing requests are answered with null.
         */
        override fun onProcessBytes(conn: ProxyConnection, id: Int, data: ByteArray?) = post { conn.reply(id, null) }

        override fun onTunRequest(conn: ProxyConnection, id: Int, first: Int, second: Int, flag: Boolean, data: ByteArray?) = post {
            // Any earlier tun is closed before a new one is built, so at most one descriptor is
            // held.
            closeTun()
            tun = try {
                establish(first)
            } catch (e: Exception) {
                message = e.toString()
                null
            }
            conn.replyTun(id, tun)
        }

        override fun onChooseGateway(id: Int, list: ArrayList<String>?) = post {
            // With no list, the engine gets null at once. Otherwise the user's choice comes back
            // through ACTION_GROUP.
            if (list == null) connection?.reply(id, null)
            else ask(id, GROUP, null) { ServiceDialogActivity.startGroupSelectDialog(this@VpnClientService, profile, list) }
        }

        // The sandbox's commands: not sent to this end.

        override fun onRun(value: Int) {
        }

        override fun onAttach(conn: ProxyConnection) {
            // Not posted: the sandbox's attach is acknowledged wherever the link calls this, even
            // for a session that is no longer current.
            conn.ready(1)
        }

        override fun onDisconnect(conn: ProxyConnection) {
        }

        override fun onPause(conn: ProxyConnection) {
        }

        override fun onResume(conn: ProxyConnection) {
        }

        override fun onReconnect(conn: ProxyConnection) {
        }

        override fun onRestart(conn: ProxyConnection, args: Array<String>?) {
        }
    }

    /**
     * Every getter reads through instance, so without a created service they return null, empty
     * text or DISCONNECTED.
     */
    companion object VpnControl {
        const val ACTION_CONNECT = "VCS.A01"
        const val ACTION_CREDENTIALS = "VCS.A08"
        const val ACTION_GROUP = "VCS.A09"
        const val BROADCAST_STATE = "VCS.B01"
        const val BROADCAST_PROFILE = "VCS.B02"
        private const val NOTIFICATION_ID = 200
        /** The option key under which a profile keeps the server certificate the user trusted. */
        const val SERVER_CERTIFICATE = 100050
        // the prompts' kinds: ServiceDialogActivity's types
        private const val PASSWORD = 1
        private const val PROXY = 3
        private const val USERNAME = 4
        private const val TRUST = 6
        private const val GROUP = 9
        /**
         * Set in onCreate and cleared in onDestroy.
         */
        private var instance: VpnClientService? = null

        private val session get() = instance?.session

        @JvmStatic
        val currentProfile: VpnProfile2?
            get() = session?.profile

        @JvmStatic
        val currentState: ConnectionStatus
            get() = session?.state ?: ConnectionStatus.DISCONNECTED

        @JvmStatic
        fun isServiceRunning(): Boolean = instance != null

        /** Whether a profile is connected or on its way (anything but disconnected). */
        @JvmStatic
        fun isTunnelRunning(): Boolean = currentState != ConnectionStatus.DISCONNECTED

        @JvmStatic
        fun isTunnelPaused(): Boolean = currentState == ConnectionStatus.PAUSED

        /**
         * A null profile never matches, even when no session runs.
         */
        @JvmStatic
        fun isSameProfile(profile: VpnProfile2?): Boolean = profile != null && profile == currentProfile

        /**
         * Joins the chosen collection one entry per line, using each entry's toString; with no
         * session it gives an empty string.
         */
        private fun summary(part: (Session) -> Collection<Any>) = session?.let(part)?.joinToString("\n") ?: ""

        @JvmStatic
        val routesSummary: String
            get() = summary { it.routes }

        /** The routes the tun could not take. */
        @JvmStatic
        val routesWithUnsupported: String
            get() = summary { it.unsupported }

        @JvmStatic
        val addressesSummary: String
            get() = summary { it.addresses }

        @JvmStatic
        val ipv6RoutesSummary: String
            get() = summary { it.routes6 }

        @JvmStatic
        val dnsServers: String
            get() = summary { it.dnsServers }

        @JvmStatic
        val searchDomains: String
            get() = summary { it.searchDomains }

        /**
         * Every command names its profile in P01, so onStartCommand applies it only to that
         * profile's session.
         */
        private fun command(context: Context, action: String, profile: VpnProfile2) =
                Intent(context, VpnClientService::class.java).setAction(action).putExtra("P01", profile.uuid)

        /** Connects the profile; Android's VPN consent must have been given (PrepareVpnServiceActivity). */
        @JvmStatic
        fun start(context: Context, profile: VpnProfile2, reason: String?) {
            // The reason travels in P02 into the new Session. A connect that creates no session
            // leaves the service to stop itself.
            context.startService(command(context, ACTION_CONNECT, profile).putExtra("P02", reason))
        }

        /**
         * Answers the prompt the service asked for: a password (first, with the user name in
         * second when it was asked too), a user name (first) or a proxy login (second and third);
         * a password is saved with the profile when save is set.
         */
        @JvmStatic
        fun provideCredentials(context: Context, profile: VpnProfile2, first: String?, second: String?,
                               third: String?, save: Boolean) {
            // Which of the three strings is read depends on the kind of prompt pending in the
            // session, not on this call.
            context.startService(command(context, ACTION_CREDENTIALS, profile).putExtra("P03", first)
                    .putExtra("P04", second).putExtra("P05", third).putExtra("P06", save))
        }

        /** Answers the question whether to trust the server's certificate, and to keep trusting it. */
        @JvmStatic
        fun provideConfirmation(context: Context, profile: VpnProfile2, accepted: Boolean, remember: Boolean) {
            context.startService(command(context, VpnProfile2.ACTION_TRUST_SERVER, profile).putExtra("P03", accepted)
                    .putExtra("P04", remember))
        }

        @JvmStatic
        fun provideGroup(context: Context, profile: VpnProfile2, group: String?) {
            // A group sent while no group prompt is pending is ignored.
            context.startService(command(context, ACTION_GROUP, profile).putExtra("P03", group))
        }
    }
}
