/*
 * Builds a spinner list with a null first entry followed by the profile list from ProfileManager.
 * The closed spinner and its drop-down are drawn by one label method, which shows the profile's
 * name, or the none string for the null entry.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.valrevan.vpnclient.R;

/**
 * Spinner entries for choosing the profile of a shortcut or widget: a leading "none" entry (its
 * item is null), then every profile by name.
 */
public final class TargetAdapter extends ArrayAdapter<VpnProfile2> {

    public TargetAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        // Position 0 always holds null, so callers read position 0 as no profile chosen.
        add(null);
        addAll(ProfileManager.ProfileQueries.getProfileList());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View label(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is reused as it is and only its text changes; the layout argument
        // matters only when a new view is inflated.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false));
        VpnProfile2 profile = getItem(position);
        view.setText(profile != null ? profile.name : getContext().getString(R.string.target_none));
        return view;
    }
}
