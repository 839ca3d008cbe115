/*
 * Builds and checks the argument bundle exchanged with a plugin, which carries a VPN id, a state
 * flag, a pause flag and this app's version code. isValidArgs accepts a bundle only when its keys
 * fit the layout expected for the version code it carries. It also requires each value to read
 * back with its expected type.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

public final class PluginExtras {
    public static Bundle createArgs(Context context, String vpnId, boolean state, boolean pause) {
        Bundle bundle = new Bundle();
        // The version code written here decides which key layout isValidArgs expects when the
        // bundle is read back.
        bundle.putInt("it.valrevan.vpnclient.plugin.extra.INT_VERSION_CODE", VpnApplication.VpnAppCompanion.getVersionCode());
        bundle.putString("it.valrevan.vpnclient.plugin.extra.STRING_VPN_ID", vpnId);
        bundle.putBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_STATE", state);
        bundle.putBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_PAUSE", pause);
        return bundle;
    }

    public static boolean isValidArgs(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        if (!bundle.containsKey("it.valrevan.vpnclient.plugin.extra.STRING_VPN_ID")) {
            return false;
        }
        if (!bundle.containsKey("it.valrevan.vpnclient.plugin.extra.BOOLEAN_STATE")) {
            return false;
        }
        if (!bundle.containsKey("it.valrevan.vpnclient.plugin.extra.INT_VERSION_CODE")) {
            return false;
        }
        // From version code 222 on, the pause key is required and the bundle needs at least four
        // keys. Below 222 it must hold exactly three keys, so a pause key makes it invalid.
        // Example: version 221 with id, state, pause and version gives 3 != 4 and fails.
        if (bundle.getInt("it.valrevan.vpnclient.plugin.extra.INT_VERSION_CODE") >= 222) {
            if (!bundle.containsKey("it.valrevan.vpnclient.plugin.extra.BOOLEAN_PAUSE")) {
                return false;
            }
            if (bundle.keySet().size() < 4) {
                return false;
            }
            // the stored value has the expected type only if both defaults give the same result
            if (bundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_PAUSE", true) != bundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_PAUSE", false)) {
                return false;
            }
        } else if (3 != bundle.keySet().size()) {
            return false;
        }
        // the stored values have the expected types only if both defaults give the same result
        if (bundle.getString("it.valrevan.vpnclient.plugin.extra.STRING_VPN_ID", "1") != bundle.getString("it.valrevan.vpnclient.plugin.extra.STRING_VPN_ID", "2")) {
            return false;
        }
        if (bundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_STATE", true) != bundle.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_STATE", false)) {
            return false;
        }
        // An int stored under the key returns itself for both defaults. A missing or differently
        // typed value returns 0 and then 1, which differ, so the method returns false.
        if (bundle.getInt("it.valrevan.vpnclient.plugin.extra.INT_VERSION_CODE", 0) == bundle.getInt("it.valrevan.vpnclient.plugin.extra.INT_VERSION_CODE", 1)) {
            return true;
        }
        return false;
    }
}
