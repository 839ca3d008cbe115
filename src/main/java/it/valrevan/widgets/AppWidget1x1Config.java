package it.valrevan.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import unnamed.WidgetConfigActivity;

/**
 * Configuration activity for a 1x1 widget. WidgetConfigActivity lists the profiles, stores the chosen
 * profile under the widget id, draws the widget and returns the id.
 */
public class AppWidget1x1Config extends WidgetConfigActivity {

    @Override
    public Intent buildIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, AppWidget1x1Config.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return intent;
    }
}
