package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.security.Security;

/**
 * What the device offers for protecting credentials: a fingerprint reader with an enrolled
 * finger, the Android keystore, a secure lock screen.
 */
public final class DeviceFeatures {

    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /** Keys can be kept in the Android keystore (API 23 on, with its provider present). */
    public static boolean supportsCredentialStorage(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Security.getProvider("AndroidKeyStore") != null;
    }

    /** A PIN, pattern or password guards the device. */
    public static boolean isDeviceSecure(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isDeviceSecure();
    }
}
