/*
 * Passes the VPN service's local broadcasts on to a Listener. register subscribes to the state and
 * profile actions through LocalBroadcastManager. onReceive looks up the profile named in the
 * extras and picks the callback by action. unregister removes the subscription. The registered
 * flag makes repeated register or unregister calls harmless: the receiver is never added twice or
 * removed when absent.
 */
package it.valrevan.vpnservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.ConnectionState.ConnectionStatus
import unnamed.ProfileManager
import unnamed.VpnProfile2

/**
 * Receives what VpnClientService broadcasts (VCS.B01 a profile's state, VCS.B02 a profile the
 * service saved) while registered, and tells the listener.
 */
class VpnClientServiceBroadcastReceiver(private val context: Context, private val listener: Listener) :
        BroadcastReceiver() {
    private var registered = false

    interface Listener {
        fun onProfileUpdated(profile: VpnProfile2?)

        fun onStateChanged(profile: VpnProfile2?, status: ConnectionStatus)
    }

    /** Starts listening; with notifyNow the listener is told the service's state at once. */
    fun register(notifyNow: Boolean) {
        if (!registered) {
            val filter = IntentFilter(VpnClientService.BROADCAST_STATE)
            filter.addAction(VpnClientService.BROADCAST_PROFILE)
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter)
            registered = true
        }
        // This runs even when the receiver is already registered. It reads the service's static
        // current profile and state, so a caller can refresh the listener without registering
        // again.
        if (notifyNow) listener.onStateChanged(VpnClientService.currentProfile, VpnClientService.currentState)
    }

    fun unregister() {
        if (registered) LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
        registered = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing P02 extra gives a null profile, which is passed to the listener as it is.
        val profile = intent.getStringExtra("P02")?.let { ProfileManager.getProfile(it) }
        if (intent.action == VpnClientService.BROADCAST_PROFILE) listener.onProfileUpdated(profile)
        else listener.onStateChanged(profile, ConnectionStatus.values()[intent.getIntExtra("P01", 0)])
    }
}
