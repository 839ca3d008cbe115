/*
 * Handles a pick in the tile's server-selection list: it remembers the chosen profile for the
 * tile, starts connecting it with UI, then closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import kotlin.jvm.internal.Intrinsics;

final class ServerItemClickListener implements android.widget.AdapterView.OnItemClickListener {
   final AlertDialog dialog;
   final VpnTileService service;

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      Object item = parent.getAdapter().getItem(position);
      // Any item that is not a VpnProfile2 becomes null and makes the next check throw a
      // NullPointerException.
      VpnProfile2 profile = (VpnProfile2)( ! ( item instanceof VpnProfile2) ? null : (VpnProfile2)item);
      if (profile == null) {
         Intrinsics.throwNpe();
      }

      // Stored before connecting so later tile clicks and refreshes find this profile instead of
      // showing the picker again.
      VpnTileService.saveProfile(this.service, profile);

      profile.connectWithUi((Context)this.service,
            "Connecting request by user (Quick setting tile)", true);
      this.dialog.dismiss();
   }

   ServerItemClickListener(VpnTileService service, AlertDialog dialog) {
      this.service = service;
      this.dialog = dialog;
   }
}
