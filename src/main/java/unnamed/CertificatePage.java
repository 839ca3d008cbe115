package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import it.valrevan.vpnclient.R;
import it.valrevan.vpnservice.VpnClientService;

/**
 * OpenConnect editor page of the server certificate (page 3, where the OpenVPN editor lists its
 * certificates): the certificate the user chose to trust when the server showed it, which the
 * service then accepts without asking. Unticking the box forgets it, so the service asks again.
 */
public final class CertificatePage extends PageFragment {
    private TextView certificateView;
    private CheckBox trustBox;

    public CertificatePage() {
        super(R.layout.page_server_certificate);
    }

    @Override
    protected void bindViews(View view) {
        certificateView = view.findViewById(R.id.server_certificate);
        trustBox = view.findViewById(R.id.trust_server_certificate);
    }

    @Override
    public void loadSettings() {
        boolean trusted = profile.hasKey(VpnClientService.SERVER_CERTIFICATE);
        certificateView.setText(trusted ? profile.getString(VpnClientService.SERVER_CERTIFICATE)
                : getString(R.string.no_server_certificate));
        trustBox.setChecked(trusted);
        trustBox.setEnabled(trusted);
    }

    @Override
    public void saveSettings() {
        if (!trustBox.isChecked()) profile.removeKey(VpnClientService.SERVER_CERTIFICATE);
    }

    @Override
    public boolean validate() {
        return true;
    }
}
