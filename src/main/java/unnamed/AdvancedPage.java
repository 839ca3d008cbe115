package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

/**
 * Editor page of the advanced settings: blocking of traffic without the VPN, and with enable (the
 * OpenVPN editor) the cipher and compression.
 */
public final class AdvancedPage extends PageFragment {
    /** The page also shows the options only OpenVPN has. */
    public boolean enable;
    private CheckBox blockBox;
    private EditText cipherField;
    private CheckBox compressionBox;

    public AdvancedPage() {
        super(R.layout.page_advanced);
    }

    @Override
    protected void bindViews(View view) {
        blockBox = view.findViewById(R.id.block_all);
        cipherField = view.findViewById(R.id.cipher);
        compressionBox = view.findViewById(R.id.compression);
        view.findViewById(R.id.openvpn_options).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void loadSettings() {
        blockBox.setChecked(Boolean.TRUE.equals(profile.blockAll));
        if (enable) {
            cipherField.setText(((ChoiceResources) profile).cipher);
            compressionBox.setChecked(Boolean.TRUE.equals(((ChoiceResources) profile).compression));
        }
    }

    @Override
    public void saveSettings() {
        profile.blockAll = flag(blockBox);
        if (enable) {
            ((ChoiceResources) profile).cipher = text(cipherField);
            ((ChoiceResources) profile).compression = flag(compressionBox);
        }
    }

    @Override
    public boolean validate() {
        return true;
    }
}
