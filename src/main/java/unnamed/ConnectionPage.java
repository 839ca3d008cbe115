package unnamed;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import it.valrevan.vpnclient.R;

/**
 * Editor page of the server: host, port and, for OpenVPN, the protocol.
 */
public final class ConnectionPage extends PageFragment {
    private static final String[] PROTOCOLS = {"udp", "tcp"};
    private EditText hostField;
    private EditText portField;
    private Spinner protocolSpinner;

    public ConnectionPage() {
        super(R.layout.page_connection);
    }

    @Override
    protected void bindViews(View view) {
        hostField = view.findViewById(R.id.server_host);
        portField = view.findViewById(R.id.server_port);
        protocolSpinner = view.findViewById(R.id.protocol);
        protocolSpinner.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.protocols)));
    }

    @Override
    public void loadSettings() {
        hostField.setText(profile.serverHost);
        portField.setText(profile.serverPort != null ? profile.serverPort.toString() : "");
        protocolSpinner.setVisibility(profile instanceof ChoiceResources ? View.VISIBLE : View.GONE);
        if (profile instanceof ChoiceResources) {
            protocolSpinner.setSelection("tcp".equals(((ChoiceResources) profile).protocol) ? 1 : 0);
        }
    }

    @Override
    public void saveSettings() {
        profile.serverHost = text(hostField);
        profile.serverPort = port(portField);
        if (profile instanceof ChoiceResources) {
            ((ChoiceResources) profile).protocol = PROTOCOLS[protocolSpinner.getSelectedItemPosition()];
        }
    }

    @Override
    public boolean validate() {
        String host = text(hostField);
        if (host == null) return refuse(hostField, R.string.error_field_required);
        if (!AddressValidator.isIpAddress(host) && !AddressValidator.isHostname(host)) {
            return refuse(hostField, R.string.error_host);
        }
        Integer port = port(portField);
        return port == null || port != 0 || refuse(portField, R.string.error_port);
    }
}
