/*
 * Runs a started service that registers a receiver for connectivity changes and keeps an ongoing
 * notification while it monitors. Callers go through ServiceLauncher, which sends intents carrying
 * one of five action strings. onStartCommand maps resume and pause onto start and stop, records a
 * user pause in a static flag, and then calls startMonitoring or shutdown. The static instance is
 * set by startMonitoring and cleared by shutdown, and the launcher's isRunning and isSuspended
 * read it together with the receiver and foreground fields. onStartCommand creates the
 * notification channel first, because showNotification builds against the same channel id.
 */
package it.valrevan.autoconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.valrevan.vpnclient.R;

import unnamed.ProfileManager;
import unnamed.VpnSettings;

/**
 * Started service that watches connectivity changes for auto-connect. All control arrives as
 * intents with actions A01 to A05, which onStartCommand handles; ServiceLauncher sends them.
 */
public class AutoConnectService extends Service {
    /**
     * Points to the live service only while it monitors, so it is null before the first start and
     * after every shutdown.
     */
    private static AutoConnectService instance = null;
    /**
     * Set by the pause action and cleared by resume; while true, startMonitoring does nothing, so
     * neither a plain start nor a sticky restart brings monitoring back until resume is sent.
     */
    private static boolean userStopped = false;
    /**
     * Action strings carried by the launcher intents; the notification's stop button sends the
     * pause one.
     */
    private static final String ACTION_START = "A01";
    private static final String ACTION_STOP = "A02";
    private static final String ACTION_RESUME = "A03";
    private static final String ACTION_PAUSE = "A04";
    private static final String ACTION_ENSURE_RUNNING = "A05";

    /**
     * Created lazily in startMonitoring; shutdown only broadcasts after a receiver was registered,
     * by which time this is set.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Non-null exactly while registered for connectivity changes, which isRunning uses as its
     * test.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * True between startForeground and stopForeground; showNotification uses it to choose between
     * them and a plain notify.
     */
    private boolean foreground = false;

    /**
     * Sends a local broadcast carrying only the action, and any exception is dropped so a failed
     * broadcast cannot interrupt a start or shutdown.
     */
    private void broadcastAction(String action) {
        try {
            Intent i = new Intent(action);
            localBroadcast.sendBroadcast(i);
        } catch (Exception ex) {
        }
    }

    /**
     * The one way to start, stop and query the service.
     */
    public static final class ServiceLauncher {
        /**
         * Monitoring begins only if auto-connect is enabled, some profile is enabled and the user
         * has not paused.
         */
        public static void start(Context context) {
            Intent i = new Intent(context, AutoConnectService.class);
            i.setAction(ACTION_START);
            context.startService(i);
        }

        public static void ensureRunning(Context context) {
            Intent i = new Intent(context.getApplicationContext(), AutoConnectService.class);
            i.setAction(ACTION_ENSURE_RUNNING);
            context.startService(i);
        }

        public static void stop(Context context) {
            Intent i = new Intent(context, AutoConnectService.class);
            i.setAction(ACTION_STOP);
            context.startService(i);
        }

        /**
         * Unlike stop, pause sets userStopped, which blocks later starts until resume.
         */
        public static void pause(Context context) {
            Intent i = new Intent(context, AutoConnectService.class);
            i.setAction(ACTION_PAUSE);
            context.startService(i);
        }

        public static void resume(Context context) {
            Intent i = new Intent(context, AutoConnectService.class);
            i.setAction(ACTION_RESUME);
            context.startService(i);
        }

        /**
         * True when an instance exists but is out of the foreground, as after ensureRunning; false
         * when no instance exists.
         */
        public static boolean isSuspended() {
            try {
                if (instance != null && instance.foreground == false)
                    return true;
            } catch (Exception e) {
                //ignore
            }
            return false;
        }

        /**
         * True only while the live instance has its connectivity receiver registered.
         */
        public static boolean isRunning() {
            try {
                if (instance != null && instance.connectivityReceiver != null)
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Channels exist only on API 26 and later; the id matches the one showNotification uses.
         */
        public static void createNotificationChannel(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel nc = new NotificationChannel(AutoConnectService.class.getSimpleName() + ".status", context.getString(R.string.auto_connect_monitor), NotificationManager.IMPORTANCE_LOW);
                if ( nm != null)
                    nm.createNotificationChannel(nc);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceLauncher.createNotificationChannel(this);

        String name = null;

        // A sticky service restarted by the system receives a null intent: it starts monitoring
        // again.
        name = intent == null ? ACTION_START : intent.getAction();

        // Resume and pause only change userStopped and then continue as start and stop, so the
        // notification's stop button sets the flag and shuts down.
        if (ACTION_RESUME.equals(name)) {
            userStopped = false;
            name = ACTION_START;
        } else if (ACTION_PAUSE.equals(name)) {
            userStopped = true;
            name = ACTION_STOP;
        }

        if ( ACTION_START.equals(name)) {

            // Each failed precondition shuts down and returns START_NOT_STICKY so the system does
            // not restart the service for it.
            if ( VpnSettings.isAutoConnectDisabled(this) ) {
                shutdown();
                return Service.START_NOT_STICKY;
            }

            if ( ProfileManager.helpers.hasEnabledProfiles() == false ) {
                shutdown();
                return Service.START_NOT_STICKY;
            }

            startMonitoring();

        } else if ( ACTION_STOP.equals(name)) {
            shutdown();
            return Service.START_NOT_STICKY;
        } else if (ACTION_ENSURE_RUNNING.equals(name)) {
            // Monitoring starts only when no instance exists, then foreground is dropped, so the
            // service keeps watching with its ongoing notification removed.
            if (AutoConnectService.instance == null)
                startMonitoring();
            if (foreground == true) {
                stopForeground(true);
                foreground = false;
            }
        }

        // START_STICKY lets the system restart a killed service, which then arrives with the null
        // intent handled above.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and clears instance when the system destroys the service
        // directly.
        shutdown();
        super.onDestroy();
    }

    private void startMonitoring() {
        // While paused by the user nothing is registered or shown.
        if ( userStopped == false ) {
            if (localBroadcast == null)
                localBroadcast = LocalBroadcastManager.getInstance(this);

            instance = this;
            // Registering only once keeps repeated start commands from adding a second receiver;
            // the broadcast below is sent only on that first registration, pairing with the one in
            // shutdown.
            if (connectivityReceiver == null) {
                IntentFilter conn_filter = new IntentFilter();
                conn_filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                connectivityReceiver = new ConnectivityReceiver();
                registerReceiver(connectivityReceiver, conn_filter);

                broadcastAction("ACS.S01");
            }
            // The notification is rebuilt on every start, even when already monitoring.
            showNotification();
        }
    }

    private void shutdown() {
        // Cleared first so isRunning and isSuspended report false at once.
        instance = null;
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;

            broadcastAction("ACS.S02");
        }
        if (foreground == true ) {
            stopForeground(true);
            foreground = false;
        }

        stopSelf();
    }

    private void showNotification() {
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, AutoConnectService.class.getSimpleName() + ".status");
        notifyBuilder.setSmallIcon(R.drawable.ic_tile_auto_connect);
        notifyBuilder.setContentTitle(getString(R.string.app_name));
        notifyBuilder.setContentText(getString(R.string.auto_connect_monitor));
        notifyBuilder.setOngoing(true);
        notifyBuilder.setWhen(0L);
        // Minimum priority applies only on API 16 and later and only when the setting asks for it;
        // on API 26 and later the channel's low importance governs instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && VpnSettings.isLowPriorityNotification(this) )
            notifyBuilder.setPriority(Notification.PRIORITY_MIN);

        Intent i = new Intent(this, AutoConnectStatusActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 300000 and 300001 keep the two pending intents distinct, and
        // FLAG_UPDATE_CURRENT refreshes their extras on each call.
        PendingIntent pi = PendingIntent.getActivity(this, 300000, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifyBuilder.setContentIntent(pi);

        Intent stop = new Intent(this, AutoConnectService.class);
        // The stop button sends pause rather than stop, so monitoring stays off until resume.
        stop.setAction(ACTION_PAUSE);
        PendingIntent action = PendingIntent.getService(this, 300001, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifyBuilder.addAction(R.drawable.ic_action_stop, getString(R.string.stop), action);

        // The first call promotes the service to foreground with id 300; later calls post to that
        // same id, replacing the notification in place.
        if (foreground == false) {
            startForeground(300, notifyBuilder.build());
            foreground = true;
        }
        else {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if ( notificationManager != null)
                notificationManager.notify(300, notifyBuilder.build());
        }
    }
}
