/*
 * Shows the saved VPN profiles in a list and hands most user actions to the host activity, which
 * must implement ProfileActionListener; each callback finds it by casting getActivity() and throws
 * NullPointerException when the host is missing or of another type. onCreateView builds the
 * adapter and reads a boolean resource to choose single-choice mode or modal multi-choice mode. In
 * multi-choice mode it also wires a floating add button, whose popup menu uses the same
 * onMenuItemSelected as the options menu. onResume registers the lazily created broadcast receiver
 * and adds the fragment as a ProfileManager listener, and onPause removes both, so
 * connection-state and profile-list events arrive only while the fragment is resumed.
 * onProfilesChanged reloads the list and, in single-choice mode, restores the checked row.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.valrevan.main.ImportOvpnActivity;
import it.valrevan.vpnservice.VpnClientService;
import it.valrevan.vpnservice.VpnClientServiceBroadcastReceiver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import kotlin.jvm.internal.Intrinsics;
import androidx.fragment.app.FragmentActivity;
import it.valrevan.vpnclient.R;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Connection-state events come in through VpnClientServiceBroadcastReceiver.Listener and list
 * changes through ProfileManager.ProfileListener; both subscriptions are active only between
 * onResume and onPause.
 */
public final class VpnProfileListFragment extends BaseFragment implements VpnClientServiceBroadcastReceiver.Listener,
        ProfileManager.ProfileListener {
    // Property metadata for the lazily created broadcast receiver
    static final KProperty[] broadcastReceiverDelegates = {(KProperty) Reflection.property1(
            new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VpnProfileListFragment.class),
                    "mBroadcastReceiver",
                    "getMBroadcastReceiver()Lit/valrevan/vpnservice/VpnClientServiceBroadcastReceiver;"))};
    /**
     * Uuid of the last clicked profile. onProfilesChanged uses it to re-check the same row after
     * the list reloads, because positions can shift.
     */
    public String selectedName;
    /**
     * Set in onCreateView and used by the click, action-mode and listener callbacks, so it is null
     * until the first view has been created.
     */
    public ProfileListAdapter adapter;
    /**
     * Also set in onCreateView; the multi-choice callbacks read checked positions from it rather
     * than from the adapter.
     */
    public ListView listView;
    /**
     * Comes from the single_choice_list boolean resource. True gives CHOICE_MODE_SINGLE, with the
     * selection restored in onProfilesChanged; false gives modal multi-choice with the contextual
     * menu and the add button.
     */
    private boolean singleChoice;
    /**
     * Stays null in single-choice mode or when VpnSettings hides floating buttons, which is why
     * showFab and hideFab check it before use.
     */
    private FloatingActionButton fab;
    /**
     * Builds the broadcast receiver on the first getHelper() call instead of in the constructor,
     * because getContext() is null until the fragment is attached.
     */
    private final Lazy helperLazy;
    private HashMap viewCache;
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * setRetainInstance(true) keeps this instance, and with it selectedName and the lazy receiver,
     * when the host is recreated; only the view is rebuilt in onCreateView.
     */
    public VpnProfileListFragment() {
        this.helperLazy = LazyKt.lazy((Function0) new Function0() {
            @Override
            public final Object invoke() {
                // Throws NullPointerException if first used while detached; the first use is
                // normally onResume, when a context exists.
                Context context = VpnProfileListFragment.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                VpnClientServiceBroadcastReceiver.Listener listener =
                        (VpnClientServiceBroadcastReceiver.Listener) VpnProfileListFragment.this;
                return new VpnClientServiceBroadcastReceiver(context, listener);
            }
        });
        // One handler shared by every row checkbox. The row's profile is read from the button tag,
        // so the adapter must tag each button with its VpnProfile2.
        this.checkedChangeListener = (CompoundButton.OnCheckedChangeListener) new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean checked) {
                Object tag = button.getTag();
                // A missing tag, or a tag that is not a VpnProfile2, becomes null and then throws
                // NullPointerException rather than ClassCastException.
                VpnProfile2 profile = (VpnProfile2) (!(tag instanceof VpnProfile2) ? null : tag);
                if (profile == null) {
                    Intrinsics.throwNpe();
                }
                // A checked box is reported as onProfileChecked and an unchecked one as
                // onProfileUnchecked; the fragment keeps no record of these itself.
                if (checked) {
                    FragmentActivity activity = VpnProfileListFragment.this.getActivity();
                    ProfileActionListener listener =
                            (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
                    if (listener == null) {
                        Intrinsics.throwNpe();
                    }
                    listener.onProfileChecked(profile);
                    return;
                }
                FragmentActivity activity = VpnProfileListFragment.this.getActivity();
                ProfileActionListener listener =
                        (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
                if (listener == null) {
                    Intrinsics.throwNpe();
                }
                listener.onProfileUnchecked(profile);
            }
        };

        this.setRetainInstance(true);
    }

    private final VpnClientServiceBroadcastReceiver getHelper() {
        return (VpnClientServiceBroadcastReceiver) this.helperLazy.getValue();
    }

    /**
     * Called from the action-mode callbacks, which hide the button while the contextual bar is
     * open and show it again when the bar closes.
     */
    public static final void showFab(VpnProfileListFragment fragment) {
        FloatingActionButton fab = fragment.fab;
        if (fab != null) {
            fab.show();
        }
    }

    public static final void hideFab(VpnProfileListFragment fragment) {
        FloatingActionButton fab = fragment.fab;
        if (fab != null) {
            fab.hide();
        }
    }

    /**
     * The request code is not checked. Any RESULT_OK (-1) result carrying a VpnProfile2 under "P01"
     * opens the editor with imported = true. Cancelled results, missing data or another extra type
     * are ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            Serializable extra = data.getSerializableExtra("P01");
            VpnProfile2 profile = (VpnProfile2) (!(extra instanceof VpnProfile2) ? null : extra);
            if (profile != null) {
                FragmentActivity activity = this.getActivity();
                ProfileActionListener listener =
                        (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
                if (listener == null) {
                    Intrinsics.throwNpe();
                }
                listener.editProfile(profile, true);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this the host never calls onOptionsItemSelected, which uses the same
        // onMenuItemSelected as the floating button popup.
        this.setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.vpn_profile_list, container, false);
        this.listView = (ListView) view.findViewById(R.id.list_view);
        this.singleChoice = this.getResources().getBoolean(R.bool.single_choice_list);
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }
        CompoundButton.OnCheckedChangeListener checkedListener = this.checkedChangeListener;
        // The adapter gets the shared checkbox listener, so every row's checkbox reports through
        // checkedChangeListener.
        this.adapter = new ProfileListAdapter(context, checkedListener);
        this.listView.setAdapter((ListAdapter) this.adapter);
        this.listView.setOnItemClickListener((AdapterView.OnItemClickListener) new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Any exception from the lookup, the check or the host callback is caught and
                // dropped, so the click simply ends at the point where it threw.
                try {
                    VpnProfile2 profile = adapter.getProfile(position);
                    // Stored before the host is told, so a later onProfilesChanged can check this
                    // row again by uuid; a null profile stores null.
                    selectedName = profile != null ? profile.uuid : null;
                    // In multi-choice mode a plain click does not check the row; rows are checked
                    // through the long-press contextual mode instead.
                    if (singleChoice) {
                        listView.setItemChecked(position, true);
                    }
                    FragmentActivity activity = VpnProfileListFragment.this.getActivity();
                    ProfileActionListener listener =
                            (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
                    if (listener == null) {
                        Intrinsics.throwNpe();
                    }
                    listener.onProfileSelected(profile);
                } catch (Exception e) {
                }
            }
        });
        // The add button exists only in multi-choice mode, and only when
        // VpnSettings.isFloatingButtonsHidden returns false.
        if (!this.singleChoice) {
            Context settingsContext = this.getContext();
            if (settingsContext == null) {
                Intrinsics.throwNpe();
            }
            if (!VpnSettings.isFloatingButtonsHidden(settingsContext)) {
                this.fab = (FloatingActionButton) view.findViewById(R.id.fab);
                FloatingActionButton shownFab = this.fab;
                if (shownFab != null) {
                    shownFab.show();
                }
                FloatingActionButton clickableFab = this.fab;
                if (clickableFab != null) {
                    clickableFab.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                        @Override
                        public final void onClick(View clicked) {
                            // The popup is anchored to the button and built anew on every click,
                            // so updateAddMenu sees whether the adapter is empty at that moment.
                            PopupMenu popupMenu = new PopupMenu(VpnProfileListFragment.this.getActivity(),
                                    (View) fab);
                            Menu menu = popupMenu.getMenu();
                            popupMenu.getMenuInflater().inflate(R.menu.show_list_activity_add, menu);
                            VpnProfileListFragment.this.updateAddMenu(menu);
                            popupMenu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public final boolean onMenuItemClick(MenuItem menuItem) {
                                    return onMenuItemSelected(menuItem.getItemId());
                                }
                            });
                            popupMenu.show();
                        }
                    });
                }
            }
        }

        // Only the modal multi-choice mode uses the action-mode callbacks below.
        if (this.singleChoice) {
            this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            this.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            this.listView.setMultiChoiceModeListener((AbsListView.MultiChoiceModeListener) new AbsListView.MultiChoiceModeListener() {
                @Override
                public final boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                    // Copy, delete and edit_advanced all read getCheckedItemPositions(). That
                    // array can hold entries whose value is false, so each loop tests
                    // get(position) before using a row.
                    switch (item.getItemId()) {
                        case R.id.copy: {
                            SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
                            int size = checkedPositions.size();
                            for (int i = 0; i < size; i++) {
                                int position = checkedPositions.keyAt(i);
                                // The break stops the loop after the first checked row, so at most
                                // one copy is opened; onItemCheckedStateChanged hides Copy unless
                                // at most one row is checked.
                                if (checkedPositions.get(position)) {
                                    FragmentActivity activity = VpnProfileListFragment.this.getActivity();
                                    ProfileActionListener listener =
                                            (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
                                    if (listener == null) {
                                        Intrinsics.throwNpe();
                                    }
                                    // The editor gets the result of getCopy on the checked
                                    // profile, with imported = false.
                                    listener.editProfile(adapter.getProfile(position).getCopy(), false);
                                    break;
                                }
                            }
                            // finish() closes the contextual bar, which runs onDestroyActionMode
                            // and shows the add button again.
                            mode.finish();
                            return true;
                        }
                        case R.id.delete: {
                            // Collects every checked profile and passes the whole list to the host
                            // in a single onDeleteProfiles call; if nothing is checked, the list
                            // is empty.
                            ArrayList<VpnProfile2> profiles = new ArrayList<>();
                            SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
                            int size = checkedPositions.size();
                            for (int i = 0; i < size; i++) {
                                int position = checkedPositions.keyAt(i);
                                if (checkedPositions.get(position)) {
                                    VpnProfile2 profile = adapter.getProfile(position);
                                    if (profile == null) {
                                        Intrinsics.throwNpe();
                                    }
                                    profiles.add(profile);
                                }
                            }
                            FragmentActivity activity = VpnProfileListFragment.this.getActivity();
                            ProfileActionListener listener =
                                    (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
                            if (listener == null) {
                                Intrinsics.throwNpe();
                            }
                            listener.onDeleteProfiles(profiles);
                            mode.finish();
                            return true;
                        }
                        case R.id.edit_advanced: {
                            String title = VpnProfileListFragment.this.getString(R.string.edit_advanced);
                            // The dialog answers later, so the contextual mode stays open until
                            // onResult runs; mode.finish() is called there whether or not the
                            // positive button was pressed.
                            DialogListener resultListener = new DialogListener() {
                                @Override
                                public final void onResult(Object result) {
                                    TwoFieldInputDialog dialog = (TwoFieldInputDialog) result;
                                    if (dialog.isPositiveClicked()) {
                                        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
                                        int size = checkedPositions.size();
                                        for (int i = 0; i < size; i++) {
                                            int position = checkedPositions.keyAt(i);
                                            if (checkedPositions.get(position)) {
                                                VpnProfile2 profile = adapter.getProfile(position);
                                                if (profile != null) {
                                                    // An empty first field clears both username and
                                                    // password. A non-empty first field sets the
                                                    // username, then sets the password from the second
                                                    // field or clears it when that field is empty.
                                                    // Example: ("user", "") saves username user with a
                                                    // null password.
                                                    if (dialog.getFirstText().length() > 0) {
                                                        profile.setUsername(dialog.getFirstText());
                                                        if (dialog.getSecondText().length() > 0) {
                                                            profile.setPassword(dialog.getSecondText());
                                                        } else {
                                                            profile.setPassword((String) null);
                                                        }
                                                    } else {
                                                        profile.setUsername((String) null);
                                                        profile.setPassword((String) null);
                                                    }
                                                    Context context = VpnProfileListFragment.this.getContext();
                                                    if (context == null) {
                                                        Intrinsics.throwNpe();
                                                    }
                                                    // Each changed profile is saved straight away with
                                                    // the fragment's context, one save per checked row,
                                                    // without going through the host.
                                                    profile.save(context);
                                                }
                                            }
                                        }
                                    }
                                    mode.finish();
                                }
                            };
                            TwoFieldInputDialog inputDialog = new TwoFieldInputDialog();
                            inputDialog.setTitle(title);
                            inputDialog.setListener(resultListener);
                            // The tag UADF names the dialog in the parent fragment manager.
                            inputDialog.show(VpnProfileListFragment.this.getParentFragmentManager(), "UADF");
                            return true;
                        }
                        default:
                            // Unknown ids return false so the item is not treated as handled here.
                            return false;
                    }
                }

                @Override
                public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.list_view_context_menu, menu);
                    // The title is the number of checked rows as plain digits;
                    // onItemCheckedStateChanged keeps it current.
                    mode.setTitle((CharSequence) Integer.toString(listView.getCheckedItemCount()));
                    hideFab(VpnProfileListFragment.this);
                    return true;
                }

                @Override
                public final void onDestroyActionMode(ActionMode mode) {
                    showFab(VpnProfileListFragment.this);
                }

                @Override
                public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    int checkedCount = listView.getCheckedItemCount();
                    // Copy is visible only while zero or one rows are checked. Example: checking a
                    // second row hides it, and unchecking back to one shows it again.
                    mode.getMenu().findItem(R.id.copy).setVisible(checkedCount <= 1);
                    mode.setTitle((CharSequence) Integer.toString(listView.getCheckedItemCount()));
                }

                @Override
                public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu was left unchanged; visibility changes
                    // are made in onItemCheckedStateChanged instead.
                    return false;
                }
            });
        }

        return view;
    }

    @Override
    public final void onProfileUpdated(VpnProfile2 profile) {
        FragmentActivity activity = this.getActivity();
        ProfileActionListener listener =
                (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
        if (listener == null) {
            Intrinsics.throwNpe();
        }
        // A null profile is reported to the host as an empty uuid string.
        listener.onProfileChanged(profile != null ? profile.uuid : "");
    }

    @Override
    public final void onStateChanged(VpnProfile2 profile, ConnectionState.ConnectionStatus status) {
        // A connection-state change only redraws the rows; the profile list is not reloaded here.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return this.onMenuItemSelected(item.getItemId());
    }

    /**
     * Shows the five creation items and enables validate only when the adapter holds at least one
     * profile. findItem results are used without null checks, so the menu must contain all six
     * ids, as show_list_activity_add does.
     */
    public final void updateAddMenu(Menu menu) {
        menu.findItem(R.id.profile_new_ovpn).setVisible(true);
        menu.findItem(R.id.profile_new_ovpn_file).setVisible(true);
        menu.findItem(R.id.profile_new_sstp).setVisible(true);
        menu.findItem(R.id.profile_new_opnc).setVisible(true);
        menu.findItem(R.id.profile_new_ovpn_simple).setVisible(true);
        menu.findItem(R.id.profile_validate).setEnabled(!this.adapter.isEmpty());
    }

    /**
     * Used by both the options menu and the add-button popup. Validate, simple profile and file
     * import are handled inside the switch. The three typed cases only pick the listener and a
     * type string, then share one createProfile call after the switch. Returns false for unknown
     * ids or when createProfile throws ProfileCreateException.
     */
    private final boolean onMenuItemSelected(int itemId) {
        ProfileActionListener listener;
        String type;
        switch (itemId) {
            case R.id.profile_validate: {
                ValidateProfileDialog.Companion.newInstance(this.getString(R.string.validate_ovpn), null, new DialogListener() {
                    @Override
                    public final void onResult(Object result) {
                        ValidateProfileDialog dialog = (ValidateProfileDialog) result;
                        // When the dialog returns no profile, nothing happens; otherwise the
                        // editor gets a getCopy of it with imported = false.
                        if (dialog.profile != null) {
                            FragmentActivity activity = VpnProfileListFragment.this.getActivity();
                            ProfileActionListener actionListener =
                                    (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
                            if (actionListener == null) {
                                Intrinsics.throwNpe();
                            }
                            VpnProfile2 profile = dialog.profile;
                            if (profile == null) {
                                Intrinsics.throwNpe();
                            }
                            actionListener.editProfile(profile.getCopy(), false);
                        }
                    }
                }).show(this.getParentFragmentManager(), "VLD");
                return true;
            }
            case R.id.profile_new_ovpn_simple: {
                FragmentActivity activity = this.getActivity();
                ProfileActionListener actionListener =
                        (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
                if (actionListener == null) {
                    Intrinsics.throwNpe();
                }
                actionListener.onNewSimpleProfile();
                return true;
            }
            case R.id.profile_new_ovpn_file:
                // Request code 1; the result comes back through onActivityResult.
                this.startActivityForResult(new Intent(this.getActivity(), ImportOvpnActivity.class), 1);
                return true;
            case R.id.profile_new_opnc: {
                FragmentActivity activity = this.getActivity();
                listener = (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
                if (listener == null) {
                    Intrinsics.throwNpe();
                }
                type = "opnc";
                break;
            }
            case R.id.profile_new_ovpn: {
                FragmentActivity activity = this.getActivity();
                listener = (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
                if (listener == null) {
                    Intrinsics.throwNpe();
                }
                type = "ovpn";
                break;
            }
            case R.id.profile_new_sstp: {
                FragmentActivity activity = this.getActivity();
                listener = (ProfileActionListener) (!(activity instanceof ProfileActionListener) ? null : activity);
                if (listener == null) {
                    Intrinsics.throwNpe();
                }
                type = "sstp";
                break;
            }
            default:
                return false;
        }
        // Example: profile_new_sstp sets type to sstp, so the host receives createProfile("sstp")
        // with imported = false.
        try {
            listener.editProfile(ProfileManager.ProfileQueries.createProfile(type), false);
        } catch (ProfileCreateException e) {
            return false;
        }
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Checks from multi-choice mode are cleared on every resume; in single-choice mode the
        // check is kept for onProfilesChanged to restore.
        if (!this.singleChoice) {
            this.listView.clearChoices();
        }

        // Paired with onPause(): the receiver registration and the ProfileManager listener added here
        // are removed there.
        this.getHelper().register(false);
        ProfileManager.ProfileListener profileListener = (ProfileManager.ProfileListener) this;
        // Locks the listener collection itself, the same object onPause() locks, so this add and that
        // remove cannot interleave.
        synchronized (ProfileManager.getListeners(ProfileManager.getInstance())) {
            ProfileManager.getListeners(ProfileManager.getInstance()).add(profileListener);
        }
        // Reloads once on resume, because profile changes made while paused were not delivered to
        // this fragment.
        onProfilesChanged();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Undoes both registrations made in onResume; unregistering stops the state events that
        // would otherwise refresh the adapter in the background.
        this.getHelper().unregister();
        ProfileManager.ProfileListener profileListener = (ProfileManager.ProfileListener) this;
        synchronized (ProfileManager.getListeners(ProfileManager.getInstance())) {
            ProfileManager.getListeners(ProfileManager.getInstance()).remove(profileListener);
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public final void onProfilesChanged() {
        // Does nothing while the fragment is detached.
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            // Asks the host to rebuild its options menu so that it matches the new list.
            activity.invalidateOptionsMenu();
            try {
                this.adapter.notifyDataSetInvalidated();
                if (this.singleChoice) {
                    // Fallback order: the row with selectedName, then the service's current
                    // profile, then the first row, else -1. Example: if selectedName was deleted
                    // and the current profile sits at row 2, position becomes 2; with an empty
                    // list it stays -1.
                    int position = this.adapter.getPosition(this.selectedName);
                    if (position == -1) {
                        VpnProfile2 currentProfile = VpnClientService.VpnControl.getCurrentProfile();
                        if (currentProfile != null) {
                            position = this.adapter.getPosition(currentProfile.uuid);
                        }
                        if (position == -1 && this.adapter.getCount() > 0) {
                            position = 0;
                        }
                    }

                    if (position != -1) {
                        this.listView.setItemChecked(position, true);
                    }

                    FragmentActivity host = this.getActivity();
                    ProfileActionListener listener =
                            (ProfileActionListener) (!(host instanceof ProfileActionListener) ? null : host);
                    if (listener == null) {
                        Intrinsics.throwNpe();
                    }
                    // The host is told about the restored selection on every reload, even when it
                    // has not changed.
                    listener.onProfileSelected(this.adapter.getProfile(position));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The contract the host activity must implement; every callback from this fragment reaches the
     * host through a getActivity() cast.
     */
    public interface ProfileActionListener {
        void onProfileChanged(String name);

        void onDeleteProfiles(ArrayList<VpnProfile2> profiles);

        void onProfileSelected(VpnProfile2 profile);

        /**
         * imported is true only for profiles returned from the file import in onActivityResult;
         * new, copied and validated profiles pass false.
         */
        void editProfile(VpnProfile2 profile, boolean imported);

        void onProfileChecked(VpnProfile2 profile);

        void onProfileUnchecked(VpnProfile2 profile);

        void refreshProfiles();

        void onNewSimpleProfile();
    }
}
