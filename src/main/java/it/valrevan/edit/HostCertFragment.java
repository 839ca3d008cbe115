package it.valrevan.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.valrevan.certutils.CertUtils;
import it.valrevan.vpnclient.R;

/**
 * Tab T01: the host certificate, loaded from a file together with its key.
 */
public final class HostCertFragment extends Fragment implements EditCertificatesActivity.CertTabListener {
    private CertUtils.CertEntry entry;
    private TextView text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        entry = ((EditCertificatesActivity) requireActivity()).getHostCert();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_cert_item, container, false);
        text = view.findViewById(R.id.cert_text);
        view.findViewById(R.id.cert_load).setOnClickListener(v ->
                ((EditCertificatesActivity) requireActivity()).openFilePicker(getString(R.string.certificate), true));
        refresh();
        return view;
    }

    /** A file without a certificate (a key file) leaves the certificate as it is. */
    @Override
    public void onCertificateChanged(CertUtils.CertBundle bundle) {
        CertUtils.CertEntry loaded = bundle.entries.get(0);
        if (loaded.cert != null) {
            entry.cert = loaded.cert;
            entry.key = loaded.key;
        }
        refresh();
    }

    @Override
    public void refresh() {
        if (text != null) {
            text.setText(isValid() ? CertUtils.getDisplayName(entry.cert) : getString(R.string.cert_none));
        }
    }

    public boolean isValid() {
        return entry.cert != null && CertUtils.getDisplayName(entry.cert).length() > 0;
    }

    public CertUtils.CertEntry getResult() {
        return entry;
    }
}
