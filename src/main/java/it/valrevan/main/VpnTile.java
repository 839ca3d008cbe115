package it.valrevan.main;

import unnamed.VpnTileService;

/**
 * The quick-settings tile that connects and disconnects one chosen profile; VpnTileService does
 * the work and keeps the choice under this class's simple name.
 */
public class VpnTile extends VpnTileService {
}
