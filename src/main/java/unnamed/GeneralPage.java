/*
 * Maps five check boxes and a list of Wi-Fi names onto profile fields. Boot goes to isEnabled,
 * Wi-Fi to isSsidEnabled plus wifiSsids, mobile to isVisible, WiMAX to isGlobal and never to
 * isDisabled. loadSettings reads a null field as unchecked. saveSettings stores an unchecked box
 * as null through flag(). validate asks for at least one network name only while the Wi-Fi box is
 * checked.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

import java.util.ArrayList;

/**
 * Editor page of connecting automatically (ConnectivityReceiver): at boot, on the Wi-Fi networks
 * listed, on mobile or WiMAX networks, or never.
 */
public final class GeneralPage extends PageFragment {
    private CheckBox bootBox;
    private CheckBox wifiBox;
    private EditText networksField;
    private CheckBox mobileBox;
    private CheckBox wimaxBox;
    private CheckBox disabledBox;

    public GeneralPage() {
        super(R.layout.page_general);
    }

    @Override
    protected void bindViews(View view) {
        bootBox = view.findViewById(R.id.connect_at_boot);
        wifiBox = view.findViewById(R.id.connect_on_wifi);
        networksField = view.findViewById(R.id.wifi_networks);
        mobileBox = view.findViewById(R.id.connect_on_mobile);
        wimaxBox = view.findViewById(R.id.connect_on_wimax);
        disabledBox = view.findViewById(R.id.auto_connect_disabled);
    }

    @Override
    public void loadSettings() {
        bootBox.setChecked(Boolean.TRUE.equals(profile.isEnabled));
        wifiBox.setChecked(Boolean.TRUE.equals(profile.isSsidEnabled));
        // Shows one saved network per line.
        setLines(networksField, profile.wifiSsids);
        mobileBox.setChecked(Boolean.TRUE.equals(profile.isVisible));
        wimaxBox.setChecked(Boolean.TRUE.equals(profile.isGlobal));
        disabledBox.setChecked(Boolean.TRUE.equals(profile.isDisabled));
    }

    @Override
    public void saveSettings() {
        profile.isEnabled = flag(bootBox);
        profile.isSsidEnabled = flag(wifiBox);
        ArrayList<WifiNetwork> networks = new ArrayList<>();
        for (String ssid : lines(networksField)) {
            // Each trimmed, non-empty line becomes a network whose second value is always empty.
            // Saving therefore rebuilds the whole list from the text.
            networks.add(new WifiNetwork(ssid, ""));
        }
        profile.wifiSsids = networks;
        profile.isVisible = flag(mobileBox);
        profile.isGlobal = flag(wimaxBox);
        profile.isDisabled = flag(disabledBox);
    }

    @Override
    public boolean validate() {
        // With Wi-Fi unchecked any list passes. With it checked, a field holding only blank lines
        // is refused.
        return !wifiBox.isChecked() || !lines(networksField).isEmpty() || refuse(networksField, R.string.error_field_required);
    }
}
