/*
 * Builds the entries for a default-VPN choice list. The first entry has the no-default label and
 * an empty description; each ProfileManager profile then follows with its name, and its uuid held
 * in description. toString returns the name, so a list adapter that calls toString shows it.
 */
package unnamed;

import android.content.Context;

import it.valrevan.vpnclient.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ServerItem {
    private ServerItem(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public static List<ServerItem> buildList(Context context) {
        ArrayList<ServerItem> serverItems = new ArrayList<ServerItem>();
        serverItems.add(new ServerItem(context.getString(R.string.text_no_default_vpn), ""));
        Iterator<VpnProfile2> iterator = ProfileManager.getProfiles().iterator();
        while (iterator.hasNext()) {
            VpnProfile2 profile = iterator.next();
            serverItems.add(new ServerItem(profile.name, profile.uuid));
        }
        return serverItems;
    }

    public String name;
    public String description;

    @Override
    public final String toString() {
        return this.name;
    }
}
