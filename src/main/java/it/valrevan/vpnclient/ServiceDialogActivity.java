/*
 * Builds one prompt for the VPN service from the intent that launched it and reports the user's
 * answer back. The static starters fill in a profile id (P01), a host (P02), a dialog type (P03)
 * and extras for that type. onCreate resolves the profile and hands the type to showPrompt, which
 * builds the matching dialog. Each dialog's listener calls VpnClientService, or disconnects the
 * profile, and then finishes. The current DialogFragment is kept in a field so that a later call
 * can replace it, as happens when the fingerprint fallback moves on through showRequestedDialog to
 * the type stored in P04.
 */
package it.valrevan.vpnclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import it.valrevan.vpnservice.VpnClientService;
import it.valrevan.vpnservice.VpnClientServiceBroadcastReceiver;
import unnamed.VpnSettings;
import unnamed.ConnectionState.ConnectionStatus;
import unnamed.DeviceFeatures;
import unnamed.FingerprintDialogFragment;
import unnamed.InputDialog;
import unnamed.MessageDialog;
import unnamed.ProfileManager;
import unnamed.TwoFieldInputDialog;
import unnamed.VpnProfile2;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;


/**
 * Shows one service prompt per launch, chosen by the P03 extra, and passes the answer to the
 * VPN service. Closes itself when the VPN disconnects.
 */
public class ServiceDialogActivity extends AppCompatActivity implements VpnClientServiceBroadcastReceiver.Listener {
    /**
     * Resolved from P01 in onCreate and null when the intent has no P01. Of the starters here,
     * only startAlwaysOnSelect omits it, because type 5 lists profiles instead of using one.
     */
    private VpnProfile2 profile;
    /**
     * The DialogFragment that showPrompt built, so the next call can dismiss it. It is null after
     * types 5 and 9, which use an AlertDialog instead.
     */
    private DialogFragment dialog;
    /**
     * Created once in onStart and reused, registered in onStart and unregistered in onStop.
     */
    private VpnClientServiceBroadcastReceiver stateWatcher;

    public static void startAlwaysOnSelect(Context ctx) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers without an activity context, such as a service,
        // start this activity. Every starter sets the same pair of flags.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P03", 5);
        ctx.startActivity(i);
    }

    /**
     * Type 7 tries to unlock the stored credentials with a fingerprint. requestType goes into P04
     * and names the dialog type shown instead when that attempt errors.
     */
    public static void startFingerprintFallback(
        Context ctx,
        VpnProfile2 aProfile,
        String aHost,
        int requestType
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.uuid);
        i.putExtra("P03", 7);
        i.putExtra("P04", requestType);
        i.putExtra("P02", aHost);
        ctx.startActivity(i);
    }

    public static void startUsernameDialog(
        Context ctx,
        VpnProfile2 aProfile,
        String aHost,
        String aError,
        String aInstructions,
        String aHint
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.uuid);
        i.putExtra("P02", aHost);
        i.putExtra("P10", aError);
        i.putExtra("P14", aInstructions);
        i.putExtra("P15", aHint);
        i.putExtra("P03", 4);
        ctx.startActivity(i);
    }

    /**
     * Type 6. The P12 checkbox flag goes back unchanged to provideConfirmation together with the
     * user's yes or no.
     */
    public static void startConfirmDialog(
        Context ctx,
        VpnProfile2 aProfile,
        String aTitle,
        String aText,
        boolean aCheckbox
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.uuid);
        i.putExtra("P03", 6);
        i.putExtra("P10", aTitle);
        i.putExtra("P11", aText);
        i.putExtra("P12", aCheckbox);
        ctx.startActivity(i);
    }

    /**
     * Type 3. The proxy info in P06 becomes the title of a two-field dialog.
     */
    public static void startProxyAuthDialog(
        Context ctx,
        VpnProfile2 aProfile,
        String aHost,
        String aProxyInfo,
        boolean needUsername,
        boolean needPassword
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.uuid);
        i.putExtra("P02", aHost);
        i.putExtra("P03", 3);
        i.putExtra("P06", aProxyInfo);
        i.putExtra("P08", needUsername);
        i.putExtra("P09", needPassword);
        ctx.startActivity(i);
    }

    /**
     * Type 1. needUsername in P08 switches the prompt to the two-field dialog.
     */
    public static void startPasswordDialog(
        Context ctx,
        VpnProfile2 aProfile,
        String aHost,
        boolean needUsername,
        boolean needPassword
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.uuid);
        i.putExtra("P02", aHost);
        i.putExtra("P03", 1);
        i.putExtra("P08", needUsername);
        i.putExtra("P09", needPassword);
        ctx.startActivity(i);
    }

    /**
     * Type 9. The group names travel in P13, and the chosen name goes to provideGroup.
     */
    public static void startGroupSelectDialog(
        Context ctx,
        VpnProfile2 aProfile,
        ArrayList<String> list)
    {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.uuid);
        i.putExtra("P03", 9);
        i.putExtra("P13", list);
        ctx.startActivity(i);
    }

    /**
     * Type 2. showPrompt builds it like type 1's single-field prompt but never checks P08.
     */
    public static void startCertificateDialog(
        Context ctx,
        VpnProfile2 aProfile,
        String aHost,
        boolean needUsername,
        boolean needPassword
    ) {
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.uuid);
        i.putExtra("P02", aHost);
        i.putExtra("P03", 2);
        i.putExtra("P08", needUsername);
        i.putExtra("P09", needPassword);
        ctx.startActivity(i);
    }

    /**
     * The credentials are read back in dialog type 8.
     */
    public static void startFingerprintAuthentication(
        Context ctx,
        VpnProfile2 aProfile,
        String aHost,
        String username,
        String password,
        String token
    ) {
        // P05 and P06 hold the user name and password that type 8 encrypts into the profile after
        // a successful fingerprint.
        Intent i = new Intent(ctx, ServiceDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("P01", aProfile.uuid);
        i.putExtra("P03", 8);
        i.putExtra("P02", aHost);
        i.putExtra("P05", username);
        i.putExtra("P06", password);
        i.putExtra("P07", token);
        ctx.startActivity(i);
    }

    private void showPrompt(int dialogType) {
        Intent i = getIntent();
        String host = i.getStringExtra("P02");
        // showRequestedDialog calls back into this method, so the previous fragment is dismissed
        // here and only the new prompt stays on screen.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        switch (dialogType) {
            case 1:
                // With the user name asked too, the first field is the user name.
                dialog = i.getBooleanExtra("P08", false) ? twoFieldDialog(host) : InputDialog.newRequiredPassword(
                    profile.name,
                    host,
                    (result) -> {
                        // A positive answer goes to the service and a negative one disconnects.
                        // Any other result only closes.
                        if (((InputDialog) result).isPositiveClicked())
                            VpnClientService.provideCredentials(this, profile,
                                ((InputDialog) result).getInput(),
                                null,
                                "",
                                false
                            );
                        else if (((InputDialog) result).isCancelled())
                            profile.disconnect(this, "Disconnecting request by user");
                        // The activity closes after any result, including one that neither sends
                        // credentials nor disconnects.
                        finish();
                    }
                );
                break;
            case 2:
                // The entered text goes in the first provideCredentials position, the one type 7
                // fills with the profile's password, and the user name stays null.
                dialog = InputDialog.newRequiredPassword(
                    profile.name,
                    host,
                    (result) -> {
                        if (((InputDialog) result).isPositiveClicked())
                            VpnClientService.provideCredentials(this, profile,
                                ((InputDialog) result).getInput(),
                                null,
                                "",
                                false
                            );
                        else if (((InputDialog) result).isCancelled())
                            profile.disconnect(this, "Disconnecting request by user");
                        finish();
                    }
                );
                break;
            case 3:
                // The proxy prompt passes an empty first argument and puts its two fields in the
                // second and third positions, unlike twoFieldDialog, which puts its second field
                // first.
                dialog = new TwoFieldInputDialog();
                ((TwoFieldInputDialog) dialog).setTitle(i.getStringExtra("P06"));
                ((TwoFieldInputDialog) dialog).setListener(
                    (result) -> {
                        if (((TwoFieldInputDialog) result).isPositiveClicked())
                            VpnClientService.provideCredentials(this, profile,
                                "",
                                ((TwoFieldInputDialog) result).getFirstText(),
                                ((TwoFieldInputDialog) result).getSecondText(),
                                false
                            );
                        else if (((TwoFieldInputDialog) result).isCancelled())
                            profile.disconnect(this, "Disconnecting request by user");
                        finish();
                    }
                );
                break;
            case 4:
                // The message is the error text from P10 when it is non-empty, otherwise the
                // instructions from P14. The entered value goes in the first position, with empty
                // strings after it.
                dialog = InputDialog.newInput(
                    host,
                    TextUtils.isEmpty(i.getStringExtra("P10")) ? i.getStringExtra("P14") : i.getStringExtra("P10"),
                    (result) -> {
                        if (((InputDialog) result).isPositiveClicked())
                            VpnClientService.provideCredentials(this, profile,
                                ((InputDialog) result).getInput(),
                                "",
                                "",
                                false
                            );
                        else if (((InputDialog) result).isCancelled())
                            profile.disconnect(this, "Disconnecting request by user");
                        finish();
                    }
                );
                break;
            case 5: { // Request always on profile
                // names is filled in the same order as profiles, so the index `which` maps
                // straight back to the chosen profile.
                List<VpnProfile2> profiles = ProfileManager.ProfileQueries.listSelectable();
                String[] names = new String[profiles.size()];
                for (int n = 0; n < names.length; n++) names[n] = profiles.get(n).name;
                new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_always_on_vpn))
                    .setItems(names, (d, which) -> {
                        // No selection changes nothing and only closes.
                        VpnProfile2 p = profiles.get(which);
                        // The choice is enabled and saved before connectWithUi, so it is already
                        // stored when the connection starts.
                        p.isEnabled = true;
                        p.save(this);
                        p.connectWithUi(this, "Connecting request by user", false);
                    })
                    .setOnDismissListener(d -> finish())
                    .show();
                // This AlertDialog is not kept in `dialog`, and returning here skips the show at
                // the end. finish comes from the dismiss listener, which runs after a pick as well
                // as on cancel.
                return;
            }
            case 6:
                // Every close reports to provideConfirmation, so cancelling counts as a no rather
                // than a disconnect.
                dialog = MessageDialog.newCancelableMessage(
                    i.getStringExtra("P10"),
                    i.getStringExtra("P11"),
                    (result) -> {
                        VpnClientService.provideConfirmation(this, profile, ((MessageDialog) result).isPositiveClicked(),
                                i.getBooleanExtra("P12", false));
                        finish();
                    }
                );
                break;
            case 7: // Fingerprint fallback
                try {
                    // DECRYPT_MODE pairs with decryptCredentials here, and ENCRYPT_MODE with
                    // encryptCredentials in type 8.
                    if (DeviceFeatures.isFingerprintAvailable(this))
                        dialog = FingerprintDialogFragment.newInstance(
                            host,
                            profile.buildCipher(Cipher.DECRYPT_MODE),
                            (data) -> {
                                FingerprintDialogFragment result = (FingerprintDialogFragment) data;
                                // A fingerprint result that is not authenticated disconnects the
                                // profile, as the negative answer of the password prompts does.
                                if (result.isAuthenticated()) {
                                    try {
                                        // The credentials the fingerprint unlocks are sent as a
                                        // password answer.
                                        profile.decryptCredentials(result.getCipher());
                                        VpnClientService.provideCredentials(this, profile,
                                            profile.getPassword(),
                                            profile.getUsername(),
                                            "",
                                            false
                                        );
                                    } catch (Exception e) {
                                        // The text joins the message and the cause on separate
                                        // lines. For example, a message "bad key" with a cause
                                        // becomes "Error:", then "bad key", then the cause's
                                        // toString.
                                        String message = e.getMessage();
                                        if (e.getCause() != null)
                                            message = String.format("Error:\n%s\n%s",
                                                message,
                                                e.getCause().toString()
                                            );
                                        MessageDialog.newMessageWithListener(getString(R.string.error),
                                            getString(R.string.error_fingerprint_fallback_authentication, message),
                                            (listener) -> showRequestedDialog()
                                        ).show(getSupportFragmentManager(), "MDF");
                                        // Returning skips finish so the error dialog stays up, and
                                        // its listener then shows the P04 prompt. The finally
                                        // block still calls clearCredentials, on success and on
                                        // failure alike.
                                        return;
                                    } finally {
                                        profile.clearCredentials();
                                    }
                                    finish();
                                } else {
                                    profile.disconnect(this, "Disconnecting request by user");
                                    finish();
                                }
                            }
                        );
                    else
                        dialog = MessageDialog.newMessageWithListener(getString(R.string.error),
                                getString(R.string.error_fingerprint_fallback_authentication, getString(R.string.fingerprint_not_available)),
                                (listener) -> showRequestedDialog()
                        );
                } catch (Exception e) {
                    // Also catches buildCipher failing before any dialog exists; the error then
                    // leads on to the P04 dialog.
                    String message = e.getMessage();
                    if (e.getCause() != null)
                        message = String.format("Error:\n%s\n%s", message, e.getCause().toString());
                    // Kept in `dialog` and shown by the call at the end of showPrompt. Dismissing
                    // it runs showRequestedDialog.
                    dialog = MessageDialog.newMessageWithListener(
                        getString(R.string.error),
                        getString(R.string.error_fingerprint_fallback_authentication, message),
                        (listener) -> showRequestedDialog()
                    );
                }
                break;
            case 8: // Fingerprint authentication
                try {
                    // Unlike type 7, every error path here ends in finish and never moves on to a
                    // P04 prompt.
                    if (DeviceFeatures.isFingerprintAvailable(this))
                        dialog = FingerprintDialogFragment.newInstance(
                            host,
                            profile.buildCipher(Cipher.ENCRYPT_MODE),
                            (data) -> {
                                FingerprintDialogFragment result = (FingerprintDialogFragment) data;
                                if (result.isAuthenticated()) {
                                    try {
                                        Intent requestIntent = getIntent();
                                        // Values passed in replace the profile's; empty ones keep
                                        // what it holds.
                                        String user = requestIntent.getStringExtra("P05");
                                        String pass = requestIntent.getStringExtra("P06");
                                        if (!TextUtils.isEmpty(user))
                                            profile.setUsername(user);
                                        if (!TextUtils.isEmpty(pass))
                                            profile.setPassword(pass);
                                        // Encrypts with the cipher the fingerprint unlocked, and
                                        // clears plain copies before saving.
                                        profile.encryptCredentials(result.getCipher());
                                        profile.clearCredentials();
                                        // The save happens only after encryption succeeded; an
                                        // exception in any earlier step skips it and shows the
                                        // error instead.
                                        profile.save(this);
                                    } catch (Exception e) {
                                        String message = e.getMessage();
                                        if (e.getCause() != null)
                                            message = String.format("Error:\n%s\n%s",
                                                message,
                                                e.getCause().toString()
                                            );
                                        MessageDialog.newMessageWithListener(getString(R.string.error),
                                            getString(R.string.error_fingerprint_authentication, message),
                                            (listener) -> finish()
                                        ).show(getSupportFragmentManager(), "MDF");
                                        // Returning keeps the activity open until the error
                                        // dialog's listener finishes it.
                                        return;
                                    }
                                    finish();
                                } else
                                    finish();
                            }
                        );
                } catch (Exception e) {
                    // This path also catches buildCipher throwing before the fingerprint dialog
                    // exists.
                    String message = e.getMessage();
                    if (e.getCause() != null)
                        message = String.format("Error:\n%s\n%s", message, e.getCause().toString());
                    dialog = MessageDialog.newMessageWithListener(
                            getString(R.string.error),
                            getString(R.string.error_fingerprint_authentication, message),
                            (listener) -> finish()
                    );
                }
                break;
            case 9: {
                // toArray keeps the list order, so `which` indexes groups directly.
                ArrayList<String> groups = i.getStringArrayListExtra("P13");
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.select_group))
                        .setItems(groups.toArray(new String[0]),
                                (d, which) -> VpnClientService.provideGroup(this, profile, groups.get(which)))
                        .setNegativeButton(R.string.cancel,
                                (d, which) -> profile.disconnect(this, "Disconnecting request by user"))
                        .setOnDismissListener(d -> finish())
                        .show();
                // Picking a group or pressing cancel both dismiss the dialog, and finish comes
                // from the dismiss listener. Closing the dialog any other way sends neither a
                // group nor a disconnect.
                return;
            }
            default:
                // Any other type closes at once, including 0 when P03 is absent.
                finish();
                return;
        }
        if (dialog != null)
            dialog.show(getSupportFragmentManager(), "SD");
    }

    /** The password prompt that asks for the user name too. */
    private DialogFragment twoFieldDialog(String host) {
        TwoFieldInputDialog twoField = new TwoFieldInputDialog();
        twoField.setTitle(host);
        twoField.setListener((result) -> {
            // The second field goes in the first provideCredentials position and the first field
            // in the second, so the first field is the user name.
            if (((TwoFieldInputDialog) result).isPositiveClicked())
                VpnClientService.provideCredentials(this, profile,
                    ((TwoFieldInputDialog) result).getSecondText(),
                    ((TwoFieldInputDialog) result).getFirstText(),
                    "",
                    false
                );
            else if (((TwoFieldInputDialog) result).isCancelled())
                profile.disconnect(this, "Disconnecting request by user");
            finish();
        });
        return twoField;
    }

    private void showRequestedDialog() {
        // P04 holds the requestType passed to startFingerprintFallback. For example, 1 reopens the
        // activity as the password prompt, while a missing or zero value closes it.
        int requestedDialog = getIntent().getIntExtra("P04", 0);
        if (requestedDialog > 0)
            showPrompt(requestedDialog);
        else
            finish();
    }

    @Override
    public void onProfileUpdated(VpnProfile2 updated) {
        // Not used
    }

    @Override
    public void onStateChanged(VpnProfile2 changed, ConnectionStatus state) {
        // Other states leave the prompt up.
        if (state == ConnectionStatus.DISCONNECTED)
            finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before any dialog text is loaded through getString.
        VpnSettings.applyLocale(this);
        Intent i = getIntent();
        profile = i.hasExtra("P01") ? ProfileManager.getProfile(i.getStringExtra("P01")) : null;
        // A missing P03 gives 0, which showPrompt treats as an unknown type and finishes.
        showPrompt(i.getIntExtra("P03", 0));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (stateWatcher == null)
            stateWatcher = new VpnClientServiceBroadcastReceiver(this, this);
        stateWatcher.register(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Between onStop and the next onStart this listener hears no state changes.
        stateWatcher.unregister();
    }
}
