/*
 * Tests EditCertificatesActivity by loading real files through its certificate tab and reading the
 * result intent it returns. The files are made once per class with the JDK's keytool: a PKCS#12
 * keystore and the same certificate exported as PEM. open() starts the activity with the extras
 * the pages send, and pick() answers the file chooser and the password prompt. Each test confirms
 * through the menu and checks the label, certificate and key that come back, or the error shown.
 */
package it.valrevan.edit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import it.valrevan.certutils.CertUtils;
import it.valrevan.vpnclient.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The certificate editor as the certificate pages start it: label, certificate and key in
 * P01-P03, the certificate tab, and the key tab for the client certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class EditCertificatesActivityTest {
    /**
     * Class-scoped, so the keystore and PEM made in makeFiles() last through every test and are
     * removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File p12;
    private static File pem;

    /** A PKCS#12 with password "secret" and its certificate as PEM, made by the JDK's keytool. */
    @BeforeClass
    public static void makeFiles() throws Exception {
        p12 = new File(tmp.getRoot(), "host.p12");
        pem = new File(tmp.getRoot(), "ca.pem");
        // A self-signed RSA key pair for CN "Test Host", valid for two days, in a PKCS12 store
        // with password "secret".
        keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=Test Host,O=Test", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret");
        // Exports the certificate alone as Base64 text (-rfc), which the PEM test expects back
        // unchanged apart from surrounding whitespace.
        keytool("-exportcert", "-rfc", "-alias", "host", "-keystore", p12.getPath(), "-storepass", "secret", "-file", pem.getPath());
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // Uses the keytool of the JDK running the tests, so none has to be on the PATH.
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        // inheritIO shows keytool's output in the test log; a non-zero exit fails class setup
        // before any test runs.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static EditCertificatesActivity open(boolean keyTab) {
        // An empty label and certificate with P07 and P06 set; with keyTab, an empty key in P03
        // and P08 set are added for the client certificate.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("P01", "").putExtra("P02", "")
                .putExtra("P07", true).putExtra("P06", "T01");
        if (keyTab) {
            intent.putExtra("P03", "").putExtra("P08", true);
        }
        return Robolectric.buildActivity(EditCertificatesActivity.class,
                intent.setClassName("it.valrevan.vpnclient", EditCertificatesActivity.class.getName())).setup().get();
    }

    /** Load on the certificate tab, the file picked, then the password typed when asked. */
    private static void pick(EditCertificatesActivity activity, File file, String password) {
        // Both cases load through the host certificate fragment's Load button, which starts a file
        // chooser for result.
        activity.findViewById(R.id.host_cert_fragment).findViewById(R.id.cert_load).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Answers that chooser with the file's Uri, as if the user had picked it.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Runs the posted load, which for a PKCS#12 shows the password dialog under tag "IDF"; a
        // PEM needs no password, so callers pass null.
        shadowOf(Looper.getMainLooper()).idle();
        if (password != null) {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("IDF");
            ((EditText) dialog.requireView().findViewById(R.id.input)).setText(password);
            dialog.requireView().findViewById(R.id.positive_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pkcs12WithItsPasswordGivesCertificateAndKeyBack() {
        EditCertificatesActivity activity = open(true);
        pick(activity, p12, "secret");
        shadowOf(activity).clickMenuItem(R.id.confirm);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Test Host", result.getStringExtra("P01"));
        // The certificate, read back with CertUtils, carries the same display name.
        assertEquals("Test Host", CertUtils.getDisplayName(result.getStringExtra("P02")).toString());
        // the key comes back encrypted with the file's password, as the page checks it
        assertTrue(result.getStringExtra("P03").contains("ENCRYPTED"));
        // Only the file's password opens the key; any other gives null.
        assertNotNull(CertUtils.decryptPrivateKey(result.getStringExtra("P03"), "secret"));
        assertNull(CertUtils.decryptPrivateKey(result.getStringExtra("P03"), "other"));
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingIsLoaded() {
        EditCertificatesActivity activity = open(true);
        pick(activity, p12, "wrong");

        // The failed password is reported in a dialog tagged "MDF" with the wrong-password text.
        DialogFragment message = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MDF");
        assertEquals(activity.getString(R.string.error_wrong_password),
                ((TextView) message.requireView().findViewById(R.id.text)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.confirm);
        // With nothing loaded, confirming leaves the activity open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pemCaCertificateComesBackWithItsName() throws Exception {
        EditCertificatesActivity activity = open(false);
        pick(activity, pem, null);
        shadowOf(activity).clickMenuItem(R.id.confirm);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Test Host", result.getStringExtra("P01"));
        // Both sides are trimmed because only the PEM text matters, not trailing newlines.
        assertEquals(new String(Files.readAllBytes(pem.toPath())).trim(), result.getStringExtra("P02").trim());
    }
}
