package it.valrevan.ondemand;

import unnamed.OnDemandTileService;

/**
 * The quick-settings tile that turns connect on demand on and off; OnDemandTileService does the
 * work.
 */
public class OnDemandTile extends OnDemandTileService {
}
