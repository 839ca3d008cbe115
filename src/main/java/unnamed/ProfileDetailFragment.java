package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import it.valrevan.vpnclient.R;

/**
 * The detail pane of MainActivity: the selected profile's name, type and servers, its preferred
 * box, an edit button and its pages (VpnStatusFragment). MainActivity forwards the list's profile
 * actions here: open a profile's editor (editProfile), delete profiles (deleteProfiles), connect
 * (connect) and disconnect (disconnect) the profile whose row switch was turned.
 */
public final class ProfileDetailFragment extends BaseFragment {
    public VpnProfile2 selectedProfile;
    public CheckBox preferredCheck;
    public TextView nameView;
    /** Whether the pane is on screen in the one-pane layout. */
    public boolean showing;
    private TextView typeView;
    private View pane;

    /** A page of the pane that follows the selected profile. */
    public interface ProfilePage {
        void setProfile(VpnProfile2 profile);
    }

    /** The host's part. */
    public interface Listener {
        /** Leave the pane, as the back key does. */
        void onBackRequested();

        /** Show the top of the profile list, where a profile just used sorts by usage. */
        void onScrollToTop();
    }

    private Listener listener() {
        return (Listener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_detail, container, false);
        pane = view;
        nameView = view.findViewById(R.id.profile_name);
        typeView = view.findViewById(R.id.profile_summary);
        preferredCheck = view.findViewById(R.id.preferred);
        preferredCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (selectedProfile != null && selectedProfile.isPreferred != checked) {
                    selectedProfile.isPreferred = checked;
                    selectedProfile.save(getContext());
                }
            }
        });
        view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfile(selectedProfile, false);
            }
        });
        if (getChildFragmentManager().findFragmentById(R.id.status_page) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.status_page, new VpnStatusFragment()).commitNow();
        }
        showProfile(selectedProfile);
        return view;
    }

    /** Shows the profile in the pane; null empties it. */
    public void showProfile(VpnProfile2 profile) {
        selectedProfile = profile;
        if (nameView == null) return;
        pane.setVisibility(profile == null ? View.INVISIBLE : View.VISIBLE);
        if (profile != null) {
            nameView.setText(profile.name);
            typeView.setText(profile.getTypeName() + " · " + profile.getConnectionsText());
            preferredCheck.setChecked(profile.isPreferred);
        }
        Fragment page = getChildFragmentManager().findFragmentById(R.id.status_page);
        if (page != null && page.getView() != null) ((ProfilePage) page).setProfile(profile);
    }

    /**
     * Opens the editor registered for the profile's type: a saved profile by its uuid, a new one
     * (created, copied or imported) as it is. An imported profile is saved as the editor opens.
     */
    public void editProfile(VpnProfile2 profile, boolean imported) {
        if (profile == null) return;
        Context context = getContext();
        Intent intent = new Intent(context, ProfileManager.getInstance().getActivityClass(profile));
        if (ProfileManager.ProfileQueries.findByUuid(profile.uuid) != null) {
            intent.putExtra("P01", profile.uuid);
        } else {
            intent.putExtra("P02", profile);
        }
        intent.putExtra("P03", imported);
        startActivity(intent);
    }

    /** Deletes the profiles; the pane leaves a deleted profile. */
    public void deleteProfiles(ArrayList<VpnProfile2> profiles) {
        for (VpnProfile2 profile : profiles) {
            profile.deleteAndClean(getContext());
        }
        if (selectedProfile != null && profiles.contains(selectedProfile)) {
            listener().onBackRequested();
            showProfile(null);
        }
    }

    /** Connects the shown profile. */
    public void connect() {
        selectedProfile.connectWithUi(getContext(), "Connecting request by user", false);
        listener().onScrollToTop();
    }

    /** Disconnects the shown profile. */
    public void disconnect() {
        selectedProfile.disconnect(getContext(), "Disconnecting request by user");
    }
}
