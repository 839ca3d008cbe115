/*
 * Base provider for the VPN widgets. It supplies the PendingIntent builders the layout subclass
 * uses for each widget action, removes stored per-widget preferences when widgets are deleted, and
 * hands updates to the application companion. Request codes are the widget id shifted left by two,
 * and the low two bits mark the slot: 0 for opening the main activity, 1 for the configuration,
 * connect and disconnect actions, 2 for resume, password and certificate actions.
 * FLAG_UPDATE_CURRENT makes a rebuilt intent with the same code and kind replace the extras of the
 * earlier one.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import it.valrevan.main.MainActivity;

import unnamed.WidgetConfigActivity.WidgetConfig;

public abstract class VpnWidgetProvider extends AppWidgetProvider {
    public static final WidgetIntents intents = new WidgetIntents((byte)0);

    protected static PendingIntent getActivityPendingIntent(Context context, WidgetConfig config, String initialName) {
        // Slot 0: widget id 5 gives 20; slot 1 gives 21 and slot 2 gives 22. Ids must stay below
        // 2^29 or the shift overflows.
        int requestCode = config.widgetId << 2;
        Intent intent = MainActivity.FACTORY.createIntentWithExtras(context, config.target, config.configClass, config.widgetId, initialName);
        // Android 12 and later require an explicit mutability flag on a PendingIntent; these
        // intents are immutable.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected static PendingIntent getActionPendingIntent(Context context, WidgetConfig config) {
        int requestCode = config.widgetId << 2 | 1;
        Intent intent = new Intent();
        try {
            // Needs a public no-arg constructor. Any failure is swallowed, and an empty Intent is
            // still wrapped.
            WidgetConfigActivity widgetConfigActivity = (WidgetConfigActivity)config.configClass.getConstructor().newInstance();
            intent = widgetConfigActivity.buildIntent(context, config.widgetId);
        } catch (Exception e) {
        }
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected static PendingIntent getConnectPendingIntent(Context context, WidgetConfig config) {
        // Shares slot 1 with disconnect, but this is an activity PendingIntent and disconnect is a
        // service one, so they are kept apart.
        int requestCode = config.widgetId << 2 | 1;
        Intent intent = config.target
                .createConnectIntent(context, "Connecting request by user (Widget)");
        // Connecting goes through an activity (PrepareVpnServiceActivity) on every API level.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected static PendingIntent getDisconnectPendingIntent(Context context, WidgetConfig config) {
        int requestCode = config.widgetId << 2 | 1;
        Intent intent = config.target
                .createDisconnectIntent(context, "Disconnecting request by user (Widget)");
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected static PendingIntent getResumePendingIntent(Context context, WidgetConfig config) {
        int requestCode = config.widgetId << 2 | 2;
        Intent intent = config.target
                .createResumeIntent(context, "Resuming request by user (Widget)");
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected static PendingIntent getPasswordPendingIntent(Context context, WidgetConfig config) {
        int requestCode = config.widgetId << 2 | 2;
        // During a password request the tap sends the target's cancel-request intent to a service.
        Intent intent = config.target
                .createCancelRequestIntent(context);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected static PendingIntent getSaveCertPendingIntent(Context context, WidgetConfig config) {
        int requestCode = config.widgetId << 2 | 2;
        Intent intent = config.target
                .createTrustIntent(context);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public abstract RemoteViews buildRemoteViews(Context context, WidgetConfig config);

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Entries are keyed by the widget id as a decimal string, and all removals are applied
        // once after the loop.
        Preferences preferences = VpnSettings.getWidgetPrefs(context);

        for (int widgetId : appWidgetIds) {
            preferences.remove(Integer.toString(widgetId));
        }
        preferences.apply();
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Passes the concrete subclass so the update is built for this provider type.
        VpnApplication.VpnAppCompanion.updateWidgets(context, appWidgetManager, appWidgetIds, getClass());
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    public static final class WidgetIntents {
        private WidgetIntents() {
        }

        /**
         * Unlike getActionPendingIntent, a reflection failure here is rethrown as a
         * RuntimeException.
         */
        public static Intent createIntent(Context context, Class<? extends WidgetConfigActivity> configClass, int widgetId) {
            try {
                WidgetConfigActivity configActivity = (WidgetConfigActivity)configClass.getConstructor().newInstance();
                return configActivity.buildIntent(context, widgetId);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public WidgetIntents(byte var1) {
            this();
        }
    }
}
