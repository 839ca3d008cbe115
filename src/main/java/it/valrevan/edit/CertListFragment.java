package it.valrevan.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.valrevan.certutils.CertUtils;
import it.valrevan.vpnclient.R;

import java.util.ArrayList;

/**
 * Tabs T03 and T04: the CA certificates, or with setExtraCerts(true) the extra certificates; each
 * file loaded adds its certificates.
 */
public final class CertListFragment extends Fragment implements EditCertificatesActivity.CertTabListener {
    private boolean extraCerts;
    private ArrayList<CertUtils.CertEntry> certs;
    private ArrayAdapter<CharSequence> adapter;

    public void setExtraCerts(boolean extraCerts) {
        this.extraCerts = extraCerts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        EditCertificatesActivity activity = (EditCertificatesActivity) requireActivity();
        certs = extraCerts ? activity.getExtraCerts() : activity.getCaCerts();
        if (certs == null) {
            certs = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_cert_list, container, false);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.cert_list)).setAdapter(adapter);
        view.findViewById(R.id.cert_load).setOnClickListener(v -> ((EditCertificatesActivity) requireActivity())
                .openFilePicker(getString(extraCerts ? R.string.extra_certs : R.string.ca_certs), false));
        refresh();
        return view;
    }

    @Override
    public void onCertificateChanged(CertUtils.CertBundle bundle) {
        for (CertUtils.CertEntry entry : bundle.entries) {
            if (entry.cert != null) {
                certs.add(entry);
            }
        }
        refresh();
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            adapter.clear();
            for (CertUtils.CertEntry entry : certs) {
                adapter.add(CertUtils.getDisplayName(entry.cert));
            }
        }
    }

    public boolean isValid() {
        return true;
    }

    public ArrayList<CertUtils.CertEntry> getResult() {
        return certs;
    }
}
