package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import it.valrevan.vpnclient.R;

/**
 * The rows of VpnProfileListFragment: the saved profiles in ProfileManager's order. Each row's
 * switch shows whether its profile's connection is active and is tagged with the profile, so the
 * fragment's listener knows which one the user switched.
 */
public final class ProfileListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final CompoundButton.OnCheckedChangeListener checkedListener;

    public ProfileListAdapter(Context context, CompoundButton.OnCheckedChangeListener checkedListener) {
        this.inflater = LayoutInflater.from(context);
        this.checkedListener = checkedListener;
    }

    private List<VpnProfile2> profiles() {
        return ProfileManager.ProfileQueries.getProfileList();
    }

    /** The profile at the position, or null for a position outside the list (-1 among them). */
    public VpnProfile2 getProfile(int position) {
        List<VpnProfile2> profiles = profiles();
        return position >= 0 && position < profiles.size() ? profiles.get(position) : null;
    }

    /** The position of the profile with this uuid, or -1. */
    public int getPosition(String uuid) {
        List<VpnProfile2> profiles = profiles();
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).uuid.equals(uuid)) return i;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return profiles().size();
    }

    @Override
    public Object getItem(int position) {
        return getProfile(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.profile_list_item, parent, false);
        VpnProfile2 profile = getProfile(position);
        ((TextView) view.findViewById(R.id.profile_name)).setText(profile.name);
        ((TextView) view.findViewById(R.id.profile_summary)).setText(profile.getTypeName() + " · " + profile.getConnectionsText());
        CompoundButton button = (CompoundButton) view.findViewById(R.id.profile_switch);
        button.setOnCheckedChangeListener(null);
        button.setTag(profile);
        button.setChecked(profile.stateListener.isActive());
        button.setOnCheckedChangeListener(checkedListener);
        return view;
    }
}
