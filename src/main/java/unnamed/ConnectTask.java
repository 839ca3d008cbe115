package unnamed;

import android.content.Context;

import it.valrevan.vpnservice.VpnClientService;

/**
 * MainActivity's first-start task, run on its own thread: when no VPN is up and auto-connect is
 * on, connects the profile marked to connect at start-up, as the boot receiver does after a
 * reboot. The listener hears the start, the progress in percent and the end.
 */
public final class ConnectTask {
    private final Context context;

    public ConnectTask(Context context) {
        this.context = context;
    }

    public void start(Listener listener) {
        listener.onStart();
        if (!VpnClientService.VpnControl.isServiceRunning() && !VpnSettings.isAutoConnectDisabled(context)) {
            VpnProfile2 startupProfile = ProfileManager.ProfileQueries.findFirstActive();
            if (startupProfile != null) {
                startupProfile.connectWithUi(context, "Connecting request by auto connect (app start)", false);
            }
        }
        listener.onProgress(100);
        listener.onFinish();
    }
}
