/*
 * Builds the settings panel shown in the main screen's drawer. onCreateView inflates the layout,
 * keeps references to its spinners, checkboxes and restore button, and wires each control either
 * to launch another screen or to write a setting through VpnSettings. refreshSettings then copies
 * the stored values back into those controls. The listeners are attached first, so the
 * programmatic checks and selections it makes can pass through them, which is why most listeners
 * compare with the stored value before saving. Every handler reaches the host through
 * getMainActivity, so the fragment works only inside a MainActivity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import it.valrevan.aidl.AidlPermissionsActivity;
import it.valrevan.autoconnect.AutoConnectStatusActivity;
import it.valrevan.main.GlobalOptionsActivity;
import it.valrevan.main.BackupSaveListener;
import it.valrevan.main.MainActivity;
import it.valrevan.ondemand.OnDemandStatusActivity;
import it.valrevan.vpnservice.VpnClientService;
import it.valrevan.vpnclient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import unnamed.ProfileManager.SortMode;
import kotlin.jvm.internal.Intrinsics;
import androidx.fragment.app.FragmentActivity;

public final class MainSettingsFragment extends BaseFragment
{
    /**
     * Static bridge that the anonymous listeners below use to reach the host; it forwards to
     * getMainActivity and so fails under the same conditions.
     */
    public static final MainActivity getMainActivityOf(MainSettingsFragment mainSettingsFragment) {
        return mainSettingsFragment.getMainActivity();
    }

    /**
     * Casts the host activity to MainActivity. When the fragment is detached or hosted elsewhere
     * the cast yields null, and Intrinsics.throwNpe raises a NullPointerException instead of
     * returning null.
     */
    private final MainActivity getMainActivity() {
        FragmentActivity hostActivity = getActivity();
        MainActivity mainActivity = (MainActivity) (!(hostActivity instanceof MainActivity) ? null : hostActivity);
        if (mainActivity == null) {
            Intrinsics.throwNpe();
        }
        return mainActivity;
    }
    /**
     * These control references are set only in onCreateView; refreshSettings and every listener
     * assume it has already run.
     */
    private Spinner themeSpinner;
    private Spinner modeSpinner;
    private CheckBox prefCheckSecond;
    private TextView versionText;
    private Spinner sortSpinner;
    private Button restoreButton;
    private CheckBox fileBrowserCheck;
    private Spinner extraSpinner;
    private Spinner localeSpinner;
    private CheckBox hideFloatingButtonsCheck;
    private HashMap viewCache;

    /**
     * The layout is inflated with attachToRoot false, and the fragment manager attaches the
     * returned view. Navigation items close the drawer right after they launch; setting handlers
     * call requestDrawerClose only when a value actually changes.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.main_settings, viewGroup, false);
        this.versionText = (TextView) view.findViewById(R.id.version_text);
        this.extraSpinner = (Spinner) view.findViewById(R.id.extra_spinner);
        this.restoreButton = view.findViewById(R.id.restore_backup);
        this.fileBrowserCheck = view.findViewById(R.id.pref_check_third);
        this.modeSpinner = (Spinner) view.findViewById(R.id.mode_spinner);
        this.sortSpinner = (Spinner) view.findViewById(R.id.sort_spinner);
        this.localeSpinner = (Spinner) view.findViewById(R.id.locale_spinner);
        this.themeSpinner = (Spinner) view.findViewById(R.id.theme_spinner);
        this.hideFloatingButtonsCheck = view.findViewById(R.id.pref_check);
        this.prefCheckSecond = (CheckBox) view.findViewById(R.id.pref_check_second);
        // The about item shows InfoDialog on the host's support fragment manager under the tag
        // DDF, then closes the drawer.
        view.findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view2) {
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                new InfoDialog().show(mainActivityOf.getSupportFragmentManager(), "DDF");
                mainActivityOf.drawerLayout.closeDrawers();
            }
        });
        // The inner lookup starts from the row itself, and a view whose own id matches is
        // returned, so the click listener is set on this same row.
        View autoConnectItem = view.findViewById(R.id.auto_connect);
        autoConnectItem.setVisibility(View.VISIBLE);
        autoConnectItem.findViewById(R.id.auto_connect).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view2) {
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                // Request code 4 marks the result of the auto-connect screen, and 5 below marks
                // on-demand. Keep them distinct from 1, which restore uses.
                mainActivityOf.startActivityForResult(new Intent(mainActivityOf, AutoConnectStatusActivity.class), 4);
                mainActivityOf.drawerLayout.closeDrawers();
            }
        });
        // The row is made visible here whatever the layout declares, and its result comes back to
        // the host activity.
        View onDemandItem = view.findViewById(R.id.on_demand);
        onDemandItem.setVisibility(View.VISIBLE);
        onDemandItem.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view2) {
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                mainActivityOf.startActivityForResult(new Intent(mainActivityOf, OnDemandStatusActivity.class), 5);
                mainActivityOf.drawerLayout.closeDrawers();
            }
        });
        // Started without a request code, so no result returns to the host.
        view.findViewById(R.id.global_options).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view2) {
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                mainActivityOf.startActivity(new Intent(mainActivityOf, GlobalOptionsActivity.class));
                mainActivityOf.drawerLayout.closeDrawers();
            }
        });
        // Shown and opened the same way as global options, with no result expected.
        View aidlPermissionsItem = view.findViewById(R.id.external_apps);
        aidlPermissionsItem.setVisibility(View.VISIBLE);
        aidlPermissionsItem.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view2) {
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                mainActivityOf.startActivity(new Intent(mainActivityOf, AidlPermissionsActivity.class));
                mainActivityOf.drawerLayout.closeDrawers();
            }
        });
        // Asks for a backup password through a required-password InputDialog built from the
        // activity state's strings. A BackupSaveListener wrapping that state is passed as the
        // dialog's listener, and the dialog is shown on the state's parent fragment manager under
        // the tag IDF.
        view.findViewById(R.id.backup).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view2) {
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                MainActivity.ActivityState state = mainActivityOf.state;
                InputDialog.newRequiredPassword(state.getString(R.string.backup_password_title), state.getString(R.string.backup_password_message), new BackupSaveListener(state)).show(state.getParentFragmentManager(), "IDF");
                mainActivityOf.drawerLayout.closeDrawers();
            }
        });
        // Opens a file picker limited to the .bak extension. It starts in the last stored backup
        // path, with "" passed as the default, and reports back under request code 1.
        this.restoreButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view2) {
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.add(".bak");
                Context context = mainActivityOf;
                String browseDirectory = VpnSettings.getLastBackupPath(context, "");
                mainActivityOf.startActivityForResult(VpnSettings.createFilePickerIntent(context, mainActivityOf.getString(R.string.restore_backup_file), browseDirectory, arrayList, true, false), 1);
                mainActivityOf.drawerLayout.closeDrawers();
            }
        });
        // Below KitKat this checkbox is hidden and gets no listener, though refreshSettings still
        // sets its checked state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.fileBrowserCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                    Context context = mainActivityOf;
                    // Saved without comparing first, unlike the other checkboxes. A refresh that
                    // sets the same value simply writes it again, and no drawer close follows.
                    VpnSettings.setPrefCheckThird(context, z);
                }
            });
        } else {
            this.fileBrowserCheck.setVisibility(View.GONE);
        }
        // Position 0 means primary mode and any other position means not. refreshSettings maps the
        // value back the same way: a stored false selects position 1.
        this.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> adapterView, View view2, int i, long j) {
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                boolean z = i == 0;
                Context context = mainActivityOf;
                VpnSettings.setPrimaryMode(context, z);
            }

            public final void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> adapterView, View view2, int i, long j) {
                SortMode sortMode;
                // Spinner positions are read as SortMode ordinals, so the entries must follow
                // SortMode's declaration order. A position outside the array, such as
                // values().length, throws and falls back to SORT_BY_NAME.
                try {
                    SortMode[] values = SortMode.values();
                    sortMode = values[i];
                } catch (Exception ignored) {
                    sortMode = SortMode.SORT_BY_NAME;
                }
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                Context context = mainActivityOf;
                // Updates both the stored setting and the in-memory sort mode of
                // ProfileManager.ProfileQueries, the same pair refreshSettings sets on load.
                VpnSettings.setSortMode(context, sortMode);
                ProfileManager.ProfileQueries.setSortMode(sortMode);
            }

            public final void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> adapterView, View view2, int i, long j) {
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                Context context = mainActivityOf;
                // Resolves the choice through the adapter item rather than the position. Entry 0
                // carries a null locale, and Intrinsics.areEqual accepts null on either side, so
                // choosing it saves null only when a non-null locale was stored. An item that is
                // not a LocaleItem throws NullPointerException.
                Locale currentLocale = VpnSettings.getLocale(context);
                Object itemAtPosition = adapterView.getItemAtPosition(i);
                LocaleItem localeItem = (LocaleItem) (!(itemAtPosition instanceof LocaleItem) ? null : itemAtPosition);
                if (localeItem == null) {
                    Intrinsics.throwNpe();
                }
                Locale locale2 = localeItem.locale;
                // Saving only on a real change keeps the selection made in refreshSettings from
                // rewriting the setting and closing the drawer.
                if (!Intrinsics.areEqual(currentLocale, locale2)) {
                    VpnSettings.setLocale(context, locale2);
                    mainActivityOf.requestDrawerClose();
                }
            }

            public final void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        view.findViewById(R.id.theme_row).setVisibility(View.VISIBLE);
        this.themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> adapterView, View view2, int i, long j) {
                String str;
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                Context context = mainActivityOf;
                // An unset theme reads as green_small, so it compares equal to position 0, and
                // selecting that position saves nothing.
                String themeName = VpnSettings.getThemeName(context, "green_small");
                // Maps position to theme name: position 4 gives light_medium, and 0 or anything
                // outside 1 to 8 gives green_small. This table must stay in step with the
                // name-to-position switch in refreshSettings.
                switch (i) {
                    case 1:
                        str = "green_medium";
                        break;
                    case 2:
                        str = "green_large";
                        break;
                    case 3:
                        str = "light_small";
                        break;
                    case 4:
                        str = "light_medium";
                        break;
                    case 5:
                        str = "light_large";
                        break;
                    case 6:
                        str = "dark_small";
                        break;
                    case 7:
                        str = "dark_medium";
                        break;
                    case 8:
                        str = "dark_large";
                        break;
                    default:
                        str = "green_small";
                        break;
                }
                // Only a differing name is saved. The stored name is read with the default
                // "green_small", as in refreshSettings.
                if (!Intrinsics.areEqual(str, themeName)) {
                    Context context2 = mainActivityOf;
                    VpnSettings.setThemeName(context2, str);
                    mainActivityOf.requestDrawerClose();
                }
            }

            public final void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.hideFloatingButtonsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                Context context = mainActivityOf;
                // Compares with the stored value first. setChecked in refreshSettings fires this
                // listener, and the check stops it from rewriting the setting or closing the
                // drawer.
                if (VpnSettings.isPrefCheck(context) != z) {
                    Context context2 = mainActivityOf;
                    VpnSettings.setPrefCheck(context2, z);
                    mainActivityOf.requestDrawerClose();
                }
            }
        });
        this.prefCheckSecond.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                MainActivity mainActivityOf = MainSettingsFragment.getMainActivityOf(MainSettingsFragment.this);
                Context context = mainActivityOf;
                // Uses the same comparison as above, but a real change here does not close the
                // drawer.
                if (VpnSettings.isPrefCheckSecond(context) != z) {
                    Context context2 = mainActivityOf;
                    VpnSettings.setPrefCheckSecond(context2, z);
                }
            }
        });
        // Called last, so every control reference and listener exists before the stored values are
        // loaded into them.
        refreshSettings();
        return view;
    }

    /**
     * Reloads every control from the stored settings. Call it again whenever VPN activity or
     * settings change, because the restore button state is only computed here.
     */
    public final void refreshSettings() {
        StringBuilder sb = new StringBuilder();
        sb.append("VpnClientPro");
        sb.append("-google-api15-release-2.20.11");
        sb.append(" (");
        // Produces, for example, "VpnClientPro-google-api15-release-2.20.11 (" + version code + ")".
        sb.append(VpnApplication.VpnAppCompanion.getVersionCode());
        sb.append(")");
        this.versionText.setText(sb.toString());
        Button button = this.restoreButton;
        // Restore is disabled while the VPN is active.
        button.setEnabled(!VpnClientService.VpnControl.isTunnelRunning());
        CheckBox checkBox = this.fileBrowserCheck;
        // Each read calls getMainActivity again, so a refresh needs the fragment still attached to
        // a MainActivity.
        Context context = getMainActivity();
        checkBox.setChecked(VpnSettings.isPrefCheckThird(context));
        Context context2 = getMainActivity();
        if (!VpnSettings.isPrimaryMode(context2)) {
            this.modeSpinner.setSelection(1);
        } else {
            this.modeSpinner.setSelection(0);
        }
        Context context3 = getMainActivity();
        // Pushes the stored sort mode into ProfileQueries before moving the spinner, and uses its
        // ordinal as the spinner position.
        SortMode sortOrder = VpnSettings.getSortMode(context3);
        ProfileManager.ProfileQueries.setSortMode(sortOrder);
        this.sortSpinner.setSelection(sortOrder.ordinal());
        // A new adapter is built on every refresh, and setAdapter below replaces the spinner's
        // items before the matching loop runs. The two numeric arguments are layout resource ids,
        // passed as given.
        ArrayAdapter arrayAdapter = new ArrayAdapter((Context) getMainActivity(), 17367048);
        arrayAdapter.setDropDownViewResource(17367049);
        // Entry 0 holds a null locale and stands for the system language; the rest are fixed
        // locales in display order.
        arrayAdapter.add(new LocaleItem(null));
        arrayAdapter.add(new LocaleItem(Locale.ENGLISH));
        arrayAdapter.add(new LocaleItem(Locale.ITALIAN));
        arrayAdapter.add(new LocaleItem(new Locale("ru", "RU")));
        arrayAdapter.add(new LocaleItem(new Locale("uk", "UA")));
        arrayAdapter.add(new LocaleItem(Locale.SIMPLIFIED_CHINESE));
        arrayAdapter.add(new LocaleItem(Locale.TRADITIONAL_CHINESE));
        this.localeSpinner.setAdapter(arrayAdapter);
        Locale currentLocale = VpnSettings.getLocale((Context) getMainActivity());
        int count = arrayAdapter.getCount();
        // Starts at 1 to skip the null entry, and selects the first entry whose locale equals the
        // stored one. A stored null, or a locale not in the list, matches nothing, so no selection
        // call is made here.
        for (int i = 1; i < count; i++) {
            LocaleItem localeItem = (LocaleItem) arrayAdapter.getItem(i);
            if (localeItem != null && Intrinsics.areEqual(currentLocale, localeItem.locale)) {
                this.localeSpinner.setSelection(i);
                break;
            }
        }
        Spinner spinner = this.themeSpinner;
        Context context4 = getMainActivity();
        String themeName = VpnSettings.getThemeName(context4, "green_small");
        // Each case constant is the String hashCode of one theme name, and equals confirms the
        // match because different strings can share a hash. A hash hit with a different string, or
        // an unknown name, selects 0. The bare names small, medium and large select the same
        // positions as the green sizes: 0, 1 and 2.
        switch (themeName.hashCode()) {
            case -1947243426:
                if (themeName.equals("dark_medium")) {
                    spinner.setSelection(7);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            case -1900519681:
                if (themeName.equals("green_large")) {
                    spinner.setSelection(2);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            case -1893713717:
                if (themeName.equals("green_small")) {
                    spinner.setSelection(0);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            case -1587864270:
                if (themeName.equals("dark_large")) {
                    spinner.setSelection(8);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            case -1581058306:
                if (themeName.equals("dark_small")) {
                    spinner.setSelection(6);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            case -1078030475:
                if (themeName.equals("medium")) {
                    spinner.setSelection(1);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            case 102742843:
                if (themeName.equals("large")) {
                    spinner.setSelection(2);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            case 109548807:
                if (themeName.equals("small")) {
                    spinner.setSelection(0);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            case 1229951678:
                if (themeName.equals("light_medium")) {
                    spinner.setSelection(4);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            case 1245340721:
                if (themeName.equals("green_medium")) {
                    spinner.setSelection(1);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            case 2116856530:
                if (themeName.equals("light_large")) {
                    spinner.setSelection(5);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            case 2123662494:
                if (themeName.equals("light_small")) {
                    spinner.setSelection(3);
                    break;
                } else {
                    spinner.setSelection(0);
                    break;
                }
            default:
                spinner.setSelection(0);
                break;
        }
        // The checkboxes are set last, and each setChecked runs that box's listener.
        CheckBox checkBox2 = this.hideFloatingButtonsCheck;
        Context context5 = getMainActivity();
        checkBox2.setChecked(VpnSettings.isPrefCheck(context5));
        CheckBox checkBox3 = this.prefCheckSecond;
        Context context6 = getMainActivity();
        checkBox3.setChecked(VpnSettings.isPrefCheckSecond(context6));
    }

    /**
     * Retaining the instance keeps fields across configuration changes. The view is still rebuilt
     * through onCreateView, which fetches every control reference again.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // setRetainInstance runs after the base class has handled the saved state.
        setRetainInstance(true);
    }

    /**
     * Clears the view cache, if one was created, once the view is torn down.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Adapter item for the locale spinner; ArrayAdapter shows each entry through toString. As an
     * inner class it calls the fragment's getString, so toString needs the fragment attached.
     */
    final class LocaleItem {
        Locale locale;

        public LocaleItem(Locale locale) {
            this.locale = locale;
        }

        @Override
        public final String toString() {
            if (locale != null) {
                Locale locale = this.locale;
                if (locale == null) {
                    Intrinsics.throwNpe();
                }
                return locale.getDisplayName(this.locale);
            }
            return getString(R.string.language_system);
        }
    }
}
