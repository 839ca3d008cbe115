package it.valrevan.main;

import it.valrevan.widgets.AppWidget1x1;
import it.valrevan.widgets.AppWidget1x1Config;
import it.valrevan.widgets.AppWidgetSmall;
import it.valrevan.widgets.AppWidgetSmallConfig;

import unnamed.VpnApplication;

/**
 * The Application class that the manifest names: VpnApplication does the work, and widget
 * providers are registered here.
 */
public final class VpnClientApplication extends VpnApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        registerWidgetProvider(AppWidget1x1.class, AppWidget1x1Config.class);
        registerWidgetProvider(AppWidgetSmall.class, AppWidgetSmallConfig.class);
    }
}
