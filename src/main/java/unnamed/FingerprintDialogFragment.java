/*
 * The scan runs only while the dialog is resumed. onResume starts it with a new
 * CancellationSignal, and onPause cancels it, so coming back to the dialog starts a new attempt.
 * On success the callback stores the cipher from the result, marks the dialog authenticated, tells
 * the listener and dismisses. A finger that is not recognised, or a system error, only changes the
 * status text and leaves the dialog open.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import it.valrevan.vpnclient.R;

import javax.crypto.Cipher;

/**
 * Asks for a fingerprint that unlocks a cipher of the fingerprint key (VpnProfile2.buildCipher).
 * The listener is told once: isAuthenticated() with the unlocked getCipher() after a recognised
 * finger, or cancelled.
 */
public final class FingerprintDialogFragment extends BaseDialogFragment<FingerprintDialogFragment> {
    /**
     * Starts as the cipher to unlock. On success it is replaced by the cipher from the
     * authentication result, which getCipher returns.
     */
    private Cipher cipher;
    /**
     * Stays false unless onAuthenticationSucceeded runs, so a listener told of a cancel reads
     * false.
     */
    private boolean authenticated;
    private TextView statusView;
    private CancellationSignal cancelSignal;

    public static FingerprintDialogFragment newInstance(String title, Cipher cipher, DialogListener listener) {
        FingerprintDialogFragment dialog = new FingerprintDialogFragment();
        dialog.title = title;
        dialog.cipher = cipher;
        dialog.listener = listener;
        return dialog;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public Cipher getCipher() {
        return cipher;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        statusView = view.findViewById(R.id.fingerprint_status);
        setNegativeButton(R.string.cancel);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new signal each time, because a cancelled CancellationSignal stays cancelled.
        cancelSignal = new CancellationSignal();
        FingerprintManagerCompat.from(requireContext()).authenticate(new FingerprintManagerCompat.CryptoObject(cipher),
                0, cancelSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        authenticated = true;
                        cipher = result.getCryptoObject().getCipher();
                        // Called before dismiss, so the listener already sees authenticated true
                        // and the unlocked cipher.
                        notifyResult();
                        dismiss();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // The attempt goes on after this; the user can try another finger.
                        statusView.setText(R.string.fp_not_recognized);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence message) {
                        // After an error the reader sends no more callbacks until onResume starts
                        // a new attempt. The system's message is shown as given.
                        statusView.setText(message);
                    }
                }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the reader whenever the dialog leaves the foreground. This pairs with the signal
        // made in onResume.
        cancelSignal.cancel();
    }
}
