package it.valrevan.vpnclient;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;

/**
 * Configuration activity for a 1x1 widget. It lists the profiles, stores the chosen profile name
 * under the widget id, draws the widget and returns the id.
 */
public class AppWidget1x1Config extends AppCompatActivity {

    private static class ServerItem {
        public String serverName;
        public String label;
        private ServerItem(String serverName, String label) {
            this.serverName = serverName;
            this.label = label;
        }
        @Override
        public String toString() {
            // The adapter uses this text for each row.
            return label;
        }
    }
    private ArrayAdapter<ServerItem> adapter;
    private int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences.prepareActivity(this);
        AppPreferences.applyActivityPreferences(this);
        setContentView(R.layout.app_widget_config);

        adapter = new ArrayAdapter<>(this, R.layout.app_widget_config_list_item);
        // The list is filled once, in the order returned by loadAll.
        for(VpnProfile vp : VpnProfile.loadAll(this)) {
            adapter.add(new ServerItem(vp.getName(), vp.getDisplayName()));
        }
        ListView listView = (ListView)findViewById(R.id.list);
        listView.setAdapter(adapter);
        // appWidgetId is read only when a row is clicked, which can happen only after onCreate has
        // set it below.
        listView.setOnItemClickListener((parent,view,position,id) -> {
            ServerItem item = adapter.getItem(position);
            final RemoteViews views = new RemoteViews(getPackageName(), R.layout.app_widget_1x1);
            VpnProfile vp = VpnProfile.findByName(this, item.serverName);
            PreferencesEditor state = AppPreferences.editWidgetPreferences(this);
            // The key is the decimal widget id, for example id 42 is stored as "42".
            state.putString(Integer.toString(appWidgetId), item.serverName);
            state.save();
            AppWidget1x1.updateViews(this, appWidgetId, views, vp);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Finishing without RESULT_OK and the widget id makes the host drop the new widget.
            setResult(RESULT_OK, resultValue);
            finish();
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
