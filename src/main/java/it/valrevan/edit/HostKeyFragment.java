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
 * Tab T02: the private key of the host certificate (PEM), from its own file or with the
 * certificate.
 */
public final class HostKeyFragment extends Fragment implements EditCertificatesActivity.CertTabListener {
    private String key;
    private TextView text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        key = ((EditCertificatesActivity) requireActivity()).getHostCert().key;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_cert_item, container, false);
        text = view.findViewById(R.id.cert_text);
        view.findViewById(R.id.cert_load).setOnClickListener(v ->
                ((EditCertificatesActivity) requireActivity()).openFilePicker(getString(R.string.key), true));
        refresh();
        return view;
    }

    @Override
    public void onCertificateChanged(CertUtils.CertBundle bundle) {
        if (bundle.entries.get(0).key != null) {
            key = bundle.entries.get(0).key;
        }
        refresh();
    }

    @Override
    public void refresh() {
        if (text != null) {
            text.setText(!isValid() ? R.string.key_none
                    : key.contains("ENCRYPTED") ? R.string.key_encrypted : R.string.key_plain);
        }
    }

    public boolean isValid() {
        return key != null && !key.isEmpty();
    }

    public String getResult() {
        return key;
    }
}
