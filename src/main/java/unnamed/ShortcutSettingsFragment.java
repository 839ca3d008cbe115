/*
 * Lets the user edit an optional app-launch shortcut stored in the profile under four integer
 * keys: package, action, category and data. onCreateView binds the widgets and wires the enable
 * box to show the details. It also wires the pick-app row to an AppPickerDialog, the action field
 * to a MAIN or VIEW dropdown that presets the category, and a launch button that tries the
 * shortcut from the current fields. loadSettings fills the fields from the keys or from launcher
 * defaults. saveSettings removes all four keys and rewrites them while the shortcut is enabled.
 * validate rejects an enabled shortcut with no package.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import androidx.fragment.app.FragmentActivity;

import it.valrevan.vpnclient.R;

/**
 * A fragment to edit shortcuts.
 */
public final class ShortcutSettingsFragment extends BaseFragment implements CertificateFormPage {
    private HashMap viewCache;
    /**
     * Set from outside through setChanged; validate shows its error only when this is true.
     */
    private boolean changed;
    /**
     * The profile shared with the host, assigned only on a first creation and kept across
     * recreation by the retained instance.
     */
    private VpnProfile2 settings;
    private CheckBox enabledBox;
    /**
     * Its visibility follows the enable box.
     */
    private View detailsContainer;
    private View pickAppRow;
    private ImageView appIcon;
    private TextView appLabel;
    /**
     * Holds the package name, which is both the value stored under key 100010 and the input to the
     * icon and label lookup.
     */
    private TextView packageText;
    private AutoCompleteTextView actionInput;
    private TextView categoryText;
    private TextView dataText;
    private Button launchButton;

    public ShortcutSettingsFragment() {
        setRetainInstance(true);
    }

    /**
     * Clears the icon, then returns on an empty package, leaving the label as it is. Otherwise it
     * looks the package up; any failure shows the unknown-package text with an error mark on the
     * label.
     */
    private final void updateAppInfo() {
        this.appIcon.setImageDrawable(null);
        if (this.packageText.getText().length() == 0) {
            return;
        }
        try {
            Context context = getContext();
            if (context == null) {
                Intrinsics.throwNpe();
            }
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(this.packageText.getText().toString(), 0);
            this.appIcon.setImageDrawable(packageManager.getApplicationIcon(info));
            this.appLabel.setText(packageManager.getApplicationLabel(info));
            this.appLabel.setError(null);
        } catch (Exception ex) {
            this.appLabel.setText(R.string.unknown_package);
            this.appLabel.setError((CharSequence) getString(R.string.unknown_package));
        }
    }

    /**
     * Static accessors and refreshAppInfo let the anonymous listeners below reach private members.
     */
    public static final View getDetailsContainer(ShortcutSettingsFragment fragment) {
        return fragment.detailsContainer;
    }

    public static final TextView getPackageText(ShortcutSettingsFragment fragment) {
        return fragment.packageText;
    }

    public static final void refreshAppInfo(ShortcutSettingsFragment fragment) {
        fragment.updateAppInfo();
    }

    public static final TextView getCategoryText(ShortcutSettingsFragment fragment) {
        return fragment.categoryText;
    }

    public static final AutoCompleteTextView getActionInput(ShortcutSettingsFragment fragment) {
        return fragment.actionInput;
    }

    public static final TextView getDataText(ShortcutSettingsFragment fragment) {
        return fragment.dataText;
    }

    @Override
    public final void saveSettings() {
        // Removing all four keys first means that disabling the shortcut or blanking the data
        // deletes them from the profile.
        settings.removeKey(100010);
        settings.removeKey(100020);
        settings.removeKey(100030);
        settings.removeKey(100040);
        if (enabledBox.isChecked()) {
            // Package, action and category are stored even when empty, but data only when it is
            // not blank. For example, "   " writes no key 100040 and loads back as empty.
            settings.setString(100010, packageText.getText().toString());
            settings.setString(100020, actionInput.getText().toString());
            settings.setString(100030, categoryText.getText().toString());
            if (!StringsKt.isBlank(dataText.getText())) {
                settings.setString(100040, dataText.getText().toString());
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_type_shortcut, parent, false);
        this.enabledBox = (CheckBox) view.findViewById(R.id.enabled);
        this.detailsContainer = view.findViewById(R.id.details_container);
        this.pickAppRow = view.findViewById(R.id.pick_app);
        this.appIcon = (ImageView) view.findViewById(R.id.app_icon);
        this.appLabel = (TextView) view.findViewById(R.id.app_label);
        this.packageText = (TextView) view.findViewById(R.id.package_name);
        this.actionInput = (AutoCompleteTextView) view.findViewById(R.id.action);
        this.categoryText = (TextView) view.findViewById(R.id.category);
        this.dataText = (TextView) view.findViewById(R.id.data_uri);
        this.launchButton = (Button) view.findViewById(R.id.launch);
        this.enabledBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                // Checking shows the details and asks VpnSettings to focus its parent; unchecking
                // hides them.
                if (z) {
                    ShortcutSettingsFragment.getDetailsContainer(ShortcutSettingsFragment.this).setVisibility(View.VISIBLE);
                    VpnSettings.requestParentFocus(ShortcutSettingsFragment.getDetailsContainer(ShortcutSettingsFragment.this));
                    return;
                }
                ShortcutSettingsFragment.getDetailsContainer(ShortcutSettingsFragment.this).setVisibility(View.GONE);
            }
        });
        this.pickAppRow.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A MAIN plus LAUNCHER intent is handed to the dialog as the query for choosing an
                // app.
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                DialogListener listener = (DialogListener) new DialogListener() {
                    @Override
                    public final void onResult(Object obj) {
                        AppPickerDialog dialog = (AppPickerDialog) obj;
                        // A cancelled dialog leaves the package untouched; a pick writes the
                        // package and refreshes the icon and label.
                        if (!dialog.isCancelled()) {
                            TextView packageText = ShortcutSettingsFragment.getPackageText(ShortcutSettingsFragment.this);
                            String str = dialog.selectedPackage;
                            packageText.setText(str);
                            ShortcutSettingsFragment.refreshAppInfo(ShortcutSettingsFragment.this);
                        }
                    }
                };
                AppPickerDialog dialog = new AppPickerDialog();
                dialog.intent = intent;
                dialog.setExcludedPackages(null);
                dialog.setListener(listener);
                dialog.show(ShortcutSettingsFragment.this.getFragmentManager(), "ALDF");
            }
        });
        Context context = getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }
        // Suggestions for the action field; free text can still be typed.
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line);
        adapter.add("android.intent.action.MAIN");
        adapter.add("android.intent.action.VIEW");
        this.actionInput.setAdapter(adapter);
        this.actionInput.setOnItemClickListener((AdapterView.OnItemClickListener) new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // A non-String item becomes null and matches neither case below, so the category
                // is left alone.
                Object item = adapterView.getItemAtPosition(i);
                if (!(item instanceof String)) {
                    item = null;
                }
                String str = (String) item;
                // MAIN presets the LAUNCHER category and VIEW clears it, so the category matches
                // the chosen action.
                if (Intrinsics.areEqual(str, "android.intent.action.MAIN")) {
                    ShortcutSettingsFragment.getCategoryText(ShortcutSettingsFragment.this).setText((CharSequence) "android.intent.category.LAUNCHER");
                }
                if (Intrinsics.areEqual(str, "android.intent.action.VIEW")) {
                    ShortcutSettingsFragment.getCategoryText(ShortcutSettingsFragment.this).setText((CharSequence) "");
                }
                FragmentActivity hostActivity = getActivity();
                if (hostActivity == null) {
                    Intrinsics.throwNpe();
                }
                VpnSettings.hideKeyboard((Activity) hostActivity);
            }
        });
        this.launchButton.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    // Builds the Intent from the current fields rather than the saved profile, so
                    // unsaved edits can be tried out.
                    Intent intent = new Intent(ShortcutSettingsFragment.getActionInput(ShortcutSettingsFragment.this).getText().toString());
                    intent.setPackage(ShortcutSettingsFragment.getPackageText(ShortcutSettingsFragment.this).getText().toString());
                    // Category and data are added only when non-empty, so blank fields do not
                    // narrow the match.
                    if (ShortcutSettingsFragment.getCategoryText(ShortcutSettingsFragment.this).getText().length() > 0) {
                        intent.addCategory(ShortcutSettingsFragment.getCategoryText(ShortcutSettingsFragment.this).getText().toString());
                    }
                    if (ShortcutSettingsFragment.getDataText(ShortcutSettingsFragment.this).getText().length() > 0) {
                        intent.setData(Uri.parse(ShortcutSettingsFragment.getDataText(ShortcutSettingsFragment.this).getText().toString()));
                    }
                    Context context = ShortcutSettingsFragment.this.getContext();
                    ResolveInfo info = null;
                    if (context != null) {
                        PackageManager packageManager = context.getPackageManager();
                        if (packageManager != null) {
                            // If an activity resolves, the Intent is pinned to that component; if
                            // none resolves, the implicit Intent is started as it is.
                            info = packageManager.resolveActivity(intent, 0);
                        }
                    }
                    if (info != null) {
                        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    }
                    // NEW_TASK starts the app in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ShortcutSettingsFragment.this.startActivity(intent);
                } catch (Exception e) {
                    // Any failure while building or starting the Intent is reported to the user
                    // with the exception text.
                    DialogUtils.showHostMessage(ShortcutSettingsFragment.this, ShortcutSettingsFragment.this.getString(R.string.shortcut_launch_error), (CharSequence) e.toString());
                }
            }
        });
        if (savedInstanceState == null) {
            Context hostContext = getContext();
            // The host context must be an Envelope; otherwise it becomes null and throwNpe raises
            // a NullPointerException.
            if (!(hostContext instanceof Envelope)) {
                hostContext = null;
            }
            Envelope envelope = (Envelope) hostContext;
            if (envelope == null) {
                Intrinsics.throwNpe();
            }
            this.settings = envelope.getBody();
            loadSettings();
        }
        return view;
    }

    @Override
    public final void setChanged(boolean z) {
        this.changed = z;
    }

    @Override
    public final boolean isChanged() {
        return this.changed;
    }

    @Override
    public final boolean validate() {
        boolean z = true;
        // An enabled shortcut with an empty package fails. The error and focus appear only once
        // changed is set, so an untouched page fails silently.
        if (enabledBox.isChecked() && packageText.getText().length() == 0) {
            if (this.changed) {
                appLabel.setError((CharSequence) getString(R.string.android_package_invalid));
                VpnSettings.requestParentFocus((View) this.appLabel);
            }
            z = false;
        }
        return z;
    }

    @Override
    public final void loadSettings() {
        Uri uri = null;
        // The shortcut counts as enabled exactly when a package is stored.
        this.enabledBox.setChecked(this.settings.hasKey(100010));
        if (this.enabledBox.isChecked()) {
            this.packageText.setText(this.settings.getString(100010));
            // A missing action or category key sets null text, which shows as an empty field.
            this.actionInput.setText(this.settings.hasKey(100020) ? this.settings.getString(100020) : null);
            this.categoryText.setText(this.settings.hasKey(100030) ? this.settings.getString(100030) : null);
            TextView textView = this.dataText;
            VpnProfile2 vpnProfile2 = this.settings;
            // The stored data goes through Uri.parse and toString before display.
            if (vpnProfile2.hasKey(100040)) {
                uri = Uri.parse(vpnProfile2.getString(100040));
            }
            textView.setText((CharSequence) (uri != null ? uri.toString() : null));
        } else {
            // A disabled shortcut gets MAIN and LAUNCHER prefilled, so enabling it starts from a
            // launcher shortcut. The "no app selected" label survives because updateAppInfo
            // returns early on the empty package.
            this.packageText.setText((CharSequence) "");
            this.appLabel.setText(R.string.no_app_selected);
            this.actionInput.setText((CharSequence) "android.intent.action.MAIN");
            this.categoryText.setText((CharSequence) "android.intent.category.LAUNCHER");
            this.dataText.setText((CharSequence) "");
        }
        // Runs after the fields are set, because it reads the package name just loaded.
        updateAppInfo();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
