package it.valrevan.widgets;

import unnamed.VpnWidgetLayout;

/**
 * The provider of the small widget; VpnWidgetLayout draws it, AppWidgetSmallConfig configures it.
 */
public class AppWidgetSmall extends VpnWidgetLayout {
}
