package it.valrevan.autoconnect;

import unnamed.AutoConnectTile;

/**
 * The quick-settings tile that turns auto connect on and off; AutoConnectTile does the work.
 */
public class AutoConnectTileService extends AutoConnectTile {
}
