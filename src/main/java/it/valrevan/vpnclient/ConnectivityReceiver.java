/*
 * Starts VPN profiles automatically when the device boots, when the app package is replaced, or
 * when network connectivity changes. A boot event schedules a connect for the boot profile if one
 * is allowed. Otherwise it starts helper services, or on Android O and later launches a
 * preparation activity with flag extras. A connectivity event compares the active network with the
 * last one seen and looks up a matching profile only when the network changed. Connects run on a
 * background ConnectTask thread that shares one lock with scheduleConnect, and a newer request
 * interrupts an older task that is still alive.
 */
package it.valrevan.vpnclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Monitor shared by scheduleConnect and every ConnectTask, so tasks check state and connect
     * one at a time; it is also the object a task waits on while polling.
     */
    private final Object lock;
    /**
     * active, lastNetworkType and lastWifi remember the last connected network, so repeated
     * broadcasts for the same network do not trigger another connect; -1 and an empty WifiId mean
     * none.
     */
    private boolean active;
    private int lastNetworkType;
    private VpnProfile.WifiId lastWifi;
    /**
     * Most recently started task, kept so the next request can interrupt it.
     */
    private ConnectTask connectTask;

    /**
     * Holds one connect request and runs it off the broadcast thread.
     */
    private class ConnectTask extends Thread {
        private Context context;
        private VpnProfile profile;
        private String reason;
        /**
         * Passed through to VpnProfile.connect; boot requests pass true, network-triggered
         * requests pass false.
         */
        private boolean force;

        ConnectTask(Context context, VpnProfile profile, String reason, boolean force) {
            this.context = context;
            this.profile = profile;
            this.reason = reason;
            this.force = force;
        }

        @Override
        public void run() {
            // Holding the lock for the whole body means scheduleConnect blocks until this task
            // either finishes or releases the lock inside wait.
            synchronized (lock) {
                // Acts only when the service is not already on this profile, or its connection is
                // going down or gone; otherwise the request is dropped.
                if (!VpnClientService.isCurrentProfile(profile)
                        || VpnClientService.getConnectionState() == VpnConnection.ConnectionState.DISCONNECTED
                        || VpnClientService.getConnectionState() == VpnConnection.ConnectionState.DISCONNECTING) {
                    if(VpnClientService.isRunning()) {
                        // wait until the running connection is going down
                        do {
                            try {
                                // wait releases the lock, which lets scheduleConnect get in and
                                // interrupt this task; the one-second timeout bounds each state
                                // check.
                                lock.wait(1000);
                            }
                            catch (InterruptedException ie) {
                                // Interrupted while waiting means a newer request replaced this
                                // one.
                                return;
                            }
                            // Service has stopped, so the loop ends and the connect goes ahead.
                            if(!VpnClientService.isRunning()) {
                                break;
                            }
                            // A state still going down keeps the loop waiting; any other state
                            // means the service is in use again, so this request gives up.
                            if(VpnClientService.getConnectionState() == VpnConnection.ConnectionState.DISCONNECTING
                                    || VpnClientService.getConnectionState() == VpnConnection.ConnectionState.DISCONNECTED) {
                                if (!VpnClientService.isRunning())
                                    break;
                            }
                            else
                                return;
                        } while (true);
                    }
                    // A newer request interrupted this one before it took the lock.
                    if (Thread.currentThread().isInterrupted())
                        return;
                    // Connects while still holding the lock, so a newer task cannot start its own
                    // checks until this call returns.
                    profile.connect(context, reason, force);
                }
            }
        }
    }

    /**
     * Replaces any previous request; the new thread starts inside the lock, so its run body cannot
     * begin until this method returns.
     */
    private void scheduleConnect(Context context, VpnProfile profile, String reason, boolean force) {
        synchronized (lock) {
            if(connectTask != null && connectTask.isAlive()) {
                connectTask.interrupt();
            }
            connectTask = new ConnectTask(context, profile, reason, force);
            connectTask.start();
        }
    }

    /**
     * Starts in the "no network seen" state, so the first connectivity broadcast always counts as
     * a change.
     */
    public ConnectivityReceiver() {
        lock = new Object();
        active = false;
        lastNetworkType = -1;
        lastWifi = new VpnProfile.WifiId("");
        connectTask = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every exception from the handling below is swallowed, so a failed lookup or system call
        // ends processing of this broadcast silently.
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
             || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                // Boot handling does nothing if the VPN service is already running.
                if(!VpnClientService.isRunning()) {
                    VpnProfile profile = VpnProfile.getBootProfile(context);
                    // The boot profile is used only when it exists, is not boot-blocked and auto
                    // connect is enabled; it is forced, unlike network-triggered connects.
                    if (profile != null && !profile.isBootConnectBlocked() && !ActivityHelper.isAutoConnectDisabled(context)) {
                        scheduleConnect(context, profile, "Connecting request by auto connect (boot-up)", true);
                    }
                    else {
                        // Fallback: before Android O the auto-connect and on-demand services are
                        // started directly, while from O onward one activity intent collects flag
                        // extras instead.
                        Intent activity = null;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // P03 marks the auto-connect case, added only if auto connect is
                            // enabled and at least one auto-connect profile exists.
                            if (!ActivityHelper.isAutoConnectDisabled(context) && VpnProfile.hasAutoConnectProfiles(context)) {
                                activity = new Intent(context, PrepareVpnServiceActivity.class);
                                activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.putExtra("P03", true);
                            }
                        }
                        else {
                            AutoConnectService.start(context);
                        }
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // P04 marks the on-demand case; the intent built for P03 is reused, so
                            // a single activity start can carry both extras.
                            if(!ActivityHelper.isOnDemandDisabled(context) && !VpnProfile.getOnDemandProfiles(context).isEmpty()) {
                                if(activity == null) {
                                    activity = new Intent(context, PrepareVpnServiceActivity.class);
                                    activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                activity.putExtra("P04", true);
                            }
                        }
                        else {
                            OnDemandService.start(context);
                        }

                        // The activity starts only if at least one of the two extras was added.
                        if(activity != null) {
                            context.startActivity(activity);
                        }
                    }
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // With no active network the type stays -1 and connected stays false, which
                    // reaches the final branch and clears the remembered state.
                    int networkType = -1;
                    boolean connected = false;
                    if (networkInfo != null) {
                        networkType = networkInfo.getType();
                        connected = networkInfo.isConnected();
                    }
                    if (connected && networkType == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            // The WiFi identity is rebuilt from the current BSSID and SSID on
                            // every broadcast so it can be compared with the last one.
                            VpnProfile.WifiId currentWifi = new VpnProfile.WifiId(wifiManager.getConnectionInfo().getBSSID(), wifiManager.getConnectionInfo().getSSID());
                            // Triggers only on a change: previously disconnected, previously
                            // another network type, or a different WiFi identity. A repeated
                            // broadcast for the same WiFi does nothing.
                            if (!active || lastNetworkType != networkType || !lastWifi.equals(currentWifi)) {
                                active = true;
                                lastNetworkType = ConnectivityManager.TYPE_WIFI;
                                lastWifi = currentWifi;
                                // Profile lookup is skipped when auto connect is disabled or the
                                // WiFi name is empty.
                                if (!ActivityHelper.isAutoConnectDisabled(context) && !lastWifi.getName().isEmpty()) {
                                    List<VpnProfile> profiles = VpnProfile.getWifiProfiles(context, lastWifi);
                                    if (!profiles.isEmpty()) {
                                        // When several profiles match this WiFi, the first one in
                                        // the returned list is used.
                                        scheduleConnect(context, profiles.get(0), "Connecting request by auto connect (WiFi - " + lastWifi.getName() + ")", false);
                                    }
                                }
                            }
                        }
                    } else if (connected && networkType == ConnectivityManager.TYPE_MOBILE) {
                        // Mobile data reacts only to a change of network type; lastWifi is cleared
                        // so a later return to WiFi counts as a change.
                        if (!active || lastNetworkType != networkType) {
                            active = true;
                            lastNetworkType = ConnectivityManager.TYPE_MOBILE;
                            lastWifi = new VpnProfile.WifiId("");
                            // Check auto-connect mobile data
                            if (ActivityHelper.isAutoConnectDisabled(context)) {
                                ActivityHelper.log("auto connect is disabled, skip event", new Object[0]);
                            } else {
                                VpnProfile profile = VpnProfile.getMobileProfile(context);
                                if (profile != null) {
                                    scheduleConnect(context, profile, "Connecting request by auto connect (Mobile)", false);
                                }
                            }
                        }
                    } else if (connected && networkType == ConnectivityManager.TYPE_WIMAX) {
                        // WiMAX follows the same rule as mobile data, with its own profile lookup.
                        if (!active || lastNetworkType != networkType) {
                            active = true;
                            lastNetworkType = ConnectivityManager.TYPE_WIMAX;
                            lastWifi = new VpnProfile.WifiId("");
                            // Check auto-connect WiMAX
                            if (!ActivityHelper.isAutoConnectDisabled(context)) {
                                VpnProfile profile = VpnProfile.getWimaxProfile(context);
                                if (profile != null) {
                                    scheduleConnect(context, profile, "Connecting request by auto connect (WiMAX)", false);
                                }
                            }
                        }
                    } else if (connected) {
                        // Other connected network types are only tracked, and no connect is
                        // scheduled for them.
                        if (!active || lastNetworkType != networkType) {
                            active = true;
                            lastNetworkType = networkType;
                            lastWifi = new VpnProfile.WifiId("");
                        }
                    } else {
                        // Disconnection resets everything, so reconnecting to the same network
                        // later triggers again, e.g. WiFi A, then no network, then WiFi A.
                        active = false;
                        lastNetworkType = -1;
                        lastWifi = new VpnProfile.WifiId("");
                    }
                }
            }
        }
        catch(Exception e) {
            // Ignore any exception
        }
    }
}
