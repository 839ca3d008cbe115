package it.valrevan.vpnclient;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import it.valrevan.common.dialog.MessageDialog;
import it.valrevan.common.fingerprint.FingerprintDialog;
import it.valrevan.common.fingerprint.FingerprintHelper;
import it.valrevan.vpnclient.ServiceStateWatcher.ServiceStateListener;
import it.valrevan.vpnclient.VpnConnection.ConnectionState;
import it.valrevan.vpnclient.VpnProfile.VpnProfileEntry;

import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * Shows one service prompt per launch, chosen by the P03 extra, and passes the answer to the
 * profile. Closes itself when the VPN disconnects.
 */
public class ServiceDialogActivity extends AppCompatActivity implements ServiceStateListener {
    private VpnProfile profile;
    private DialogFragment dialog;
    private ServiceStateWatcher stateWatcher;

    /**
     * NEW_TASK lets a non-activity context, such as a service, start this activity. SINGLE_TOP
     * reuses an instance already on top.
     */
    public static void startAlwaysOnSelect(Context ctx) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P03", 5);
        ctx.startActivity(i);
    }

    /**
     * requestType is stored as P04, the dialog type shown again after a fingerprint error or when
     * fingerprint is unavailable.
     */
    public static void startFingerprintFallback(
        Context ctx,
        VpnProfile aProfile,
        String aHost,
        int requestType
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.getId());
        i.putExtra("P03", 7);
        i.putExtra("P04", requestType);
        i.putExtra("P02", aHost);
        ctx.startActivity(i);
    }

    public static void startUsernameDialog(
        Context ctx,
        VpnProfile aProfile,
        String aHost,
        String aError,
        String aInstructions,
        String aHint
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.getId());
        i.putExtra("P02", aHost);
        i.putExtra("P10", aError);
        i.putExtra("P14", aInstructions);
        i.putExtra("P15", aHint);
        i.putExtra("P03", 4);
        ctx.startActivity(i);
    }

    public static void startConfirmDialog(
        Context ctx,
        VpnProfile aProfile,
        String aTitle,
        String aText,
        boolean aCheckbox
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.getId());
        i.putExtra("P03", 6);
        i.putExtra("P10", aTitle);
        i.putExtra("P11", aText);
        i.putExtra("P12", aCheckbox);
        ctx.startActivity(i);
    }

    public static void startProxyAuthDialog(
        Context ctx,
        VpnProfile aProfile,
        String aHost,
        String aProxyInfo,
        boolean needUsername,
        boolean needPassword
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.getId());
        i.putExtra("P02", aHost);
        i.putExtra("P03", 3);
        // The proxy info travels encrypted in the intent; dialog type 3 decrypts it.
        i.putExtra("P06", VpnClientService.encryptString(aProxyInfo));
        i.putExtra("P08", needUsername);
        i.putExtra("P09", needPassword);
        ctx.startActivity(i);
    }

    public static void startPasswordDialog(
        Context ctx,
        VpnProfile aProfile,
        String aHost,
        boolean needUsername,
        boolean needPassword
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.getId());
        i.putExtra("P02", aHost);
        i.putExtra("P03", 1);
        i.putExtra("P08", needUsername);
        i.putExtra("P09", needPassword);
        ctx.startActivity(i);
    }

    public static void startGroupSelectDialog(
        Context ctx,
        VpnProfile aProfile,
        ArrayList<VpnProfileEntry> list)
    {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.getId());
        i.putExtra("P03", 9);
        // Entries are serialized because the extra holds a list of strings.
        ArrayList<String> groupList = new ArrayList<>();
        for (VpnProfileEntry entry : list)
            groupList.add(VpnProfileEntry.serialize(entry));
        i.putExtra("P13", groupList);
        ctx.startActivity(i);
    }

    public static void startCertificateDialog(
        Context ctx,
        VpnProfile aProfile,
        String aHost,
        boolean needUsername,
        boolean needPassword
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.getId());
        i.putExtra("P02", aHost);
        i.putExtra("P03", 2);
        i.putExtra("P08", needUsername);
        i.putExtra("P09", needPassword);
        ctx.startActivity(i);
    }

    /**
     * The credentials are read back through VpnClientService.decryptString in dialog type 8.
     */
    public static void startFingerprintAuthentication(
        Context ctx,
        VpnProfile aProfile,
        String aHost,
        String username,
        String password,
        String token
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.getId());
        i.putExtra("P03", 8);
        i.putExtra("P02", aHost);
        i.putExtra("P05", username);
        i.putExtra("P06", password);
        i.putExtra("P07", token);
        ctx.startActivity(i);
    }

    /**
     * Dialog types are 1 password, 2 certificate, 3 proxy auth, 4 username, 5 always-on select, 6
     * confirm, 7 fingerprint fallback, 8 fingerprint authentication and 9 group select. Any other
     * value closes the activity. Only one dialog is kept, so any earlier one is dismissed first.
     */
    private void showDialog(int dialogType) {
        Intent i = getIntent();
        String host = i.getStringExtra("P02");
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        switch (dialogType) {
            case 1:
                dialog = PasswordDialog.newInstance(
                    host,
                    i.getBooleanExtra("P08", false),
                    i.getBooleanExtra("P09", false),
                    (result) -> {
                        // A positive answer goes to the profile and a negative one disconnects.
                        // Any other result only closes.
                        if (result.isPositive())
                            profile.provideCredentials(this,
                                result.getPassword(),
                                "",
                                "",
                                result.isSaveChecked(),
                                result.isFingerprintChecked()
                            );
                        else if (result.isNegative())
                            profile.disconnect(this, "Disconnecting request by user");
                        finish();
                    }
                );
                break;
            case 2:
                dialog = CertificateDialog.newInstance(
                    host,
                    i.getBooleanExtra("P08", false),
                    i.getBooleanExtra("P09", false),
                    (result) -> {
                        if (result.isPositive())
                            profile.provideCredentials(this,
                                result.getPassword(),
                                "",
                                "",
                                result.isSaveChecked(),
                                result.isFingerprintChecked()
                            );
                        else if (result.isNegative())
                            profile.disconnect(this, "Disconnecting request by user");
                        finish();
                    }
                );
                break;
            case 3:
                dialog = ProxyAuthDialog.newInstance(
                    host,
                    VpnClientService.decryptString(i.getStringExtra("P06")),
                    i.getBooleanExtra("P08", false),
                    i.getBooleanExtra("P09", false),
                    (result) -> {
                        // Unlike types 1 and 2, the answer fills the second and third arguments
                        // and leaves the first empty.
                        if (result.isPositive())
                            profile.provideCredentials(this,
                                "",
                                result.getUsername(),
                                result.getPassword(),
                                result.isSaveChecked(),
                                result.isFingerprintChecked()
                            );
                        else if (result.isNegative())
                            profile.disconnect(this, "Disconnecting request by user");
                        finish();
                    }
                );
                break;
            case 4:
                dialog = UsernameDialog.newInstance(
                    host,
                    i.getStringExtra("P10"),
                    i.getStringExtra("P14"),
                    i.getStringExtra("P15"),
                    (result) -> {
                        if (result.isPositive())
                            profile.provideCredentials(this,
                                result.getUsername(),
                                "",
                                "",
                                false,
                                false
                            );
                        else if (result.isNegative())
                            profile.disconnect(this, "Disconnecting request by user");
                        finish();
                    }
                );
                break;
            case 5: // Request always on profile
                dialog = AlwaysOnSelectDialog.newInstance(
                    getString(R.string.select_always_on_vpn),
                    (result) -> {
                        // A null selection changes nothing and only closes.
                        VpnProfile p = result.getSelectedProfile();
                        if (p != null) {
                            p.setAlwaysOn(true);
                            p.save(this);
                            p.connect(this,"Connecting request by user", false);
                        }
                        finish();
                    }
                );
                break;
            case 6:
                dialog = ConfirmDialog.newInstance(
                    i.getStringExtra("P10"),
                    i.getStringExtra("P11"),
                    i.getBooleanExtra("P12", false),
                    (result) -> {
                        profile.provideConfirmation(this, result.isAccepted(), result.isCheckboxChecked());
                        finish();
                    }
                );
                break;
            case 7: // Fingerprint fallback
                try {
                    // getCipher(2) pairs with decryptCredentials here, and getCipher(1) pairs with
                    // encryptCredentials in type 8.
                    if (FingerprintHelper.isAvailable(this))
                        dialog = FingerprintDialog.newInstance(
                            host,
                            profile.getCipher(2),
                            (result) -> {
                                if (result.isAuthenticated()) {
                                    try {
                                        String user;
                                        String pass;
                                        String token;
                                        Cipher cipher = result.getCipher();
                                        // Without a cipher from the dialog, only the pending token
                                        // is sent, with an empty username and password.
                                        if (cipher != null) {
                                            profile.decryptCredentials(cipher);
                                            user = profile.getDecryptedUsername();
                                            pass = profile.getDecryptedPassword();
                                            token = profile.getDecryptedToken();
                                        } else {
                                            user = "";
                                            pass = "";
                                            token = VpnClientService.getPendingToken();
                                        }
                                        profile.provideCredentials(this,
                                            user,
                                            pass,
                                            token,
                                            false,
                                            false
                                        );
                                    } catch (Exception e) {
                                        String message = e.getMessage();
                                        if (e.getCause() != null)
                                            message = String.format("Error:\n%s\n%s",
                                                message,
                                                e.getCause().toString()
                                            );
                                        // On failure the user is sent back to the P04 dialog
                                        // rather than disconnected. The return keeps the activity
                                        // open for it.
                                        MessageDialog.newMessage(getString(R.string.error),
                                            getString(R.string.error_fingerprint_fallback_authentication, message),
                                            (listener) -> showRequestedDialog()
                                        ).show(getFragmentManager(), "MDF");
                                        return;
                                    } finally {
                                        // Runs on every exit from the try, so decrypted
                                        // credentials do not stay in the profile after this
                                        // answer.
                                        profile.clearDecryptedCredentials();
                                    }
                                    finish();
                                } else {
                                    // A fingerprint attempt that does not authenticate disconnects
                                    // the profile.
                                    profile.disconnect(this, "Disconnecting request by user");
                                    finish();
                                }
                            }
                        );
                    else
                        dialog = MessageDialog.newMessage(getString(R.string.error),
                                getString(R.string.error_fingerprint_fallback_authentication, getString(R.string.fingerprint_not_available)),
                                (listener) -> showRequestedDialog()
                        );
                } catch (Exception e) {
                    // Also catches getCipher failing before any dialog exists; the error then
                    // leads on to the P04 dialog.
                    String message = e.getMessage();
                    if (e.getCause() != null)
                        message = String.format("Error:\n%s\n%s", message, e.getCause().toString());
                    dialog = MessageDialog.newMessage(
                        getString(R.string.error),
                        getString(R.string.error_fingerprint_fallback_authentication, message),
                        (listener) -> showRequestedDialog()
                    );
                }
                break;
            case 8: // Fingerprint authentication
                try {
                    if (FingerprintHelper.isAvailable(this))
                        dialog = FingerprintDialog.newInstance(
                            host,
                            profile.getCipher(1),
                            (result) -> {
                                if (result.isAuthenticated()) {
                                    try {
                                        Intent requestIntent = getIntent();
                                        // Values passed in take priority. An empty value falls
                                        // back to the saved one, and the username falls back
                                        // further to the default.
                                        String user = VpnClientService.decryptString(requestIntent.getStringExtra("P05"));
                                        String pass = VpnClientService.decryptString(requestIntent.getStringExtra("P06"));
                                        String token = VpnClientService.decryptString(requestIntent.getStringExtra("P07"));
                                        if (!TextUtils.isEmpty(user))
                                            profile.setUsername(user);
                                        else {
                                            if (profile.hasSavedUsername()) {
                                                profile.setUsername(profile.getSavedUsername());
                                            } else if (profile.hasDefaultUsername()) {
                                                profile.setUsername(profile.getDefaultUsername());
                                            }
                                        }
                                        if (!TextUtils.isEmpty(pass))
                                            profile.setPassword(pass);
                                        else if (profile.hasSavedPassword())
                                            profile.setUsername(profile.getSavedPassword());
                                        if (!TextUtils.isEmpty(token))
                                            profile.setToken(token);
                                        else if (profile.hasSavedToken())
                                            profile.setUsername(profile.getSavedToken());
                                        // Encrypts with the cipher the fingerprint unlocked, and
                                        // clears plain copies before enabling fingerprint use and
                                        // saving.
                                        profile.encryptCredentials(result.getCipher());
                                        profile.clearDecryptedCredentials();
                                        profile.enableFingerprintAuthentication();
                                        profile.save(this);
                                    } catch (Exception e) {
                                        String message = e.getMessage();
                                        if (e.getCause() != null)
                                            message = String.format("Error:\n%s\n%s",
                                                message,
                                                e.getCause().toString()
                                            );
                                        // Unlike the fallback, an error here only closes the
                                        // activity and does not disconnect.
                                        MessageDialog.newMessage(getString(R.string.error),
                                            getString(R.string.error_fingerprint_authentication, message),
                                            (listener) -> finish()
                                        ).show(getFragmentManager(), "MDF");
                                        return;
                                    } finally {
                                        profile.clearDecryptedCredentials();
                                    }
                                    finish();
                                } else
                                    finish();
                            }
                        );
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (e.getCause() != null)
                        message = String.format("Error:\n%s\n%s", message, e.getCause().toString());
                    dialog = MessageDialog.newMessage(
                            getString(R.string.error),
                            getString(R.string.error_fingerprint_authentication, message),
                            (listener) -> finish()
                    );
                }
                break;
            case 9:
                dialog = GroupSelectDialog.newInstance(
                        getString(R.string.select_group),
                        i.getStringArrayListExtra("P13"),
                        (result) -> {
                            if (result.isPositive()) {
                                // A positive result is taken to always carry a selected group.
                                profile.provideGroup(this, result.getSelectedGroup().getName(), result.isRememberChecked());
                            } else if (result.isNegative())
                                profile.disconnect(this, "Disconnecting request by user");
                            finish();
                        }
                );
                break;
            default:
                finish();
                return;
        }
        if (dialog != null)
            dialog.show(getFragmentManager(), "SD");
    }

    /**
     * Retries the dialog stored in P04. A value of 0, or no value, leaves nothing to retry, so the
     * activity closes.
     */
    private void showRequestedDialog() {
        int requestedDialog = getIntent().getIntExtra("P04", 0);
        if (requestedDialog > 0)
            showDialog(requestedDialog);
        else
            finish();
    }

    @Override
    public void onStatusMessage(String msg) {
        // Not used
    }

    @Override
    public void onVpnStateChanged(ConnectionState state) {
        // A disconnect makes any open prompt moot.
        if (state == ConnectionState.DISCONNECTED)
            finish();
    }

    @Override
    public void onSessionClosed() {
        // Not used
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.initActivity(this);
        Intent i = getIntent();
        // Null when P01 is absent, as for type 5, which uses only the profile the user picks.
        profile = VpnProfile.find(this, i.getStringExtra("P01"));
        showDialog(i.getIntExtra("P03", 0));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Created once and restarted on every start, so state updates arrive only while the
        // activity is visible.
        if (stateWatcher == null)
            stateWatcher = new ServiceStateWatcher(this, this);
        stateWatcher.start(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stateWatcher.stop();
    }
}
