/*
 * Shows connection details for one selected profile (routes, addresses, DNS servers and search
 * domains) while the VPN service is running with that profile. The owning screen calls setProfile,
 * which registers or unregisters the lazily created broadcast receiver and then refreshes at once.
 * Later state events arrive through onStateChanged and redraw the four rows in updateStatus.
 * onPause unregisters the receiver, and it is only registered again by a later setProfile with a
 * non-null profile.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valrevan.vpnclient.R;
import it.valrevan.vpnservice.VpnClientService;
import it.valrevan.vpnservice.VpnClientServiceBroadcastReceiver;

import java.util.HashMap;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class VpnStatusFragment extends BaseFragment implements ProfileDetailFragment.ProfilePage,
        VpnClientServiceBroadcastReceiver.Listener {
    // Property metadata for the lazily created broadcast receiver
    static final KProperty[] broadcastReceiverDelegates = {(KProperty) Reflection.property1(
            new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VpnStatusFragment.class), "mBroadcastReceiver",
                    "getMBroadcastReceiver()Lit/valrevan/vpnservice/VpnClientServiceBroadcastReceiver;"))};
    private final Lazy helperLazy;
    private HashMap viewCache;
    /**
     * Set only through setProfile; updateStatus compares it with the service's current profile.
     */
    private VpnProfile2 selectedProfile;
    /**
     * Each row holds one or two of the TextViews below. Only the row's visibility is switched, so
     * a hidden row's texts keep their last values.
     */
    private View primaryRow;
    private View secondaryRow;
    private View tertiaryRow;
    private View quaternaryRow;
    private TextView primaryText;
    private TextView primarySubText;
    private TextView secondaryText;
    private TextView secondarySubText;
    private TextView tertiaryText;
    private TextView quaternaryText;

    public VpnStatusFragment() {
        // Created on the first getHelper() call, because getContext() is null until the fragment
        // is attached; it throws NullPointerException if first used while detached.
        this.helperLazy = LazyKt.lazy((Function0) new Function0() {
            @Override
            public final Object invoke() {
                Context context = VpnStatusFragment.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                VpnClientServiceBroadcastReceiver.Listener listener =
                        (VpnClientServiceBroadcastReceiver.Listener) VpnStatusFragment.this;
                return new VpnClientServiceBroadcastReceiver(context, listener);
            }
        });
    }

    private final VpnClientServiceBroadcastReceiver getHelper() {
        return (VpnClientServiceBroadcastReceiver) this.helperLazy.getValue();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.vpn_status, container, false);

        // These lookups must have run before any setProfile call or state event, because
        // updateStatus uses the views without null checks.
        this.primaryRow = view.findViewById(R.id.primary_row);
        this.primaryText = (TextView) view.findViewById(R.id.primary_summary);
        this.primarySubText = (TextView) view.findViewById(R.id.primary_summary_sub);
        this.secondaryRow = view.findViewById(R.id.secondary_row);
        this.secondaryText = (TextView) view.findViewById(R.id.secondary_summary);
        this.secondarySubText = (TextView) view.findViewById(R.id.secondary_summary_sub);
        this.tertiaryRow = view.findViewById(R.id.tertiary_row);
        this.tertiaryText = (TextView) view.findViewById(R.id.tertiary_summary);
        this.quaternaryRow = view.findViewById(R.id.quaternary_row);
        this.quaternaryText = (TextView) view.findViewById(R.id.quaternary_summary);

        return view;
    }

    /**
     * Rows show only when the selected profile is the service's current one and the status is not
     * DISCONNECTED; otherwise all four are hidden. Each row is VISIBLE (0) only when its summary
     * is non-empty and GONE (8) otherwise. The row views from onCreateView must already exist.
     */
    private final void updateStatus(ConnectionState.ConnectionStatus status) {
        if (VpnClientService.VpnControl.isSameProfile(this.selectedProfile)
                && status != ConnectionState.ConnectionStatus.DISCONNECTED) {
            CharSequence routes = VpnClientService.VpnControl.getRoutesSummary();
            if (routes.length() == 0) {
                this.primaryRow.setVisibility(View.GONE);
            } else {
                this.primaryText.setText(routes);
                // The sub line is filled from getRoutesWithUnsupported only when the routes
                // summary is non-empty.
                this.primarySubText.setText(VpnClientService.VpnControl.getRoutesWithUnsupported());
                this.primaryRow.setVisibility(View.VISIBLE);
            }

            CharSequence addresses = VpnClientService.VpnControl.getAddressesSummary();
            if (addresses.length() == 0) {
                this.secondaryRow.setVisibility(View.GONE);
            } else {
                this.secondaryText.setText(addresses);
                // The addresses row takes getIpv6RoutesSummary as its sub line, again only when
                // the main summary is non-empty.
                this.secondarySubText.setText(VpnClientService.VpnControl.getIpv6RoutesSummary());
                this.secondaryRow.setVisibility(View.VISIBLE);
            }

            CharSequence dnsServers = VpnClientService.VpnControl.getDnsServers();
            if (dnsServers.length() == 0) {
                this.tertiaryRow.setVisibility(View.GONE);
            } else {
                this.tertiaryText.setText(dnsServers);
                this.tertiaryRow.setVisibility(View.VISIBLE);
            }

            CharSequence searchDomains = VpnClientService.VpnControl.getSearchDomains();
            if (searchDomains.length() == 0) {
                this.quaternaryRow.setVisibility(View.GONE);
                // These returns skip the hide-all block below, which applies only when the profile
                // does not match or the connection is down.
                return;
            }
            this.quaternaryText.setText(searchDomains);
            this.quaternaryRow.setVisibility(View.VISIBLE);
            return;
        }
        this.primaryRow.setVisibility(View.GONE);
        this.secondaryRow.setVisibility(View.GONE);
        this.tertiaryRow.setVisibility(View.GONE);
        this.quaternaryRow.setVisibility(View.GONE);
    }

    /**
     * Profile edits are ignored here; only connection-state changes redraw the rows.
     */
    @Override
    public final void onProfileUpdated(VpnProfile2 profile) {
    }

    @Override
    public final void onStateChanged(VpnProfile2 profile, ConnectionState.ConnectionStatus status) {
        this.updateStatus(status);
    }

    @Override
    public final void setProfile(VpnProfile2 profile) {
        // A null profile unregisters the receiver and a non-null one registers it, so state events
        // arrive only while a profile is selected.
        this.selectedProfile = profile;
        if (this.selectedProfile == null) {
            this.getHelper().unregister();
        } else {
            this.getHelper().register(false);
        }

        // Refreshes at once from the service's current state instead of waiting for the next
        // broadcast.
        this.updateStatus(VpnClientService.VpnControl.getCurrentState());
    }

    @Override
    public final void onPause() {
        super.onPause();
        // After a pause no events arrive until setProfile is called again with a non-null profile,
        // since this class has no onResume that registers again.
        this.getHelper().unregister();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            viewCache.clear();
        }
    }
}
