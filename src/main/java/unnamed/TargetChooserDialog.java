/*
 * Asks the package manager for activities that accept ACTION_SEND of the given MIME type and lists
 * them with the app's own entries first. Tapping a row stores its ResolveInfo in target, notifies
 * the listener and closes the dialog. The getters read that target, so they work only after a
 * choice, for example from the listener. newChooser is the way to build the dialog, since it sets
 * the title, MIME type and listener.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;
import it.valrevan.vpnclient.R;

/**
 * Lists the activities that take a file of the given type by ACTION_SEND. The app's own
 * SaveToDeviceStorageActivity comes first and stands for saving on the device, which the caller
 * may do with the system file picker instead (useSystemPicker).
 */
public final class TargetChooserDialog extends BaseDialogFragment<TargetChooserDialog> {
    private String mimeType;
    private ResolveInfo target;

    public static TargetChooserDialog newChooser(String title, String mimeType, DialogListener listener) {
        TargetChooserDialog dialog = new TargetChooserDialog();
        dialog.title = title;
        dialog.mimeType = mimeType;
        dialog.listener = listener;
        return dialog;
    }

    public boolean useSystemPicker() {
        // Matches by class name only, as a string, with no check of the package.
        return getTargetClass().equals(SaveToDeviceStorageActivity.class.getName());
    }

    public String getTargetPackage() {
        // target stays null until a row is tapped.
        return target.activityInfo.packageName;
    }

    public String getTargetClass() {
        return target.activityInfo.name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.target_chooser, container, false);
        final ShareTargetAdapter adapter = new ShareTargetAdapter(requireContext(), mimeType);
        ListView listView = (ListView) view.findViewById(R.id.target_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // Stored before notifyResult so that the listener can read it through the getters.
                target = adapter.getItem(position);
                notifyResult();
                dismiss();
            }
        });
        setNegativeButton(R.string.cancel);
        return view;
    }

    /** The targets, the app's own first, each shown with its label and icon. */
    static final class ShareTargetAdapter extends ArrayAdapter<ResolveInfo> {
        private final PackageManager packageManager;

        ShareTargetAdapter(Context context, String mimeType) {
            super(context, android.R.layout.simple_list_item_1);
            packageManager = context.getPackageManager();
            List<ResolveInfo> found = packageManager.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType(mimeType), 0);
            ArrayList<ResolveInfo> others = new ArrayList<>();
            for (ResolveInfo info : found) {
                // Own-package entries are added at once and the rest are held back, so the own
                // entries come first wherever they appear in found; both groups keep the package
                // manager's order.
                if (info.activityInfo.packageName.equals(context.getPackageName())) add(info);
                else others.add(info);
            }
            addAll(others);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // simple_list_item_1 makes each row a TextView, which the cast relies on; the default
            // text is then replaced by the app's label.
            TextView view = (TextView) super.getView(position, convertView, parent);
            ResolveInfo info = getItem(position);
            view.setText(info.loadLabel(packageManager));
            Drawable icon = info.loadIcon(packageManager);
            // The icon is sized from the text: with 16px text it is 32 by 32 and sits 16px from
            // the label.
            int size = (int) (view.getTextSize() * 2);
            // setCompoundDrawables draws the icon at its current bounds, so they have to be set
            // first.
            icon.setBounds(0, 0, size, size);
            view.setCompoundDrawables(icon, null, null, null);
            view.setCompoundDrawablePadding(size / 2);
            return view;
        }
    }
}
