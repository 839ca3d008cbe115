/*
 * Covers the sstp and opnc profile types, each with its own EditActivity, under Robolectric.
 * Editors are built directly from intents: P01 carries the uuid of a saved profile, P02 a profile
 * object, and P04 the page to open, with -1 meaning the page list; saved() then finds what the
 * editor stored. Fingerprint tests set up a device through shadows of the package manager, the
 * fingerprint manager and the keyguard. Import tests open MainActivity with a file or link uri,
 * accept its confirmation tagged MDF and poll until the second profile appears. Parser tests call
 * the Companion parse methods on byte streams.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import it.valrevan.main.MainActivity;
import it.valrevan.vpnclient.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.xmlpull.v1.XmlPullParserException;

/** The SSTP and OpenConnect profiles: their editors, and the files they are imported from. */
@RunWith(RobolectricTestRunner.class)
public class SstpOpenConnectTest {

    @Before
    public void forgetProfiles() throws Exception {
        // The store is emptied before each test, so saved() lookups and the null checks on refused
        // saves see only profiles made by that test.
        TestProfiles.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor of a profile: a new one of the type (as the add menu opens it), or a saved one. */
    private static Activity editor(Class<? extends Activity> editor, String type, String uuid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor);
        // A uuid reopens a saved profile through P01. Without one, P02 carries a new profile from
        // createProfile(type), as the add menu passes it.
        if (uuid != null) intent.putExtra("P01", uuid);
        else intent.putExtra("P02", ProfileManager.ProfileQueries.createProfile(type));
        Activity activity = Robolectric.buildActivity(editor, intent).setup().get();
        idle();
        return activity;
    }

    private static void save(Activity activity, String name, String host) {
        ((EditText) activity.findViewById(R.id.persistentName)).setText(name);
        ((EditText) activity.findViewById(R.id.server_host)).setText(host);
        // Save is triggered from the options menu; if the activity is finishing afterwards, the
        // input was accepted.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
    }

    private static VpnProfile2 saved(String name) {
        // Returns the first profile with exactly that name, or null when there is none.
        for (VpnProfile2 profile : ProfileManager.ProfileQueries.getProfileList()) {
            if (profile.name.equals(name)) return profile;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CheckBox box(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void sstpProfileIsSavedListedAndReopened() throws Exception {
        Activity editor = editor(it.valrevan.sstpvpn.EditActivity.class, "sstp", null);
        // Server authentication with a subject check needs the subject text set below; without it
        // the save is refused, as the next test shows.
        box(editor, R.id.sstpServerAuthCheck).setChecked(true);
        box(editor, R.id.sstpSubjectCheck).setChecked(true);
        ((EditText) editor.findViewById(R.id.sstpSubjectText)).setText("CN=office");
        box(editor, R.id.certificateSettingsDefaultsPortCheck).setChecked(true);
        ((EditText) editor.findViewById(R.id.certificateSettingsProxyText)).setText("8443");
        save(editor, "Office", "vpn.example.com");
        assertTrue(editor.isFinishing());

        // The saved profile is a CertificateSettings. The checks show the proxy text 8443 stored
        // in userPassword, the defaults-port box read back as getAllowLan() true, and password
        // left null.
        CertificateSettings profile = (CertificateSettings) saved("Office");
        assertEquals("vpn.example.com", profile.serverHost);
        assertEquals(Boolean.TRUE, profile.getAllowLan());
        assertEquals("8443", profile.userPassword);
        assertNull(profile.password);

        // Reopening by uuid must restore the boxes and texts as well as the name and host.
        Activity reopened = editor(it.valrevan.sstpvpn.EditActivity.class, null, profile.uuid);
        assertEquals("Office", text(reopened, R.id.persistentName));
        assertEquals("vpn.example.com", text(reopened, R.id.server_host));
        assertTrue(box(reopened, R.id.sstpServerAuthCheck).isChecked());
        assertEquals("CN=office", text(reopened, R.id.sstpSubjectText));
        assertEquals("8443", text(reopened, R.id.certificateSettingsProxyText));
    }

    @Test
    public void sstpEditorRefusesAnInvalidField() throws Exception {
        Activity editor = editor(it.valrevan.sstpvpn.EditActivity.class, "sstp", null);
        box(editor, R.id.sstpServerAuthCheck).setChecked(true);
        box(editor, R.id.sstpSubjectCheck).setChecked(true);
        // The subject check is on but its text is empty, so the save is refused and no profile of
        // that name exists.
        save(editor, "No subject", "vpn.example.com");
        assertFalse(editor.isFinishing());
        assertNull(saved("No subject"));
    }

    @Test
    public void openConnectProfileIsSavedListedAndReopened() throws Exception {
        Activity editor = editor(it.valrevan.openconnect.EditActivity.class, "opnc", null);
        // The validity text 30 is saved as Integer 30 and shown again as the text 30 on reopening.
        box(editor, R.id.validityCheck).setChecked(true);
        ((EditText) editor.findViewById(R.id.validityText)).setText("30");
        save(editor, "Campus", "gw.example.org");
        assertTrue(editor.isFinishing());

        CertSettings profile = (CertSettings) saved("Campus");
        assertEquals("gw.example.org", profile.serverHost);
        assertEquals(Integer.valueOf(30), profile.getValidity());

        Activity reopened = editor(it.valrevan.openconnect.EditActivity.class, null, profile.uuid);
        assertEquals("Campus", text(reopened, R.id.persistentName));
        assertEquals("gw.example.org", text(reopened, R.id.server_host));
        assertEquals("30", text(reopened, R.id.validityText));
    }

    @Test
    public void openConnectEditorRefusesAnInvalidField() throws Exception {
        Activity editor = editor(it.valrevan.openconnect.EditActivity.class, "opnc", null);
        // Checking subjectCheck with no subject given is enough for the opnc editor to refuse the
        // save.
        box(editor, R.id.subjectCheck).setChecked(true);
        save(editor, "No certificate", "gw.example.org");
        assertFalse(editor.isFinishing());
        assertNull(saved("No certificate"));
    }

    private static Class<? extends Activity> editorOf(String type) {
        // Any type other than sstp maps to the opnc editor.
        return type.equals("sstp") ? it.valrevan.sstpvpn.EditActivity.class : it.valrevan.openconnect.EditActivity.class;
    }

    /** The editor of the type for the profile, opened on a page (P04), or on the list (-1). */
    private static Activity editor(String type, VpnProfile2 profile, int page) {
        // Here P02 carries the profile as given and P04 the page; -1 leaves the editor on the page
        // list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), editorOf(type)).putExtra("P02", profile).putExtra("P04", page);
        Activity activity = Robolectric.buildActivity(editorOf(type), intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void saveWithoutANameOnThePageTheEditorWasOpenedOnShowsTheListWithTheError() throws Exception {
        for (String type : List.of("opnc", "sstp")) {
            // For both types, an empty name refused while on page 0 switches the flipper back to
            // child 0, the page list, and puts the error on the name field.
            Activity editor = editor(type, ProfileManager.ProfileQueries.createProfile(type), 0);
            save(editor, "", "gw.example.org");
            assertFalse(editor.isFinishing());
            assertEquals(0, ((ViewFlipper) editor.findViewById(R.id.flipper)).getDisplayedChild());
            assertNotNull(((EditText) editor.findViewById(R.id.persistentName)).getError());
        }
    }

    @Test
    public void sstpEditorBackFromAPageStaysOnTheListWhenTheUserReturns() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), it.valrevan.sstpvpn.EditActivity.class)
                .putExtra("P02", ProfileManager.ProfileQueries.createProfile("sstp"));
        ActivityController<it.valrevan.sstpvpn.EditActivity> controller =
                Robolectric.buildActivity(it.valrevan.sstpvpn.EditActivity.class, intent).setup();
        ListView pages = controller.get().findViewById(R.id.page_list);
        // Row 1 opens a page and back returns to the list. The pause, stop, restart, start and
        // resume cycle that follows must not bring the page back, so the flipper still shows child
        // 0.
        shadowOf(pages).performItemClick(1);
        controller.get().onBackPressed();
        controller.pause().stop().restart().start().resume();
        assertEquals(0, ((ViewFlipper) controller.get().findViewById(R.id.flipper)).getDisplayedChild());
    }

    private static ShadowFingerprintManager fingerprintSensor() {
        // Extracts the Robolectric shadow of the application's FingerprintManager, so tests can
        // set the hardware, the enrolled prints and the authentication result.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /** A device with an enrolled fingerprint and a screen lock. */
    private static void fingerprintDevice() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // All four conditions are set: the fingerprint feature, detected hardware, one enrolled
        // print and a secure lock screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprintSensor().setIsHardwareDetected(true);
        fingerprintSensor().setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    @Test
    public void encryptedCredentialsThatCannotBeOpenedLeaveTheEditorShown() throws Exception {
        // this JVM has no Android keystore, so no cipher for the fingerprint can be built
        fingerprintDevice();
        for (String type : List.of("opnc", "sstp")) {
            VpnProfile2 profile = ProfileManager.ProfileQueries.createProfile(type);
            // A non-empty encrypted key makes the editor try to open the credentials, which cannot
            // succeed here. For both types the edit content must still be visible.
            profile.encryptedKey = "AAAAAAAAAAAAAAAAAAAAAA==:AAAAAAAAAAAAAAAAAAAAAA==";
            Activity editor = editor(type, profile, -1);
            assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_content).getVisibility());
        }
    }

    @Test
    public void openConnectNameOfAnotherProfileIsAskedAboutAfterTheFingerprint() throws Exception {
        fingerprintDevice();
        // A provider registered as AndroidKeyStore lets the editor build its fingerprint cipher in
        // this JVM. It is removed in finally so later tests in the same JVM do not get it.
        Security.addProvider(new AndroidKeyStore());
        try {
            VpnProfile2 other = ProfileManager.ProfileQueries.createProfile("opnc");
            other.name = "Office";
            // A saved opnc profile named Office exists before the editor saves a new one with the
            // same name.
            other.save(RuntimeEnvironment.getApplication());
            Activity editor = editor(it.valrevan.openconnect.EditActivity.class, "opnc", null);
            // Protection is switched on, so the save goes through the fingerprint step; the two
            // wrap fields are filled before saving.
            box(editor, R.id.protectionCheck).setChecked(true);
            ((TextView) editor.findViewById(R.id.wrapSubjectText)).setText("CN=me");
            ((TextView) editor.findViewById(R.id.wrapIssuerText)).setText("CN=ca");
            save(editor, "Office", "gw.example.org");
            // The fingerprint succeeds, and draining the looper runs the callback that leads to
            // the question about the name.
            fingerprintSensor().authenticationSucceeds();
            idle();
            // the user is asked before the other profile of that name is replaced
            assertNotNull(((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("MDF"));
            // The profile saved under Office is still the earlier one, so nothing was replaced
            // before the user answered.
            assertEquals(other.uuid, saved("Office").uuid);
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    private static ByteArrayInputStream file(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Two profiles of a type, as an .sstpcfg (root "sstpcfg", "sstp") or .opnccfg file holds them. */
    private static String twoProfiles(String root, String type) {
        // Each profile element holds field elements with name and kind attributes. Only Work sets
        // blockDns, which the tests read back as Boolean.TRUE.
        return "<?xml version=\"1.0\"?>\n<" + root + ">\n"
                + "  <" + type + "><field name=\"name\" kind=\"text\">Home</field>"
                + "<field name=\"serverHost\" kind=\"text\">home.example.net</field></" + type + ">\n"
                + "  <" + type + "><field name=\"name\" kind=\"text\">Work</field>"
                + "<field name=\"serverHost\" kind=\"text\">work.example.net</field>"
                + "<field name=\"blockDns\" kind=\"text\">true</field></" + type + ">\n"
                + "</" + root + ">\n";
    }

    /** Opens the main screen with a VIEW intent for the uri, as Android does, and confirms the import. */
    private static void importWithTheApp(Uri uri) throws Exception {
        // The class is set explicitly, so no manifest resolution happens here.
        Intent view = new Intent(Intent.ACTION_VIEW, uri).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        idle();
        MessageDialog confirm = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("MDF");
        // Nothing is imported before the confirmation is accepted.
        assertNull(saved("Home"));
        confirm.requireView().findViewById(R.id.positive_button).performClick();
        // The import runs off the main thread. This polls up to 100 times at 50 ms, about five
        // seconds, until Work, the last profile, is saved; a timeout leaves it to the later
        // assertions to fail.
        for (int i = 0; i < 100 && saved("Work") == null; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void sstpcfgFileOpenedWithTheAppAddsItsTwoProfiles() throws Exception {
        // The file is written to the app's cache directory and passed as a file: uri.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two.sstpcfg");
        Files.write(file.toPath(), twoProfiles("sstpcfg", "sstp").getBytes(StandardCharsets.UTF_8));
        importWithTheApp(Uri.fromFile(file));
        assertTrue(saved("Home") instanceof CertificateSettings);
        assertEquals(Boolean.TRUE, ((CertificateSettings) saved("Work")).blockDns);
    }

    @Test
    public void opnccfgLinkImportsTheProfilesItsServerGivesOverHttps() throws Exception {
        // the app fetches an opnccfg: link as https from the link's host, on the HTTPS port; the
        // server's certificate (for 127.0.0.1) is one that this device trusts
        File keys = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so keytool cannot stall on a full pipe;
        // exit code 0 means the store was written.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store also serves as the trust store, so a client using this context accepts
        // the self-signed certificate.
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // Listens on port 443 on loopback; a backlog of 0 lets the system choose.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        byte[] body = twoProfiles("opnccfg", "opnc").getBytes(StandardCharsets.UTF_8);
        // Serves the two opnc profiles at /profiles, the path in the link, with their exact length
        // in the header.
        server.createContext("/profiles", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SSLSocketFactory deviceDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The app's HTTPS request uses the default factory, so it is swapped for one that trusts
        // the test certificate. finally restores the previous factory and stops the server even
        // when the import fails.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            // The link's host is the loopback address as text, so it matches both the bind address
            // and the certificate.
            importWithTheApp(Uri.parse("opnccfg://" + InetAddress.getLoopbackAddress().getHostAddress() + "/profiles"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(deviceDefault);
            server.stop(0);
        }
        // Profiles that come from an opnccfg link are CertSettings.
        assertTrue(saved("Home") instanceof CertSettings);
        assertEquals("work.example.net", saved("Work").serverHost);
    }

    @Test
    public void sstpcfgWithTwoProfilesGivesTwo() throws Exception {
        // Parsing keeps file order: Home first, Work second.
        List<VpnProfile2> profiles = CertificateSettings.Companion.parseCertificates(file(twoProfiles("sstpcfg", "sstp")));
        assertEquals(2, profiles.size());
        assertEquals("Home", profiles.get(0).name);
        assertEquals("work.example.net", profiles.get(1).serverHost);
        assertEquals(Boolean.TRUE, ((CertificateSettings) profiles.get(1)).blockDns);
    }

    @Test
    public void anyConnectProfileWithTwoHostsGivesTwo() throws Exception {
        // Each HostEntry becomes one profile, with HostName as the name and HostAddress as the
        // server. The backup address inside Branch adds none, so two profiles come out, not three.
        List<VpnProfile2> profiles = CertSettings.Companion.parseConfigs(file("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<AnyConnectProfile xmlns=\"http://schemas.xmlsoap.org/encoding/\">\n"
                + "  <ClientInitialization><AutoUpdate>true</AutoUpdate></ClientInitialization>\n"
                + "  <ServerList>\n"
                + "    <HostEntry><HostName>Main office</HostName><HostAddress>vpn1.example.com</HostAddress></HostEntry>\n"
                + "    <HostEntry><HostName>Branch</HostName><HostAddress>vpn2.example.com</HostAddress>"
                + "<BackupServerList><HostAddress>vpn3.example.com</HostAddress></BackupServerList></HostEntry>\n"
                + "  </ServerList>\n"
                + "</AnyConnectProfile>\n"));
        assertEquals(2, profiles.size());
        assertEquals("Main office", profiles.get(0).name);
        assertEquals("vpn1.example.com", profiles.get(0).serverHost);
        assertEquals("Branch", profiles.get(1).name);
        assertEquals("vpn2.example.com", profiles.get(1).serverHost);
    }

    @Test
    public void fileThatIsNoConfigIsRefused() throws Exception {
        try {
            // Text that is not XML is refused with XmlPullParserException.
            CertificateSettings.Companion.parseCertificates(file("client\nremote vpn.example.com 1194\n"));
            fail();
        } catch (XmlPullParserException expected) {
        }
        try {
            // Valid XML is also refused when the root is opnccfg but the element inside it is
            // sstp.
            CertSettings.Companion.parseConfigs(file("<opnccfg><sstp/></opnccfg>"));
            fail();
        } catch (XmlPullParserException expected) {
        }
    }
}
