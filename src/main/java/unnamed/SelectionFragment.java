/*
 * Shows the selected profile's connection status and labels one button with the action that status
 * allows; act runs the matching action. The label and act walk the same checks in the same order
 * (inactive, password request, certificate request, paused, otherwise connected), so the two must
 * change together. The broadcast receiver is registered only between onResume and onPause and
 * calls onStateChanged, which re-reads the state through setProfile. initialPage is used once:
 * focus moves to the button the first time the profile is found waiting for the user.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.valrevan.vpnclient.R;
import it.valrevan.vpnservice.VpnClientServiceBroadcastReceiver;

/**
 * The bar under the selected profile: its connection state and the one action that state offers,
 * as a connect shortcut does it: connect, disconnect, resume, cancel the service's password request
 * or trust the server's certificate. MainActivity opened with "P04" = "T03" (the user-action page)
 * puts the focus on that action for a profile that waits for the user.
 */
public final class SelectionFragment extends BaseFragment implements VpnClientServiceBroadcastReceiver.Listener {
    public VpnProfile2 selectedProfile;
    public String initialPage;
    private TextView stateView;
    private Button actionButton;
    private VpnClientServiceBroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selection_bar, container, false);
        stateView = view.findViewById(R.id.profile_state);
        actionButton = view.findViewById(R.id.profile_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act();
            }
        });
        // Created once per view; registering and unregistering follow onResume and onPause.
        receiver = new VpnClientServiceBroadcastReceiver(getContext(), this);
        // Shows a profile that was assigned before the view existed, when setProfile returned
        // early.
        setProfile(selectedProfile);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver.register(false);
        // Refreshes after registering, since state changes made while paused were not received.
        setProfile(selectedProfile);
    }

    @Override
    public void onPause() {
        super.onPause();
        receiver.unregister();
    }

    public void setProfile(VpnProfile2 profile) {
        selectedProfile = profile;
        // Before onCreateView there are no views to fill; the profile is kept and shown later.
        if (stateView == null) return;
        if (profile == null) {
            stateView.setText("");
            actionButton.setVisibility(View.GONE);
            return;
        }
        VpnProfile2.ProfileState state = profile.stateListener;
        stateView.setText(state.getStatus().toString());
        actionButton.setVisibility(View.VISIBLE);
        // The order of the checks matters. An inactive profile always offers connect. The two
        // request states are tested before paused, so a profile in PWD_REQUEST, which is active,
        // gets cancel_request.
        actionButton.setText(!state.isActive() ? R.string.connect
                : state.getStatus() == ConnectionState.ConnectionStatus.PWD_REQUEST ? R.string.cancel_request
                : state.getStatus() == ConnectionState.ConnectionStatus.SAVE_SERVER_CERT_REQUEST ? R.string.trust_server
                : state.isPaused() ? R.string.resume : R.string.disconnect);
        if ("T03".equals(initialPage) && state.isUserActionRequired()) {
            // Cleared so that later state changes do not move the focus again.
            initialPage = null;
            actionButton.requestFocus();
        }
    }

    private void act() {
        Context context = getContext();
        VpnProfile2.ProfileState state = selectedProfile.stateListener;
        if (!state.isActive()) {
            // false: the consent screen appears only when Android needs it.
            selectedProfile.connectWithUi(context, "Connecting request by user", false);
        } else if (state.getStatus() == ConnectionState.ConnectionStatus.PWD_REQUEST) {
            selectedProfile.cancelRequest(context);
        } else if (state.getStatus() == ConnectionState.ConnectionStatus.SAVE_SERVER_CERT_REQUEST) {
            selectedProfile.trustServer(context);
        } else if (state.isPaused()) {
            selectedProfile.resume(context, "Resuming request by user");
        } else {
            selectedProfile.disconnect(context, "Disconnecting request by user");
        }
    }

    @Override
    public void onProfileUpdated(VpnProfile2 profile) {
    }

    @Override
    public void onStateChanged(VpnProfile2 profile, ConnectionState.ConnectionStatus status) {
        // The profile argument is ignored: the bar re-reads its own selected profile whichever
        // profile changed.
        setProfile(selectedProfile);
    }
}
