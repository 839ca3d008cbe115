/*
 * An editor page that copies the OpenVPN credential fields between its views and the profile, cast
 * to ChoiceResources. loadSettings fills the views, saveSettings writes them back, and validate
 * requires a user name only while the server asks for credentials. The fingerprint box reflects
 * whether encryptedKey is non-null, and it is hidden on devices without fingerprint support.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

/**
 * OpenVPN editor page of the user name and password the server asks for, and of the fingerprint
 * option, which keeps the password encrypted by a key that only a fingerprint unlocks.
 */
public final class AuthenticationPage extends PageFragment {
    private CheckBox askBox;
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox fingerprintBox;

    public AuthenticationPage() {
        super(R.layout.page_authentication);
    }

    @Override
    protected void bindViews(View view) {
        askBox = view.findViewById(R.id.auth_user_pass);
        usernameField = view.findViewById(R.id.username);
        passwordField = view.findViewById(R.id.password);
        fingerprintBox = view.findViewById(R.id.fingerprint_protect);
        fingerprintBox.setVisibility(DeviceFeatures.isFingerprintAvailable(view.getContext()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void loadSettings() {
        ChoiceResources settings = (ChoiceResources) profile;
        askBox.setChecked(Boolean.TRUE.equals(settings.authUserPass));
        usernameField.setText(settings.username);
        passwordField.setText(settings.password);
        fingerprintBox.setChecked(settings.encryptedKey != null);
    }

    @Override
    public void saveSettings() {
        ChoiceResources settings = (ChoiceResources) profile;
        settings.authUserPass = flag(askBox);
        settings.username = text(usernameField);
        // An empty field stores null; otherwise the password is kept exactly as typed.
        settings.password = passwordField.getText().length() > 0 ? passwordField.getText().toString() : null;
        // Unchecking drops the key. Checking keeps an existing key or sets an empty one, so
        // loadSettings shows the box checked again, since only null unchecks it.
        if (!fingerprintBox.isChecked()) {
            settings.encryptedKey = null;
        } else if (settings.encryptedKey == null) {
            settings.encryptedKey = "";
        }
    }

    @Override
    public boolean validate() {
        // Passes when credentials are off or a user name is given; otherwise the result of refuse
        // on the user name field decides.
        return !askBox.isChecked() || text(usernameField) != null || refuse(usernameField, R.string.error_field_required);
    }
}
