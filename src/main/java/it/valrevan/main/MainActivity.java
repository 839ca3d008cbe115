/*
 * Hosts the profile list, profile detail, selection and settings-drawer fragments, using either a
 * single-pane ViewFlipper (list child 0, detail child 1) or a two-pane layout chosen by a resource
 * flag. The selected uuid, the backup password and the pendingImport flag live in the retained
 * ActivityState fragment, so they survive recreation, and onStart uses them to restore the visible
 * profile. Incoming VIEW and SEND_MULTIPLE intents, picker results and backup restores are routed
 * through onStart and onActivityResult into three AsyncTask importers or importBackup, which save
 * profiles with applyToSystem. A denied location permission disables Wi-Fi SSID rules and sends
 * the user to a status screen.
 */
package it.valrevan.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.drawerlayout.widget.DrawerLayout;

import it.valrevan.autoconnect.AutoConnectService;
import it.valrevan.autoconnect.AutoConnectStatusActivity;
import it.valrevan.ondemand.OnDemandService;
import it.valrevan.ondemand.OnDemandStatusActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.ActivityListener;
import unnamed.ActivityRunnable;
import unnamed.BackupHelper;
import unnamed.BaseActivity;
import unnamed.BaseFragment;
import unnamed.CertSettings;
import unnamed.CertificateSettings;
import unnamed.DialogListener;
import unnamed.DialogUtils;
import kotlin.jvm.internal.Intrinsics;
import unnamed.MainSettingsFragment;
import unnamed.MessageDialog;
import unnamed.OptionalInputDialog;
import unnamed.ProfileDetailFragment;
import unnamed.ProfileManager;
import unnamed.SelectionFragment;
import unnamed.TargetChooserDialog;
import unnamed.VpnProfile2;
import unnamed.VpnProfileListFragment;
import unnamed.VpnSettings;
import unnamed.WidgetConfigActivity;
import unnamed.VpnWidgetProvider;
import unnamed.ProfileCreateException;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import it.valrevan.vpnclient.R;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class MainActivity extends BaseActivity implements ProfileDetailFragment.Listener, VpnProfileListFragment.ProfileActionListener {
    /**
     * Shared instance made with the marker-byte constructor; every factory method is static and
     * needs no instance.
     */
    public static final IntentFactory FACTORY = new IntentFactory((byte) 0);
    /**
     * Tag under which the retained ActivityState is added in onCreate and found again after
     * recreation.
     */
    private static final String className = MainActivity.class.getName();
    private ProfileDetailFragment detailFragment;
    private ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    private ActivityListener startupConnectListener;
    private boolean isTwoPane;
    private SelectionFragment selectionFragment;
    /**
     * Assigned in onCreate before anything else reads it; because the fragment is retained, its
     * fields outlive this activity instance.
     */
    public ActivityState state;
    private View bottomBar;
    private ViewFlipper profileFlipper;
    private MainSettingsFragment settingsFragment;
    private VpnProfileListFragment profileListFragment;
    /**
     * Set by requestDrawerClose; the drawer-closed callback clears it and recreates the activity.
     */
    private boolean restartPending;

    /**
     * Headless retained fragment holding what must survive recreation: the backup password between
     * the create-document request and its result, the uuid of the profile on show, and
     * pendingImport, set when a profile was opened by intent.
     */
    public static final class ActivityState extends BaseFragment {
        private HashMap viewCache;
        private String pendingPassword;
        boolean pendingImport;
        String selectedName;

        /**
         * Static entry point used by BackupSaveListener; the chooser is shown through the parent
         * fragment manager, and its listener gets the host activity and the typed password.
         */
        public static final void exportBackup(ActivityState state, String password) {
            FragmentActivity hostActivity = state.getActivity();
            TargetChooserDialog.newChooser(state.getString(R.string.backup_target), "application/octet-stream",
                    new BackupShareListener(state, hostActivity, password)).show(state.getParentFragmentManager(), "SDF");
        }

        public static final void setPendingPassword(ActivityState state, String password) {
            state.pendingPassword = password;
        }

        @Override
        public final void onDestroyView() {
            super.onDestroyView();
            if (this.viewCache != null) {
                this.viewCache.clear();
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeping the instance across configuration changes lets pendingPassword and
            // selectedName survive a rotation while the create-document picker is open.
            setRetainInstance(true);
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only code 3, sent by BackupShareListener through this fragment, is handled; a
            // cancelled pick leaves pendingPassword set until the next export overwrites it.
            if (resultCode == Activity.RESULT_OK && requestCode == 3) {
                try {
                    Context hostContext = getContext();
                    if (hostContext == null) {
                        Intrinsics.throwNpe();
                    }
                    // The backup goes straight to the document URI the user created, with the
                    // password parked before the request; the password reference is dropped only
                    // after a successful write.
                    BackupHelper.writeBackup(hostContext, data != null ? data.getData() : null, this.pendingPassword);
                    this.pendingPassword = null;
                } catch (Exception ex) {
                    DialogUtils.showHostMessage(this, getString(R.string.error), (CharSequence) ex.toString());
                }
            }
        }
    }

    /**
     * Accessor the anonymous drawer toggle uses to reach the private settings fragment.
     */
    public static final MainSettingsFragment getSettingsFragment(MainActivity activity) {
        return activity.settingsFragment;
    }

    /**
     * Parses one config URI into a new profile; it throws IOException when importProfileFromStream
     * returns false, and ImportFilesTask reports that as a read failure.
     */
    private final VpnProfile2 readConfigFromUri(Uri uri) throws IOException, ProfileCreateException {
        InputStream stream = getContentResolver().openInputStream(uri);
        VpnProfile2 profile = ProfileManager.ProfileQueries.createProfile("ovpn");
        File parentFile;
        // Only file URIs yield a parent directory and a file-based name; for other schemes
        // parentFile stays null and the profile keeps the name createProfile gave it.
        if (Intrinsics.areEqual("file", uri.getScheme())) {
            parentFile = new File(uri.getPath()).getParentFile();
            try {
                // Use the file name (without extension) as the profile name
                String name = VpnSettings.removeDotSuffix(new File(uri.getEncodedPath()).getName());
                if (name != null) {
                    try {
                        // Percent-encoded names are decoded as UTF-8, e.g. My%20Home becomes My
                        // Home; a name without '%' is left as is, so a '+' in it stays, and if
                        // decoding throws the encoded name is kept.
                        if (StringsKt.contains((CharSequence) name, (CharSequence) "%", false)) {
                            name = URLDecoder.decode(name, "UTF-8");
                        }
                    } catch (Exception e) {
                    }
                    if (name == null) {
                        Intrinsics.throwNpe();
                    }
                    profile.name = name;
                }
            } catch (Exception e) {
            }
        } else {
            parentFile = null;
        }
        Context context = this;
        if (stream == null) {
            Intrinsics.throwNpe();
        }
        boolean read;
        try {
            // The stream is closed in finally whether parsing returns or throws.
            read = VpnProfile2.HELPER.importProfileFromStream(profile, context, stream, parentFile);
        } finally {
            stream.close();
        }
        if (!read) {
            throw new IOException("not an OpenVPN configuration: " + uri);
        }
        return profile;
    }

    /**
     * Static bridge used by ImportFilesTask on its background thread.
     */
    public static final VpnProfile2 parseOvpnUri(MainActivity activity, Uri uri) throws IOException, ProfileCreateException {
        return activity.readConfigFromUri(uri);
    }

    /**
     * Restores profiles from a backup file: reads the fixed header, decodes the profiles with the
     * password, then reconciles them with the current list. It returns true after recreating the
     * activity, or false after showing the error dialog.
     */
    private final boolean importBackup(Uri uri, String password, boolean merge) {
        try {
            Context context = this;
            InputStream input = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                if (uri == null) {
                    Intrinsics.throwNpe();
                }
                input = contentResolver.openInputStream(uri);
                // The two ints and the salt take 16 bytes, so the 26-byte buffer leaves 10 bytes
                // for the tag; a longer HEADERS[0] would underflow it.
                ByteBuffer data = ByteBuffer.allocate(26);
                if (input == null) {
                    Intrinsics.throwNpe();
                }
                // Per the channel contract, read pulls at most the buffer's 26 free bytes, so
                // input is left just past the header for readProfiles; flip then makes the buffer
                // readable from position 0.
                Channels.newChannel(input).read(data);
                data.flip();
                // Header: format tag, two ints, 8-byte salt
                byte[] bytes = new byte[BackupHelper.HEADERS[0].length()];
                data.get(bytes);
                Charset charset = Charsets.UTF_8;
                String header = new String(bytes, charset);
                // Any tag listed in BackupHelper.HEADERS is accepted, and the matched tag is
                // passed to readProfiles; the Bad format exception is not a BackupException, so
                // the user sees restore_failed.
                if (!ArraysKt.contains(BackupHelper.HEADERS, header)) {
                    throw new Exception("Bad format");
                }
                // ByteBuffer reads big-endian by default; the first int is skipped and the second
                // is passed on as compression.
                data.getInt();
                int compression = data.getInt();
                byte[] salt = new byte[8];
                data.get(salt);
                Set<VpnProfile2> backupProfiles = BackupHelper.readProfiles(context, input, header, password, compression, salt, merge);
                // A separate set lets matched entries be removed while iterating, without changing
                // the collection getProfileList returned.
                HashSet<VpnProfile2> currentProfiles = new HashSet<>(ProfileManager.ProfileQueries.getProfileList());
                Iterator<VpnProfile2> iterator = currentProfiles.iterator();
                // Profiles are paired by equals: a match is updated in place from the backup copy
                // and dropped from both sets. Example: current {A, B} and backup {B', C}, with B
                // equal to B', leave current {A} and backup {C}; C is then added, and A is deleted
                // unless merge is set.
                while (iterator.hasNext()) {
                    VpnProfile2 profile = iterator.next();
                    Iterator<VpnProfile2> iterator2 = backupProfiles.iterator();
                    while (iterator2.hasNext()) {
                        VpnProfile2 newProfile = iterator2.next();
                        if (Intrinsics.areEqual(profile, newProfile)) {
                            profile.copyFrom(newProfile, false);
                            profile.applyToSystem(context);
                            // Both removals go through their iterators, which avoids
                            // ConcurrentModificationException; break stops the inner scan at the
                            // first match.
                            iterator.remove();
                            iterator2.remove();
                            break;
                        }
                    }
                }
                for (VpnProfile2 newProfile : backupProfiles) {
                    newProfile.applyToSystem(context);
                }
                if (!merge) {
                    for (VpnProfile2 profile : currentProfiles) {
                        profile.deleteAndClean(context);
                    }
                }
                input.close();
            } catch (Exception ex) {
                // A BackupException keeps its own message for the dialog below; every other
                // failure, including a bad header, becomes the generic restore_failed text.
                if (ex instanceof BackupHelper.BackupException) {
                    throw ex;
                }
                throw new Exception(context.getString(R.string.restore_failed));
            } finally {
                if (input != null) {
                    input.close();
                }
            }
            // In single pane, a detail view left open is backed out to the list before the
            // activity is recreated.
            if (!this.isTwoPane) {
                ViewFlipper viewFlipper = this.profileFlipper;
                if (viewFlipper == null) {
                    Intrinsics.throwNpe();
                }
                if (viewFlipper.getDisplayedChild() > 0) {
                    onBackPressed();
                }
            }
            // Stale logs are removed and settings refreshed, then recreate rebuilds the UI from
            // the restored profile set.
            removeStaleFiles();
            this.settingsFragment.refreshSettings();
            recreate();
            return true;
        } catch (Exception ex2) {
            // The exception message, or an empty string when it is null, is shown under
            // restore_error.
            String title = getString(R.string.restore_error);
            String message = ex2.getMessage();
            DialogUtils.showMessage(this, title, (CharSequence) (message == null ? "" : message));
            return false;
        }
    }

    /**
     * Static bridge used by the restore dialog listener in onActivityResult.
     */
    public static final boolean restoreBackup(MainActivity activity, Uri uri, String password, boolean merge) {
        return activity.importBackup(uri, password, merge);
    }

    /**
     * Read and then cleared by the drawer-closed callback, so one requestDrawerClose leads to one
     * recreate.
     */
    public static final boolean getRecreatePending(MainActivity activity) {
        return activity.restartPending;
    }

    public static final void clearRecreatePending(MainActivity activity) {
        activity.restartPending = false;
    }

    // Deletes log files that no longer belong to an existing profile
    private final void removeStaleFiles() {
        try {
            // Each file name is reduced by beforeFirstDot and looked up as a profile uuid.
            // listFiles returns null when the directory is missing or unreadable; the resulting
            // exception, like any other here, is swallowed.
            for (File file : VpnSettings.getLogsDir(this).listFiles()) {
                String beforeFirstDot = VpnSettings.beforeFirstDot(file.getName());
                if (ProfileManager.ProfileQueries.findByUuid(beforeFirstDot) == null) {
                    file.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    // Wi-Fi SSID based rules need the location permission on newer Android versions
    private final void requestLocationPermission() {
        // Below API 27 nothing is checked or requested.
        if (Build.VERSION.SDK_INT < 27) {
            return;
        }
        Context context = this;
        // Location is needed when on-demand connect is enabled with at least one SSID, or when any
        // selectable profile carries Wi-Fi SSIDs; the loop stops at the first such profile.
        boolean hasSsidProfiles = !VpnSettings.isConnectOnDemandDisabled(context)
                && !VpnSettings.getConnectOnDemandSsidList(context).isEmpty();
        if (!hasSsidProfiles) {
            Iterator<VpnProfile2> it2 = ProfileManager.ProfileQueries.listSelectable().iterator();
            while (it2.hasNext()) {
                if (!it2.next().wifiSsids.isEmpty()) {
                    hasSsidProfiles = true;
                    break;
                }
            }
        }
        if (!hasSsidProfiles) {
            return;
        }
        // Only coarse location is checked and requested; once it is granted no dialog appears.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The request starts only after the user dismisses the rationale; its answer arrives in
        // onRequestPermissionsResult with code 1.
        MessageDialog.newMessageWithListener(getString(R.string.warning), (CharSequence) getString(R.string.location_rationale), new DialogListener() {
            @Override
            public final void onResult(Object o) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 1);
            }
        }).show(fragmentManager(), "MDF");
    }

    /**
     * oldName is compared with uuid, not name. When the changed profile is the one on show, each
     * fragment's reference is swapped for the current instance from ProfileManager, and the detail
     * fragment also refreshes its preferred check and name view; if the uuid no longer resolves,
     * both references stay unchanged.
     */
    @Override
    public final void onProfileChanged(String oldName) {
        if (this.detailFragment.selectedProfile != null) {
            VpnProfile2 selectedProfile = this.detailFragment.selectedProfile;
            if (selectedProfile == null) {
                Intrinsics.throwNpe();
            }
            if (Intrinsics.areEqual(selectedProfile.uuid, oldName)) {
                VpnProfile2 profile = ProfileManager.ProfileQueries.findByUuid(oldName);
                if (profile != null) {
                    this.detailFragment.selectedProfile = profile;
                    this.detailFragment.preferredCheck.setChecked(this.detailFragment.selectedProfile.isPreferred);
                    this.detailFragment.nameView.setText((CharSequence) this.detailFragment.selectedProfile.name);
                }
            }
        }
        if (this.selectionFragment.selectedProfile != null) {
            VpnProfile2 selectedProfile2 = this.selectionFragment.selectedProfile;
            if (selectedProfile2 == null) {
                Intrinsics.throwNpe();
            }
            if (Intrinsics.areEqual(selectedProfile2.uuid, oldName)) {
                VpnProfile2 profile2 = ProfileManager.ProfileQueries.findByUuid(oldName);
                if (profile2 != null) {
                    this.selectionFragment.selectedProfile = profile2;
                }
            }
        }
    }

    @Override
    public final void onDeleteProfiles(ArrayList<VpnProfile2> profiles) {
        this.detailFragment.deleteProfiles(profiles);
    }

    /**
     * Single pane hides the drawer indicator, flips to the detail child and records the uuid in
     * the retained state so onStart can reopen it; a null profile records null. Two pane shows the
     * bottom bar only while a profile is selected. Either way both fragments then get the profile.
     */
    @Override
    public final void onProfileSelected(VpnProfile2 profile) {
        String str = null;
        if (!this.isTwoPane) {
            this.drawerToggle.setDrawerIndicatorEnabled(false);
            ViewFlipper viewFlipper = this.profileFlipper;
            if (viewFlipper != null) {
                viewFlipper.setDisplayedChild(1);
            }
            this.detailFragment.showing = true;
            if (profile != null) {
                str = profile.uuid;
            }
            this.state.selectedName = str;
        } else {
            if (profile == null) {
                View view2 = this.bottomBar;
                if (view2 != null) {
                    view2.setVisibility(View.INVISIBLE);
                }
            } else {
                View view3 = this.bottomBar;
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                }
            }
        }
        this.detailFragment.showProfile(profile);
        this.selectionFragment.setProfile(profile);
    }

    /**
     * ImportFilesTask calls this with imported true when a single file was parsed.
     */
    @Override
    public final void editProfile(VpnProfile2 profile, boolean imported) {
        this.detailFragment.editProfile(profile, imported);
    }

    /**
     * Both check callbacks make the profile the detail fragment's current one before calling its
     * parameterless connect or disconnect.
     */
    @Override
    public final void onProfileChecked(VpnProfile2 profile) {
        this.detailFragment.showProfile(profile);
        this.detailFragment.connect();
    }

    @Override
    public final void onProfileUnchecked(VpnProfile2 profile) {
        this.detailFragment.showProfile(profile);
        this.detailFragment.disconnect();
    }

    /**
     * Goes back only when pendingImport is set, or in single pane when the flipper is null or off
     * the list child; two pane without pendingImport does nothing. Example: single pane on detail
     * child 1 gives true and returns to the list.
     */
    @Override
    public final void onBackRequested() {
        boolean popBackStack = true;
        if (!this.state.pendingImport) {
            popBackStack = false;
            if (!this.isTwoPane) {
                ViewFlipper viewFlipper = this.profileFlipper;
                if (viewFlipper != null && viewFlipper.getDisplayedChild() == 0) {
                    popBackStack = false;
                } else {
                    popBackStack = true;
                }
            }
        }
        if (popBackStack) {
            onBackPressed();
        }
    }

    /**
     * Scrolls to the top only in usage sort mode; other orders leave the list position alone.
     */
    @Override
    public final void onScrollToTop() {
        if (ProfileManager.getSortMode(ProfileManager.getInstance()) == ProfileManager.SortMode.SORT_BY_USAGE) {
            this.profileListFragment.listView.smoothScrollToPosition(0);
        }
    }

    @Override
    public final void refreshProfiles() {
        this.profileListFragment.adapter.notifyDataSetChanged();
    }

    /**
     * Opens a file picker limited to .xml, starting at the last used folder; the result comes back
     * as code 6 and goes to ImportUrlTask.
     */
    @Override
    public final void onNewSimpleProfile() {
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add(".xml");
        Context context = this;
        startActivityForResult(VpnSettings.createFilePickerIntent(context, getString(R.string.anyconnect_profile_file), VpnSettings.getLastAnyConnectPath(context, ""), extensions, true, false), 6);
    }

    /**
     * The flag is set before closing because the drawer-closed callback checks it; a close
     * triggered elsewhere does not recreate the activity.
     */
    public final void requestDrawerClose() {
        this.restartPending = true;
        this.drawerLayout.closeDrawers();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 means a backup file was picked. Its path (P03) is remembered, and a dialog asks
        // for the password, with showOptional set from requiresPassword; the dialog's check box
        // becomes the merge flag for restoreBackup.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Context context = this;
            VpnSettings.setLastBackupPath(context, data != null ? data.getStringExtra("P03") : null);
            boolean needsPassword = BackupHelper.requiresPassword(context, data != null ? data.getData() : null);
            DialogListener listener = new DialogListener() {
                @Override
                public final void onResult(Object o) {
                    OptionalInputDialog dialog = (OptionalInputDialog) o;
                    if (dialog.isPositiveClicked()) {
                        MainActivity.restoreBackup(MainActivity.this, data != null ? data.getData() : null,
                                dialog.inputField.getText().toString(), dialog.optionCheck.isChecked());
                    }
                }
            };
            OptionalInputDialog optionalInputDialog = new OptionalInputDialog();
            optionalInputDialog.showOptional = needsPassword;
            optionalInputDialog.setListener(listener);
            optionalInputDialog.show(fragmentManager(), "RBD");
            return;
        }
        // Code 2 comes from the save-to-storage activity that BackupShareListener started: a
        // non-empty P03 is an error text to show, otherwise P01 is stored as the last backup path.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            String message;
            if (data == null || (message = data.getStringExtra("P03")) == null) {
                message = "";
            }
            if (message.length() > 0) {
                DialogUtils.showMessage(this, getString(R.string.error), (CharSequence) message);
                return;
            }
            String path = data != null ? data.getStringExtra("P01") : null;
            VpnSettings.setLastBackupPath(this, path);
            return;
        }
        // Codes 4, 5 and 7 re-run the location check whatever the result, so returning from a
        // status screen asks again while SSID rules remain; code 6 imports the picked file, and
        // other codes are ignored.
        if (requestCode != 4 && requestCode != 5 && requestCode != 7) {
            if (requestCode == 6 && resultCode == RESULT_OK) {
                VpnSettings.setLastAnyConnectPath(this, data != null ? data.getStringExtra("P03") : null);
                new ImportUrlTask().execute(new Uri[]{data != null ? data.getData() : null});
            }
            return;
        }
        requestLocationPermission();
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open drawer, then in single pane returns from detail to the list,
        // and only otherwise reaches super. With pendingImport set, single pane skips the flip and
        // goes straight to super.
        if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.drawerLayout.closeDrawers();
            return;
        }
        if (!this.isTwoPane) {
            ViewFlipper viewFlipper = this.profileFlipper;
            if ((viewFlipper == null || viewFlipper.getDisplayedChild() != 0) && !this.state.pendingImport) {
                this.drawerToggle.setDrawerIndicatorEnabled(true);
                ViewFlipper viewFlipper2 = this.profileFlipper;
                if (viewFlipper2 != null) {
                    // Slide animations apply only to this backward flip; they are then replaced by
                    // the push animations that forward flips use.
                    viewFlipper2.setInAnimation(this, R.anim.side_in_left);
                }
                ViewFlipper viewFlipper3 = this.profileFlipper;
                if (viewFlipper3 != null) {
                    viewFlipper3.setOutAnimation(this, R.anim.side_out_right);
                }
                ViewFlipper viewFlipper4 = this.profileFlipper;
                if (viewFlipper4 != null) {
                    viewFlipper4.setDisplayedChild(0);
                }
                ViewFlipper viewFlipper5 = this.profileFlipper;
                if (viewFlipper5 != null) {
                    viewFlipper5.setInAnimation(this, R.anim.push_in_top);
                }
                ViewFlipper viewFlipper6 = this.profileFlipper;
                if (viewFlipper6 != null) {
                    viewFlipper6.setOutAnimation(this, R.anim.push_out_bottom);
                }
                // Clearing selectedName stops onStart from reopening this profile when the
                // activity comes back.
                this.detailFragment.showing = false;
                this.detailFragment.showProfile(null);
                this.selectionFragment.setProfile(null);
                this.state.selectedName = null;
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this;
        VpnSettings.applyLocale(context);
        Activity activity = this;
        VpnSettings.applyTheme(activity);
        AutoConnectService.ServiceLauncher.createNotificationChannel(context);
        OnDemandService.ServiceLauncher.createNotificationChannel(context);
        // The update call sits outside the API 25 (N_MR1) check, so it runs on every API level.
        // The block replaces all dynamic shortcuts with one that sends CREATE_SHORTCUT to
        // ShortcutActivity, and any failure there is ignored.
        if (VpnSettings.getDynamicShortcutsVersion(context) <= 0) {
            VpnSettings.updateDynamicShortcutsVersion(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                try {
                    ShortcutManager shortcutMgr = context.getSystemService(ShortcutManager.class);
                    if (shortcutMgr == null) {
                        Intrinsics.throwNpe();
                    }
                    shortcutMgr.removeAllDynamicShortcuts();
                    List<ShortcutInfo> shortcuts = new ArrayList<>();
                    Intent intent = new Intent(context, ShortcutActivity.class);
                    intent.setAction("android.intent.action.CREATE_SHORTCUT");
                    shortcuts.add(new ShortcutInfo.Builder(context, "create_shortcut")
                            .setShortLabel((CharSequence) context.getString(R.string.create_shortcut))
                            .setIcon(Icon.createWithResource(context, R.mipmap.ic_create_shortcut)).setIntent(intent).build());
                    shortcutMgr.addDynamicShortcuts(shortcuts);
                } catch (Exception e) {
                }
            }
        }
        // This resource flag fixes the layout mode for this instance and drives every isTwoPane
        // branch.
        this.isTwoPane = getResources().getBoolean(R.bool.screen_embeds_pager);
        setContentView(R.layout.activity_main);
        this.profileFlipper = (ViewFlipper) findViewById(R.id.flipper);
        this.bottomBar = findViewById(R.id.bottom_bar);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both drawer events refresh the options menu; opening also refreshes the settings, and
        // closing recreates the activity once when requestDrawerClose set the pending flag.
        this.drawerToggle = new ActionBarDrawerToggle(activity, this.drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            // drawer opened
            @Override
            public final void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                MainActivity.this.invalidateOptionsMenu();
                MainActivity.getSettingsFragment(MainActivity.this).refreshSettings();
            }

            // drawer closed
            @Override
            public final void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                MainActivity.this.invalidateOptionsMenu();
                if (MainActivity.getRecreatePending(MainActivity.this)) {
                    MainActivity.clearRecreatePending(MainActivity.this);
                    MainActivity.this.recreate();
                }
            }
        };
        this.drawerLayout.addDrawerListener(this.drawerToggle);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
        }
        // After recreation the fragment manager has already restored all five fragments, so they
        // are found by tag and container id instead of being added again; a missing or mistyped
        // one throws a NullPointerException through throwNpe.
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = fragmentManager();
            Fragment findFragmentByTag = fragmentManager.findFragmentByTag(className);
            ActivityState activityState = (ActivityState) (!(findFragmentByTag instanceof ActivityState) ? null : findFragmentByTag);
            if (activityState == null) {
                Intrinsics.throwNpe();
            }
            this.state = activityState;
            Fragment findFragmentById = fragmentManager.findFragmentById(R.id.drawer_content);
            MainSettingsFragment mainSettingsFragment = (MainSettingsFragment) (!(findFragmentById instanceof MainSettingsFragment) ? null : findFragmentById);
            if (mainSettingsFragment == null) {
                Intrinsics.throwNpe();
            }
            this.settingsFragment = mainSettingsFragment;
            Fragment findFragmentById2 = fragmentManager.findFragmentById(R.id.list_pane);
            VpnProfileListFragment vpnProfileListFragment = (VpnProfileListFragment) (!(findFragmentById2 instanceof VpnProfileListFragment) ? null : findFragmentById2);
            if (vpnProfileListFragment == null) {
                Intrinsics.throwNpe();
            }
            this.profileListFragment = vpnProfileListFragment;
            Fragment findFragmentById3 = fragmentManager.findFragmentById(R.id.detail_pane);
            ProfileDetailFragment profileDetailFragment = (ProfileDetailFragment) (!(findFragmentById3 instanceof ProfileDetailFragment) ? null : findFragmentById3);
            if (profileDetailFragment == null) {
                Intrinsics.throwNpe();
            }
            this.detailFragment = profileDetailFragment;
            Fragment findFragmentById4 = fragmentManager.findFragmentById(R.id.selection_pane);
            SelectionFragment selectionFragment2 = (SelectionFragment) (!(findFragmentById4 instanceof SelectionFragment) ? null : findFragmentById4);
            if (selectionFragment2 == null) {
                Intrinsics.throwNpe();
            }
            this.selectionFragment = selectionFragment2;
        } else {
            // On first creation one transaction adds the headless state fragment by tag and the
            // four UI fragments into their containers; P04 sets the selection fragment's initial
            // page before it is attached.
            this.state = new ActivityState();
            this.settingsFragment = new MainSettingsFragment();
            this.profileListFragment = new VpnProfileListFragment();
            this.detailFragment = new ProfileDetailFragment();
            this.selectionFragment = new SelectionFragment();
            if (getIntent().hasExtra("P04")) {
                this.selectionFragment.initialPage = getIntent().getStringExtra("P04");
            }
            fragmentManager().beginTransaction().add(this.state, className)
                    .add(R.id.drawer_content, this.settingsFragment)
                    .add(R.id.list_pane, this.profileListFragment)
                    .add(R.id.detail_pane, this.detailFragment)
                    .add(R.id.selection_pane, this.selectionFragment).commit();
            // Remove the old automatic backup file and its folder if it is left empty
            String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File dir = new File(absolutePath, "VPNClientPro");
            File file = new File(dir, "autobackup.bak");
            try {
                if (file.delete() && dir.isDirectory() && dir.listFiles().length == 0) {
                    dir.delete();
                }
            } catch (Exception e2) {
            }
            // On first creation only, a background thread runs ActivityRunnable with an
            // ActivityListener for this activity.
            this.startupConnectListener = new ActivityListener(activity);
            new Thread(new ActivityRunnable(this.startupConnectListener)).start();
        }
        // When the retained state has no selection, the P01 uuid from the launch intent is looked
        // up. A match selects that profile and sets pendingImport, which later disables home,
        // makes back leave the activity and, in two pane, hides the more menu.
        if (this.state.selectedName == null) {
            VpnProfile2 profile = ProfileManager.ProfileQueries.findByUuid(getIntent().getStringExtra("P01"));
            if (profile != null) {
                this.state.pendingImport = true;
                this.state.selectedName = profile.uuid;
            }
        }
    }

    /**
     * In single pane the more menu shows only on the list child and only when floating buttons are
     * hidden; in two pane it shows unless pendingImport is set. The widget settings item appears
     * only when the intent carries P03, which IntentFactory adds together with a widget id.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem moreWrapper = menu.findItem(R.id.menu_more);
        this.profileListFragment.updateAddMenu(moreWrapper.getSubMenu());
        if (!this.isTwoPane) {
            if (VpnSettings.isFloatingButtonsHidden(this)) {
                ViewFlipper viewFlipper = this.profileFlipper;
                if (viewFlipper == null || viewFlipper.getDisplayedChild() != 0) {
                    moreWrapper.setVisible(false);
                }
            } else {
                moreWrapper.setVisible(false);
            }
        } else if (this.state.pendingImport) {
            moreWrapper.setVisible(false);
        }
        menu.findItem(R.id.menu_widget_settings).setVisible(getIntent().hasExtra("P03"));
        return true;
    }

    /**
     * The app is marked initialized on the first destroy that finds at least one profile.
     */
    @Override
    public final void onDestroy() {
        if (!ProfileManager.ProfileQueries.getProfileList().isEmpty()) {
            Context context = this;
            if (!VpnSettings.isInitialized(context)) {
                VpnSettings.markInitialized(context);
            }
        }
        super.onDestroy();
    }

    /**
     * The drawer toggle takes home only while its indicator is enabled; in single-pane detail the
     * indicator is off, so home falls through and acts as back. In two pane, home is consumed with
     * no action.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (this.drawerToggle.isDrawerIndicatorEnabled() && this.drawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        }
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                if (!this.isTwoPane) {
                    ViewFlipper viewFlipper = this.profileFlipper;
                    if (viewFlipper == null || viewFlipper.getDisplayedChild() != 0) {
                        onBackPressed();
                    }
                }
                return true;
            case R.id.menu_widget_settings:
                MainActivity activity = this;
                try {
                    // Widget id (P03) and config class (P02) come from an intent that
                    // IntentFactory built; a missing P02 throws, the exception is ignored and the
                    // item does nothing.
                    int widgetId = activity.getIntent().getIntExtra("P03", 0);
                    Serializable cls = activity.getIntent().getSerializableExtra("P02");
                    Class cls2 = (Class) (!(cls instanceof Class) ? null : cls);
                    if (cls2 == null) {
                        Intrinsics.throwNpe();
                    }
                    activity.startActivity(VpnWidgetProvider.WidgetIntents.createIntent(activity, cls2, widgetId));
                } catch (Exception e) {
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * syncState matches the drawer indicator to the drawer's restored state; the location check
     * runs on first creation only, not after recreation.
     */
    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.drawerToggle.syncState();
        if (savedInstanceState == null) {
            requestLocationPermission();
        }
    }

    /**
     * Only a denial of code 1 is handled; an empty results array, which means the request was
     * interrupted, is ignored.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && (!(grantResults.length == 0)) && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Context context = this;
            // With on-demand SSIDs active, the user goes to the on-demand status screen (code 5)
            // and profile rules stay as they are. Otherwise every selectable profile with SSIDs is
            // disabled and saved before the auto-connect status screen opens (code 4). Both codes
            // re-run the check in onActivityResult.
            if (!VpnSettings.isConnectOnDemandDisabled(context) && !VpnSettings.getConnectOnDemandSsidList(context).isEmpty()) {
                MessageDialog.newMessageWithListener(getString(R.string.warning), (CharSequence) getString(R.string.location_denied_on_demand), new DialogListener() {
                    @Override
                    public final void onResult(Object o) {
                        Intent intent = new Intent(MainActivity.this, OnDemandStatusActivity.class);
                        MainActivity.this.startActivityForResult(intent, 5);
                    }
                }).show(fragmentManager(), "MDF");
                return;
            }
            for (VpnProfile2 next : ProfileManager.ProfileQueries.listSelectable()) {
                if (!next.wifiSsids.isEmpty()) {
                    next.isDisabled = Boolean.TRUE;
                    next.applyToSystem(context);
                }
            }
            MessageDialog.newMessageWithListener(getString(R.string.warning), (CharSequence) getString(R.string.location_denied_wifi_rules), new DialogListener() {
                @Override
                public final void onResult(Object o) {
                    Intent intent = new Intent(MainActivity.this, AutoConnectStatusActivity.class);
                    MainActivity.this.startActivityForResult(intent, 4);
                }
            }).show(fragmentManager(), "MDF");
        }
    }

    /**
     * The auto-connect service starts only when it is not already running, while
     * OnDemandService.start is called on every start.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (!AutoConnectService.ServiceLauncher.isRunning()) {
            AutoConnectService.ServiceLauncher.start(this);
        }
        Context context = this;
        OnDemandService.ServiceLauncher.start(context);
        // The profile is resolved from the retained uuid before intent handling, and it is
        // restored into the layout at the end of this method.
        VpnProfile2 profile = ProfileManager.ProfileQueries.findByUuid(this.state.selectedName);
        Intent intent = getIntent();
        // Clearing the action marks the intent as handled, since onStart runs again whenever the
        // activity returns. Routing uses the last path segment or the scheme: .ovpn imports at
        // once, sstpcfg and opnccfg ask for confirmation first, and anything else is ignored.
        if (Intrinsics.areEqual("android.intent.action.VIEW", intent != null ? intent.getAction() : null)) {
            getIntent().setAction("");
            try {
                final ArrayList<Uri> uris = new ArrayList<>();
                Uri data = getIntent().getData();
                if (data == null) {
                    Intrinsics.throwNpe();
                }
                uris.add(data);
                String lastPathSegment = data.getLastPathSegment();
                if (lastPathSegment == null) {
                    Intrinsics.throwNpe();
                }
                if (lastPathSegment.endsWith(".ovpn")) {
                    new ImportFilesTask().execute(new List[]{uris});
                } else {
                    String lastPathSegment1 = data.getLastPathSegment();
                    if (lastPathSegment1 == null) {
                        Intrinsics.throwNpe();
                    }
                    if (!lastPathSegment1.endsWith(".sstpcfg") && !Intrinsics.areEqual(data.getScheme(), "sstpcfg")) {
                        String lastPathSegment2 = data.getLastPathSegment();
                        if (lastPathSegment2 == null) {
                            Intrinsics.throwNpe();
                        }
                        if (lastPathSegment2.endsWith(".opnccfg") || Intrinsics.areEqual(data.getScheme(), "opnccfg")) {
                            MessageDialog.newCancelableMessage(getString(R.string.confirm), (CharSequence) getString(R.string.import_confirm), new DialogListener() {
                                @Override
                                public final void onResult(Object o) {
                                    if (((MessageDialog) o).isPositiveClicked()) {
                                        try {
                                            new ImportUrlTask().execute(new Uri[]{uris.get(0)});
                                        } catch (Exception e3) {
                                        }
                                    }
                                }
                            }).show(fragmentManager(), "MDF");
                        }
                    } else {
                        MessageDialog.newCancelableMessage(getString(R.string.confirm), (CharSequence) getString(R.string.import_confirm), new DialogListener() {
                            @Override
                            public final void onResult(Object o) {
                                if (((MessageDialog) o).isPositiveClicked()) {
                                    try {
                                        new ImportSstpTask().execute(new Uri[]{uris.get(0)});
                                    } catch (Exception e3) {
                                    }
                                }
                            }
                        }).show(fragmentManager(), "MDF");
                    }
                }
            } catch (Exception e2) {
                // Any failure while reading the URI, such as missing data or a missing path
                // segment, ends in the import_file_failed toast.
                Toast.makeText(context, R.string.import_file_failed, Toast.LENGTH_LONG).show();
            }
        } else {
            Intent intent1 = getIntent();
            // A multi-file share hands over a list of stream URIs; once confirmed, all of them are
            // parsed by ImportFilesTask whatever their extension.
            if (Intrinsics.areEqual("android.intent.action.SEND_MULTIPLE", intent1 != null ? intent1.getAction() : null)) {
                getIntent().setAction("");
                final ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra("android.intent.extra.STREAM");
                MessageDialog.newCancelableMessage(getString(R.string.confirm), (CharSequence) getString(R.string.import_confirm), new DialogListener() {
                    @Override
                    public final void onResult(Object o) {
                        if (((MessageDialog) o).isPositiveClicked()) {
                            try {
                                new ImportFilesTask().execute(new List[]{uris});
                            } catch (Exception e3) {
                            }
                        }
                    }
                }).show(fragmentManager(), "CDF");
            }
        }
        // Animations are switched off while the visible child is restored, so reopening does not
        // animate, then the push animations are put back for user flips.
        if (!this.isTwoPane) {
            ViewFlipper viewFlipper = this.profileFlipper;
            if (viewFlipper != null) {
                viewFlipper.setInAnimation(null);
            }
            ViewFlipper viewFlipper1 = this.profileFlipper;
            if (viewFlipper1 != null) {
                viewFlipper1.setOutAnimation(null);
            }
            // With no restored profile the list child is shown; otherwise onProfileSelected
            // reopens the detail child.
            if (profile == null) {
                ViewFlipper viewFlipper2 = this.profileFlipper;
                if (viewFlipper2 != null) {
                    viewFlipper2.setDisplayedChild(0);
                }
                this.detailFragment.showing = false;
            } else {
                onProfileSelected(profile);
            }
            ViewFlipper viewFlipper2 = this.profileFlipper;
            if (viewFlipper2 != null) {
                viewFlipper2.setInAnimation(context, R.anim.push_in_top);
            }
            ViewFlipper viewFlipper3 = this.profileFlipper;
            if (viewFlipper3 != null) {
                viewFlipper3.setOutAnimation(context, R.anim.push_out_bottom);
            }
        } else {
            // Two pane looks up the restored uuid in the adapter; when found (not -1), the row is
            // checked, the host listener (this activity) is told of the selection, and the list's
            // selectedName is set before a redraw.
            VpnProfileListFragment listFragment = this.profileListFragment;
            if (profile != null) {
                int index = listFragment.adapter.getPosition(profile.uuid);
                if (index != -1) {
                    listFragment.listView.setItemChecked(index, true);
                    FragmentActivity hostActivity = listFragment.getActivity();
                    VpnProfileListFragment.ProfileActionListener listener = (VpnProfileListFragment.ProfileActionListener)
                            (!(hostActivity instanceof VpnProfileListFragment.ProfileActionListener) ? null : hostActivity);
                    if (listener == null) {
                        Intrinsics.throwNpe();
                    }
                    listener.onProfileSelected(listFragment.adapter.getProfile(index));
                    listFragment.selectedName = profile.uuid;
                    listFragment.adapter.notifyDataSetChanged();
                }
            }
        }
        // A profile opened by intent turns off the home button; two pane also hides one fixed
        // view.
        if (this.state.pendingImport) {
            if (this.isTwoPane) {
                findViewById(2131296904).setVisibility(View.GONE);
            }
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar == null) {
                Intrinsics.throwNpe();
            }
            supportActionBar.setHomeButtonEnabled(false);
        }
    }

    public static final class IntentFactory {
        private IntentFactory() {
        }

        public IntentFactory(byte marker) {
            this();
        }

        public static Intent createIntent(Context context, VpnProfile2 profile) {
            return createIntentWithExtras(context, profile, null, 0, null);
        }

        /**
         * Extras are added only for a non-null profile: P01 always carries its uuid, P02 and P03
         * need both a class and a non-zero widget id, and P04 needs a non-empty name. Example: a
         * profile and a class with widgetId 0 yield only P01. NEW_TASK lets a caller without an
         * activity context start it.
         */
        public static Intent createIntentWithExtras(Context context, VpnProfile2 profile, Class<? extends WidgetConfigActivity> cls, int widgetId, String initialName) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (profile != null) {
                intent.putExtra("P01", profile.uuid);
                if (cls != null && widgetId != 0) {
                    intent.putExtra("P02", (Serializable) cls);
                    intent.putExtra("P03", widgetId);
                }
                if (!TextUtils.isEmpty((CharSequence) initialName)) {
                    intent.putExtra("P04", initialName);
                }
            }
            return intent;
        }

        public static Intent createIntentWithName(Context context, VpnProfile2 profile, String initialName) {
            return createIntentWithExtras(context, profile, null, 0, initialName);
        }
    }

    /**
     * Imports the profiles that CertificateSettings.parseCertificates reads from one URI; unlike
     * ImportUrlTask, it saves each one without first removing same-name profiles.
     */
    public final class ImportSstpTask extends AsyncTask<Uri, Void, List<VpnProfile2>> {
        private String errorMessage;
        public ProgressDialog progressDialog;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The launch intent's action is cleared here too, so a later onStart does not route it
            // again.
            MainActivity.this.getIntent().setAction("");
            // The user cannot dismiss the dialog; only onPostExecute closes it.
            this.progressDialog = new ProgressDialog(MainActivity.this);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.errorMessage = null;
        }

        @Override
        public final void onPostExecute(List<VpnProfile2> list) {
            super.onPostExecute(list);
            // Profiles are saved only when doInBackground recorded no error; this runs on the main
            // thread, as do the saves and the toast.
            if (this.errorMessage == null) {
                for (VpnProfile2 it2 : list) {
                    it2.applyToSystem(MainActivity.this);
                }
            }
            this.progressDialog.dismiss();
            if (this.errorMessage != null) {
                Toast.makeText(MainActivity.this, this.errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public final List<VpnProfile2> doInBackground(Uri... params) {
            List<VpnProfile2> profiles = null;
            try {
                ContentResolver contentResolver = MainActivity.this.getContentResolver();
                Uri uri = params[0];
                InputStream stream;
                // Custom-scheme links are fetched over HTTPS from the same host and path, and the
                // query is not carried over; other schemes open through the content resolver.
                if (Intrinsics.areEqual(uri.getScheme(), "sstpcfg")) {
                    stream = new URL("https", uri.getHost(), uri.getPath()).openStream();
                } else {
                    stream = contentResolver.openInputStream(uri);
                }
                try {
                    profiles = CertificateSettings.Companion.parseCertificates(stream);
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
            } catch (IOException e) {
                // An IOException gives the read-failure text; any other exception gives the
                // generic import failure.
                this.errorMessage = MainActivity.this.getString(R.string.import_read_failed);
            } catch (Exception e2) {
                this.errorMessage = MainActivity.this.getString(R.string.import_failed);
            }
            // A null result becomes an empty list, so onPostExecute can always iterate.
            if (profiles == null) {
                return new ArrayList<>();
            }
            return profiles;
        }
    }

    /**
     * Imports the profiles that CertSettings.parseConfigs reads from one URI: an opnccfg link, a
     * file picked with code 6, or a viewed file.
     */
    public final class ImportUrlTask extends AsyncTask<Uri, Void, List<VpnProfile2>> {
        private String errorMessage;
        public ProgressDialog progressDialog;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            MainActivity.this.getIntent().setAction("");
            this.progressDialog = new ProgressDialog(MainActivity.this);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.errorMessage = null;
        }

        @Override
        public final void onPostExecute(List<VpnProfile2> list) {
            super.onPostExecute(list);
            if (this.errorMessage == null) {
                for (VpnProfile2 it2 : list) {
                    // Replace an existing profile with the same name
                    for (VpnProfile2 it3 : ProfileManager.ProfileQueries.getProfileList()) {
                        // Names are compared with equals, and break deletes only the first match,
                        // so a second existing profile with the same name stays.
                        if (Intrinsics.areEqual(it3.name, it2.name)) {
                            it3.deleteAndClean(MainActivity.this);
                            break;
                        }
                    }
                    it2.applyToSystem(MainActivity.this);
                }
            }
            this.progressDialog.dismiss();
            if (this.errorMessage != null) {
                Toast.makeText(MainActivity.this, this.errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public final List<VpnProfile2> doInBackground(Uri... params) {
            List<VpnProfile2> profiles = null;
            try {
                ContentResolver contentResolver = MainActivity.this.getContentResolver();
                Uri uri = params[0];
                InputStream stream;
                // Same fetch rule as the other task: the opnccfg scheme is read over HTTPS from
                // host and path, and anything else goes through the content resolver.
                if (Intrinsics.areEqual(uri.getScheme(), "opnccfg")) {
                    stream = new URL("https", uri.getHost(), uri.getPath()).openStream();
                } else {
                    stream = contentResolver.openInputStream(uri);
                }
                try {
                    profiles = CertSettings.Companion.parseConfigs(stream);
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
            } catch (IOException e) {
                this.errorMessage = MainActivity.this.getString(R.string.import_read_failed);
            } catch (Exception e2) {
                this.errorMessage = MainActivity.this.getString(R.string.import_failed);
            }
            if (profiles == null) {
                return new ArrayList<>();
            }
            return profiles;
        }
    }

    /**
     * Parses a list of config URIs with readConfigFromUri off the main thread, then opens one
     * result in the editor or saves several at once.
     */
    public final class ImportFilesTask extends AsyncTask<List<? extends Uri>, Void, List<VpnProfile2>> {
        private String errorMessage;
        public ProgressDialog progressDialog;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            MainActivity.this.getIntent().setAction("");
            this.progressDialog = new ProgressDialog(MainActivity.this);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.errorMessage = null;
        }

        @Override
        public final void onPostExecute(List<VpnProfile2> profiles) {
            super.onPostExecute(profiles);
            if (this.errorMessage == null) {
                // A single profile is opened in the editor with imported set instead of being
                // saved. Two or more are each saved after the first same-name profile is deleted,
                // and a failure skips only that profile. An empty list does nothing and shows no
                // message.
                if (profiles.size() == 1) {
                    MainActivity.this.editProfile(profiles.get(0), true);
                } else {
                    for (VpnProfile2 it2 : profiles) {
                        try {
                            if (it2.hasConnections()) {
                                // Replace an existing profile with the same name
                                for (VpnProfile2 it3 : ProfileManager.ProfileQueries.getProfileList()) {
                                    if (Intrinsics.areEqual(it3.name, it2.name)) {
                                        it3.deleteAndClean(MainActivity.this);
                                        break;
                                    }
                                }
                                it2.applyToSystem(MainActivity.this);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            this.progressDialog.dismiss();
            if (this.errorMessage != null) {
                MainActivity mainActivity = MainActivity.this;
                String title = MainActivity.this.getString(R.string.error);
                String str = this.errorMessage;
                if (str == null) {
                    Intrinsics.throwNpe();
                }
                // Errors from this task appear in a dialog, whereas the other two tasks use a
                // toast.
                DialogUtils.showMessage(mainActivity, title, (CharSequence) str);
            }
        }

        @Override
        public final List<VpnProfile2> doInBackground(List<? extends Uri>... params) {
            ArrayList<VpnProfile2> profiles = new ArrayList<>();
            try {
                // The first failing URI stops the loop; profiles parsed before it stay in the
                // list, but the recorded error makes onPostExecute discard them. Profiles without
                // connections are dropped here.
                for (Uri it2 : params[0]) {
                    VpnProfile2 p = MainActivity.parseOvpnUri(MainActivity.this, it2);
                    if (p.hasConnections()) {
                        profiles.add(p);
                    }
                }
            } catch (IOException e) {
                this.errorMessage = MainActivity.this.getString(R.string.import_read_failed);
            } catch (Exception e2) {
                this.errorMessage = MainActivity.this.getString(R.string.import_failed);
            }
            return profiles;
        }
    }
}
