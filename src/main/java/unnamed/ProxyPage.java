/*
 * Edits the profile's proxyType, proxyHost and proxyPort through a spinner and two text fields.
 * bindViews looks up the views that loadSettings, saveSettings and validate use, so it has to run
 * before them.
 */
package unnamed;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import it.valrevan.vpnclient.R;

/**
 * Editor page of the proxy the connection goes through: none, HTTP or SOCKS, with its host and
 * port.
 */
public final class ProxyPage extends PageFragment {
    private Spinner typeSpinner;
    private EditText hostField;
    private EditText portField;

    public ProxyPage() {
        super(R.layout.page_proxy);
    }

    @Override
    protected void bindViews(View view) {
        typeSpinner = view.findViewById(R.id.proxy_type);
        hostField = view.findViewById(R.id.proxy_host);
        portField = view.findViewById(R.id.proxy_port);
        typeSpinner.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.proxy_types)));
    }

    @Override
    public void loadSettings() {
        // The spinner position is stored as the proxy type, and position 0 is the "no proxy"
        // choice that validate accepts.
        typeSpinner.setSelection(profile.proxyType);
        hostField.setText(profile.proxyHost);
        // A profile without a port shows an empty field.
        portField.setText(profile.proxyPort != null ? profile.proxyPort.toString() : "");
    }

    @Override
    public void saveSettings() {
        profile.proxyType = typeSpinner.getSelectedItemPosition();
        profile.proxyHost = text(hostField);
        profile.proxyPort = port(portField);
    }

    @Override
    public boolean validate() {
        // With no proxy chosen, the host and port fields are not checked at all.
        if (typeSpinner.getSelectedItemPosition() == 0) return true;
        String host = text(hostField);
        if (host == null || !AddressValidator.isIpAddress(host) && !AddressValidator.isHostname(host)) {
            return refuse(hostField, R.string.error_host);
        }
        Integer port = port(portField);
        // A port that is null or 0 is refused, so "0" gets the port error.
        return port != null && port != 0 || refuse(portField, R.string.error_port);
    }
}
