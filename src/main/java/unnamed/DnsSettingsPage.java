package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import it.valrevan.certutils.CertUtils;
import it.valrevan.vpnclient.R;

import java.util.ArrayList;

/**
 * OpenVPN editor page of the certificates and keys of the profile (page 3, where the SSTP and
 * OpenConnect editors have their certificate pages). It lists them as the configuration gave them,
 * inline or as files, and refuses a certificate without its private key.
 */
public final class DnsSettingsPage extends PageFragment {
    private TextView listView;

    public DnsSettingsPage() {
        super(R.layout.page_certificates);
    }

    @Override
    protected void bindViews(View view) {
        listView = view.findViewById(R.id.certificate_list);
    }

    @Override
    public void loadSettings() {
        String[] labels = getResources().getStringArray(R.array.certificate_types);
        ArrayList<String> lines = new ArrayList<>();
        for (CertificateEntry entry : ((ChoiceResources) profile).profileItems) {
            CharSequence name = entry.inline ? CertUtils.getDisplayName(entry.path) : entry.displayName;
            if (TextUtils.isEmpty(name)) name = getString(R.string.inline);
            lines.add(getString(R.string.certificate_line, labels[entry.type.ordinal()], name));
        }
        listView.setText(lines.isEmpty() ? getString(R.string.no_certificates) : TextUtils.join("\n", lines));
    }

    @Override
    public void saveSettings() {
    }

    @Override
    public boolean validate() {
        ChoiceResources settings = (ChoiceResources) profile;
        boolean cert = settings.findItem(CertificateEntry.EntryType.CERT) != null;
        boolean key = settings.findItem(CertificateEntry.EntryType.KEY) != null;
        return cert == key || refuse(listView, R.string.error_key_missing);
    }
}
