package it.valrevan.main;

import unnamed.VpnApplication;

/**
 * The Application class that the manifest names: VpnApplication does the work, and widget
 * providers are registered here.
 */
public final class VpnClientApplication extends VpnApplication {
}
