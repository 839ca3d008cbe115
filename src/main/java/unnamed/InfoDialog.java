/*
 * Reuses the shared message_dialog layout with its scroll group hidden. The text is filled with
 * the app's name and the installed versionName, and an OK button dismisses the dialog.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valrevan.vpnclient.R;

/**
 * The About dialog of the settings drawer: the app's name and version, closed with OK.
 */
public final class InfoDialog extends BaseDialogFragment<InfoDialog> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.title = getString(R.string.about);
        View dialogView = inflater.inflate(R.layout.message_dialog, container, false);
        // Only the short text view is needed, so the scrolling part is hidden.
        dialogView.findViewById(R.id.scroll_grp).setVisibility(View.GONE);
        String version = "";
        try {
            PackageInfo info = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            // String.valueOf turns a missing versionName into the text "null".
            version = String.valueOf(info.versionName);
        } catch (Exception ignored) {
        }
        ((TextView) dialogView.findViewById(R.id.text)).setText(getString(R.string.about_text, getString(R.string.app_name), version));
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });
        return dialogView;
    }
}
