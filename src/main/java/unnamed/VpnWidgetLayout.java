package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;
import android.widget.RemoteViews;

import unnamed.WidgetConfigActivity.WidgetConfig;

public abstract class VpnWidgetLayout extends VpnWidgetProvider {
    @Override
    public final RemoteViews buildRemoteViews(Context context, WidgetConfig config) {
        final int layoutRes;
        final int dragResId;
        final int stopResId;
        final int startResId;
        final int playResId;
        final int alertResId;

        // SHORTCUT has its own layout and icons. DARK and every other theme use one drawable for
        // stop, start and alert.
        if (config.theme == WidgetConfig.Theme.SHORTCUT) {
            layoutRes = 2131492899;
            dragResId = 2131623941;
            stopResId = 2131623940;
            startResId = 2131623939;
            playResId = 2131623943;
            alertResId = 2131623945;
        } else if (config.theme == WidgetConfig.Theme.DARK) {
            layoutRes = 2131492898;
            dragResId = 2131230861;
            stopResId = 2131230863;
            startResId = 2131230863;
            playResId = 2131230849;
            alertResId = 2131230863;
        } else {
            layoutRes = 2131492897;
            dragResId = 2131230860;
            stopResId = 2131230862;
            startResId = 2131230862;
            playResId = 2131230848;
            alertResId = 2131230862;
        }

        final RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
        PendingIntent target = null;

        // With no VPN behind the widget, tapping the row opens that widget's configuration
        // activity.
        if (config.target == null) {
            String muteMsg = "The VPN not exist!";
            views.setTextViewText(2131296588, muteMsg);
            views.setInt(2131296316, "setImageResource", dragResId);
            target = getActionPendingIntent(context, config);
            views.setOnClickPendingIntent(2131296358, target);
        } else {
            views.setTextViewText(2131296588,
                    TextUtils.isEmpty(config.target.name)
                            ? config.target.name
                            : config.target.name);
            views.setInt(2131296317, "setVisibility", 0);
            // Once a VPN is assigned, the row always opens the main activity and the icon gets an
            // action that depends on the state.
            views.setOnClickPendingIntent(2131296358, VpnWidgetProvider.getActivityPendingIntent(context, config, ""));

            ConnectionState.ConnectionStatus state = config.target.stateListener.getStatus();
            switch (state) {
                case SAVE_SERVER_CERT_REQUEST: {
                    views.setInt(2131296316, "setImageResource", alertResId);
                    target = getSaveCertPendingIntent(context, config);
                    break;
                }
                case PWD_REQUEST: {
                    views.setInt(2131296316, "setImageResource", alertResId);
                    target = getPasswordPendingIntent(context, config);
                    break;
                }
                case CONNECTED: {
                    views.setInt(2131296316, "setImageResource", startResId);
                    target = VpnWidgetProvider.getDisconnectPendingIntent(context, config);
                    break;
                }
                case PAUSED: {
                    // A paused VPN that needs attention opens the activity instead of resuming.
                    if (config.target.stateListener.isUserActionRequired()) {
                        views.setInt(2131296316, "setImageResource", alertResId);
                        target = getActivityPendingIntent(context, config, "T03");
                        break;
                    }
                    views.setInt(2131296316, "setImageResource", playResId);
                    target = VpnWidgetProvider.getResumePendingIntent(context, config);
                    break;
                }
                case DISCONNECTED: {
                    views.setInt(2131296316, "setImageResource", dragResId);
                    target = VpnWidgetProvider.getConnectPendingIntent(context, config);
                    break;
                }
                // Any status not listed shows the stop icon and disconnects on tap.
                default: {
                    views.setInt(2131296316, "setImageResource", stopResId);
                    target = VpnWidgetProvider.getDisconnectPendingIntent(context, config);
                }
            }
            // Every branch of the switch assigns target, so the icon always gets a click action.
            views.setOnClickPendingIntent(2131296316, target);
        }

        return views;
    }
}
