/*
 * Reacts to boot, app-update and connectivity broadcasts, keeping pinned shortcuts in step with
 * stored profiles and starting a VPN connection automatically. On boot or package replacement it
 * refreshes shortcuts and widgets. Then, if the VPN service is not running, it either connects the
 * first active profile or sets up auto-connect and on-demand handling; on Android O and later both
 * go through one PrepareVpnServiceActivity launch carrying extras. Connectivity changes go to
 * handleConnectivityChange, which uses lastType, currentNetwork and handled so that it acts once
 * per network change. Exceptions in either path are caught and ignored.
 */
package it.valrevan.autoconnect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build

import it.valrevan.main.ShortcutActivity
import it.valrevan.ondemand.OnDemandService
import it.valrevan.vpnclient.R
import it.valrevan.vpnservice.PrepareVpnServiceActivity
import it.valrevan.vpnservice.VpnClientService

import unnamed.VpnApplication
import unnamed.VpnSettings
import unnamed.ProfileManager
import unnamed.WifiNetwork

class ConnectivityReceiver : BroadcastReceiver() {

    /**
     * Type of the last connected network that was handled, or -1 after a disconnect or before any
     * network was seen.
     */
    private var lastType: Int = -1
    /**
     * Holds the Wi-Fi network last handled, and an empty SSID for every other network type.
     */
    private var currentNetwork = WifiNetwork("")
    /**
     * True once the current connection has been processed. It is cleared on disconnect so the next
     * connection is always handled.
     */
    private var handled = false

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                try {
                    // Refresh pinned shortcuts, disabling those whose profile no longer exists
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        // This inner catch means a missing ShortcutManager (the !! below) or a
                        // shortcut error only skips the shortcut refresh, and widgets and
                        // auto-connect still run.
                        try {
                            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
                            val updatedShortcuts = ArrayList<ShortcutInfo>()
                            val disabledIds = ArrayList<String>()
                            val enabledIds = ArrayList<String>()
                            for (info in shortcutManager!!.pinnedShortcuts) {
                                val id = info!!.id
                                // The text before the last "-" in the shortcut id is the profile
                                // id. Ids without "-" are left untouched.
                                val separator = id.lastIndexOf("-")
                                if (separator != -1) {
                                    // For example, the id "p1-3" looks up profile "p1".
                                    val profile = ProfileManager.ProfileQueries.findByUuid(id.substring(0, separator))
                                    if (profile == null) {
                                        disabledIds.add(info.id)
                                        continue
                                    }
                                    enabledIds.add(info.id)
                                    // A shortcut is enabled even when rebuildShortcut returns
                                    // null; it is just not updated.
                                    val updated = ShortcutActivity.Companion.rebuildShortcut(context, profile, info, false)
                                    if (updated != null) {
                                        updatedShortcuts.add(updated)
                                    }
                                }
                            }
                            if (updatedShortcuts.isNotEmpty()) {
                                shortcutManager.updateShortcuts(updatedShortcuts)
                            }
                            if (disabledIds.isNotEmpty()) {
                                shortcutManager.disableShortcuts(disabledIds, context.getString(R.string.shortcut_profile_deleted))
                            }
                            // Re-enabling every id whose profile exists makes a shortcut disabled
                            // on an earlier pass usable again once its profile is found.
                            if (enabledIds.isNotEmpty()) {
                                shortcutManager.enableShortcuts(enabledIds)
                            }
                        } catch (ex: Exception) {
                        }
                    }

                    VpnApplication.VpnAppCompanion.updateAllWidgets(context, 0)

                    if (!VpnClientService.VpnControl.isServiceRunning()) {
                        val startupProfile = ProfileManager.ProfileQueries.findFirstActive()
                        // A null isDisabled counts as false.
                        if (startupProfile != null && startupProfile.isDisabled != true && !VpnSettings.isAutoConnectDisabled(context)) {
                            startupProfile.connectWithUi(context, "Connecting request by auto connect (boot-up)", true)
                        } else {
                            // This branch runs when there is no usable active profile or
                            // auto-connect is turned off.
                            var prepareIntent: Intent? = null
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (!VpnSettings.isAutoConnectDisabled(context)) {
                                    if (ProfileManager.ProfileQueries.hasEnabledProfiles()) {
                                        // Records the current network and may connect a matching
                                        // profile before the prepare activity is shown.
                                        handleConnectivityChange(context)
                                        prepareIntent = Intent(context, PrepareVpnServiceActivity::class.java)
                                        prepareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        // P03 is set only in the auto-connect branch and P04 only
                                        // in the on-demand branch, so a single activity launch can
                                        // carry both requests.
                                        prepareIntent.putExtra("P03", true)
                                    }
                                }
                            } else {
                                // Before O the service is started directly, whatever the
                                // auto-connect setting.
                                AutoConnectService.ServiceLauncher.start(context)
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (!VpnSettings.isConnectOnDemandDisabled(context)) {
                                    if (ProfileManager.ProfileQueries.listFavorites().isNotEmpty()) {
                                        // Reuses the intent built for auto-connect so that only
                                        // one activity is started.
                                        if (prepareIntent == null) {
                                            prepareIntent = Intent(context, PrepareVpnServiceActivity::class.java)
                                            prepareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        }
                                        prepareIntent.putExtra("P04", true)
                                    }
                                }
                            } else {
                                OnDemandService.ServiceLauncher.start(context)
                            }
                            // Stays null below O, and on O or later when neither feature applies.
                            if (prepareIntent != null) {
                                context.startActivity(prepareIntent)
                            }
                        }
                    }
                } catch (ex: Exception) {
                }
            }
            ConnectivityManager.CONNECTIVITY_ACTION ->
                handleConnectivityChange(context)
        }
    }

    /**
     * activeNetworkInfo, the TYPE_ constants and WifiManager.connectionInfo are deprecated
     * platform APIs.
     */
    @Suppress("DEPRECATION")
    private fun handleConnectivityChange(context: Context) {
        try {
            val conMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return

            val netInfo = conMgr.activeNetworkInfo
            // With no active network, the type falls back to 0 and connected to false, so control
            // reaches the final else branch and state is reset.
            val networkType = netInfo?.type ?: 0
            val connected = netInfo?.isConnected ?: false

            if (connected && networkType == ConnectivityManager.TYPE_WIFI) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
                        as? WifiManager ?: return
                // Both SSID and BSSID go into the network key, so roaming to another access point
                // with the same SSID counts as a new network and triggers a new lookup.
                val thisNetwork = WifiNetwork(wifiManager.connectionInfo.ssid,
                        wifiManager.connectionInfo.bssid)
                if (handled && lastType == networkType && currentNetwork == thisNetwork) {
                    return
                }
                // State is saved before the auto-connect check, so turning auto-connect back on
                // later does not replay the network already seen.
                handled = true
                lastType = networkType
                currentNetwork = thisNetwork

                if (VpnSettings.isAutoConnectDisabled(context)) {
                    return
                }

                // An empty SSID cannot be matched to a profile, so no lookup is made.
                if (currentNetwork.ssid.isNotEmpty()) {
                    ProfileManager.ProfileQueries.findProfileFor(currentNetwork)
                            ?.connectWithUi(context, "Connecting request by auto connect (WiFi - ${currentNetwork.ssid})", false)
                }
            } else if (connected && networkType == ConnectivityManager.TYPE_MOBILE) {
                // Mobile and WiMAX deduplicate on type alone, as they carry no network identity.
                if (handled && lastType == networkType) {
                    return
                }
                handled = true
                lastType = networkType
                // Clearing the Wi-Fi network means a later return to the same Wi-Fi network is
                // handled again.
                currentNetwork = WifiNetwork("")

                if (VpnSettings.isAutoConnectDisabled(context)) {
                    return
                }

                ProfileManager.ProfileQueries.findFirstVisible()
                        ?.connectWithUi(context, "Connecting request by auto connect (Mobile)", false)
            } else if (connected && networkType == ConnectivityManager.TYPE_WIMAX) {
                if (handled && lastType == networkType) {
                    return
                }
                handled = true
                lastType = networkType
                currentNetwork = WifiNetwork("")

                if (VpnSettings.isAutoConnectDisabled(context)) {
                    return
                }

                ProfileManager.ProfileQueries.findFirstPinned()
                        ?.connectWithUi(context, "Connecting request by auto connect (WiMAX)", false)
            } else if (connected) {
                if (handled && lastType == networkType) {
                    return
                }
                handled = true
                lastType = networkType
                currentNetwork = WifiNetwork("")
            } else {
                // A disconnect resets all state, so reconnecting to the same network type or SSID
                // triggers auto-connect again.
                handled = false
                lastType = -1
                currentNetwork = WifiNetwork("")
            }
        } catch (ex: Exception) {
        }
    }
}
