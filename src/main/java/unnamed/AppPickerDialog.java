/*
 * A dialog that lists app packages in a RecyclerView and reports the one tapped. onCreateView asks
 * findPackages for the candidates. These come from queryIntentActivities when intent is set,
 * otherwise from the installed applications. This app's own package and the excluded ones are then
 * dropped, and the rest is sorted by label. AppAdapter shows each package's label and icon from
 * the PackageManager. A tap stores the package, calls notifyResult and dismisses. intent and the
 * exclusions must be set before the view is created, because the list is built only there.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.vpnclient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the installed apps, or with intent set the apps that answer it, less the packages given to
 * setExcludedPackages. A tap keeps the app's package in selectedPackage and closes the dialog; Cancel leaves
 * isCancelled() true.
 */
public final class AppPickerDialog extends BaseDialogFragment<AppPickerDialog> {
    /**
     * When set before the view is built, only apps with an activity that answers this intent are
     * offered.
     */
    public Intent intent;
    public String selectedPackage;
    private List<String> excludedPackages;

    public static AppPickerDialog newInstance(List<String> excludedPackages, DialogListener listener) {
        AppPickerDialog dialog = new AppPickerDialog();
        dialog.setExcludedPackages(excludedPackages);
        dialog.setListener(listener);
        return dialog;
    }

    /** Packages not to offer; null offers all. */
    public void setExcludedPackages(List<String> excludedPackages) {
        this.excludedPackages = excludedPackages;
    }

    private List<String> findPackages(final PackageManager pm) {
        ArrayList<String> packages = new ArrayList<String>();
        if (this.intent != null) {
            for (ResolveInfo info : pm.queryIntentActivities(this.intent, 0)) {
                // Several activities of one app can resolve the intent; this check keeps each
                // package once.
                if (!packages.contains(info.activityInfo.packageName)) {
                    packages.add(info.activityInfo.packageName);
                }
            }
        } else {
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                packages.add(info.packageName);
            }
        }
        // The app itself is never offered, whichever source was used.
        packages.remove(requireContext().getPackageName());
        if (this.excludedPackages != null) {
            packages.removeAll(this.excludedPackages);
        }
        // Orders by visible label, ignoring case, so "bank" comes before "Camera". Labels are
        // looked up afresh for each comparison.
        Collections.sort(packages, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return label(pm, a).compareToIgnoreCase(label(pm, b));
            }
        });
        return packages;
    }

    /**
     * Falls back to the package name when the package is not found, for example one removed after
     * the list was built.
     */
    private static String label(PackageManager pm, String packageName) {
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.title = getString(R.string.select_app);
        View dialogView = inflater.inflate(R.layout.app_picker_dialog, container, false);
        final PackageManager pm = requireContext().getPackageManager();
        RecyclerView list = (RecyclerView) dialogView.findViewById(R.id.app_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        AppAdapter adapter = new AppAdapter(pm);
        adapter.setItems(findPackages(pm));
        adapter.setOnItemClickListener(new RecyclerAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(String packageName, int position) {
                // selectedPackage is set before notifyResult, so the listener can read it.
                selectedPackage = packageName;
                notifyResult();
                dismiss();
            }
        });
        list.setAdapter(adapter);
        // Cancel is the only button; cancelling leaves selectedPackage unset.
        setNegativeButton(R.string.cancel);
        return dialogView;
    }

    private static final class AppAdapter extends RecyclerAdapter<String> {
        private final PackageManager pm;

        AppAdapter(PackageManager pm) {
            this.pm = pm;
        }

        @Override
        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.app_picker_item, parent, false));
        }

        final class AppViewHolder extends ItemViewHolder {
            private final ImageView iconView;
            private final TextView labelView;

            AppViewHolder(View itemView) {
                super(itemView);
                this.iconView = (ImageView) itemView.findViewById(R.id.app_icon);
                this.labelView = (TextView) itemView.findViewById(R.id.app_label);
            }

            @Override
            public void bind() {
                this.labelView.setText(label(pm, getItem()));
                // A package uninstalled since the list was built shows no icon instead of failing
                // the bind.
                try {
                    this.iconView.setImageDrawable(pm.getApplicationIcon(getItem()));
                } catch (PackageManager.NameNotFoundException e) {
                    this.iconView.setImageDrawable(null);
                }
            }
        }
    }
}
