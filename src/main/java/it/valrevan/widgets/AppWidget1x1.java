package it.valrevan.widgets;

import unnamed.VpnWidgetLayout;

/**
 * The provider of a 1x1 widget; VpnWidgetLayout draws it, AppWidget1x1Config configures it.
 */
public class AppWidget1x1 extends VpnWidgetLayout {
}
