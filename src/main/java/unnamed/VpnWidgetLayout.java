/*
 * Builds a home-screen widget's remote views from its configuration. The theme picks the layout
 * and the icon set. Then the configured target, and its connection status when it exists, pick the
 * label, the button icon and the PendingIntent the button fires. Without a target the whole widget
 * opens the configuration screen. With a target, tapping the widget frame opens the main activity
 * and tapping the button runs the action for the current status. The intents come from the static
 * builders of the provider base class.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import it.valrevan.vpnclient.R;

import unnamed.WidgetConfigActivity.WidgetConfig;

public abstract class VpnWidgetLayout extends VpnWidgetProvider {
    @Override
    public final RemoteViews buildRemoteViews(Context context, WidgetConfig config) {
        // Each of these finals is assigned once in every theme branch.
        final int layoutRes;
        final int connectResId;
        final int busyResId;
        final int connectedResId;
        final int pausedResId;
        final int alertResId;

        // SHORTCUT has its own layout and icons. DARK and every other theme use one drawable for
        // busy, connected and alert.
        if (config.theme == WidgetConfig.Theme.SHORTCUT) {
            layoutRes = R.layout.widget_shortcut;
            connectResId = R.mipmap.ic_shortcut_disconnected;
            busyResId = R.mipmap.ic_shortcut_busy;
            connectedResId = R.mipmap.ic_shortcut_connected;
            pausedResId = R.mipmap.ic_shortcut_paused;
            alertResId = R.mipmap.ic_shortcut_alert;
        } else if (config.theme == WidgetConfig.Theme.DARK) {
            layoutRes = R.layout.widget_dark;
            connectResId = R.drawable.ic_widget_connect_dark;
            busyResId = R.drawable.ic_widget_disconnect_dark;
            connectedResId = R.drawable.ic_widget_disconnect_dark;
            pausedResId = R.drawable.ic_widget_resume_dark;
            alertResId = R.drawable.ic_widget_disconnect_dark;
        } else {
            layoutRes = R.layout.widget_light;
            connectResId = R.drawable.ic_widget_connect_light;
            busyResId = R.drawable.ic_widget_disconnect_light;
            connectedResId = R.drawable.ic_widget_disconnect_light;
            pausedResId = R.drawable.ic_widget_resume_light;
            alertResId = R.drawable.ic_widget_disconnect_light;
        }

        final RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
        PendingIntent target = null;

        // No target: fixed text, the connect icon, and the frame opens the configuration activity.
        // The button gets no click intent of its own.
        if (config.target == null) {
            views.setTextViewText(R.id.widget_name, "The VPN not exist!");
            views.setInt(R.id.widget_button, "setImageResource", connectResId);
            target = getActionPendingIntent(context, config);
            views.setOnClickPendingIntent(R.id.widget_frame, target);
        } else {
            views.setTextViewText(R.id.widget_name,
                    TextUtils.isEmpty(config.target.name)
                            ? config.target.name
                            : config.target.name);
            // The button frame is shown only when a target exists; otherwise the layout's own
            // visibility stays.
            views.setInt(R.id.widget_button_frame, "setVisibility", View.VISIBLE);
            // The frame opens the main activity with an empty initial name, while the button gets
            // the status-specific action below.
            views.setOnClickPendingIntent(R.id.widget_frame, VpnWidgetProvider.getActivityPendingIntent(context, config, ""));

            ConnectionState.ConnectionStatus state = config.target.stateListener.getStatus();
            switch (state) {
                // The certificate and password requests both show the alert icon, and a tap sends
                // a service intent.
                case SAVE_SERVER_CERT_REQUEST: {
                    views.setInt(R.id.widget_button, "setImageResource", alertResId);
                    target = getSaveCertPendingIntent(context, config);
                    break;
                }
                case PWD_REQUEST: {
                    views.setInt(R.id.widget_button, "setImageResource", alertResId);
                    target = getPasswordPendingIntent(context, config);
                    break;
                }
                case CONNECTED: {
                    views.setInt(R.id.widget_button, "setImageResource", connectedResId);
                    target = VpnWidgetProvider.getDisconnectPendingIntent(context, config);
                    break;
                }
                case PAUSED: {
                    // A pause that needs user action shows the alert icon and opens the activity;
                    // the break skips the resume action.
                    if (config.target.stateListener.isUserActionRequired()) {
                        views.setInt(R.id.widget_button, "setImageResource", alertResId);
                        target = getActivityPendingIntent(context, config, "T03");
                        break;
                    }
                    views.setInt(R.id.widget_button, "setImageResource", pausedResId);
                    target = VpnWidgetProvider.getResumePendingIntent(context, config);
                    break;
                }
                case DISCONNECTED: {
                    views.setInt(R.id.widget_button, "setImageResource", connectResId);
                    target = VpnWidgetProvider.getConnectPendingIntent(context, config);
                    break;
                }
                // Any status not listed shows the busy icon and disconnects on tap.
                default: {
                    views.setInt(R.id.widget_button, "setImageResource", busyResId);
                    target = VpnWidgetProvider.getDisconnectPendingIntent(context, config);
                }
            }
            // Every switch branch assigns target, so the button always gets an intent here.
            views.setOnClickPendingIntent(R.id.widget_button, target);
        }

        return views;
    }
}
