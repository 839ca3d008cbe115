/*
 * Drives the main screen and the profile editor under Robolectric. New profiles are made from the
 * main menu, the editor is built from the intent the main screen started, pages are picked by
 * index in page_list, and results are checked against
 * ProfileManager.ProfileQueries.getProfileList(). Each test starts from an empty store because
 * setUp resets TestProfiles before building MainActivity. Import tests write files to external
 * storage and reach them either through ImportOvpnActivity and its returned result, or through
 * VIEW and SEND_MULTIPLE intents handed to the activity the manifest resolves. File reading
 * happens off the main thread, so those paths poll the main looper.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.main.ImportOvpnActivity;
import it.valrevan.main.MainActivity;
import it.valrevan.openvpn.EditActivity;
import it.valrevan.vpnclient.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** OpenVPN profiles: the editor saves and reopens them, refuses bad input, and .ovpn files import. */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnProfileTest {
    /**
     * A PEM certificate placed between <ca> tags in the test files; the certificate page is
     * expected to list it as "CA certificate: Test CA". The broken-config tests append it without
     * a closing tag.
     */
    private static final String CA = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBeTCCAR+gAwIBAgIUDAdTYuQAOiONSmIvoEvRXEhlXy8wCgYIKoZIzj0EAwIw\n"
            + "EjEQMA4GA1UEAwwHVGVzdCBDQTAeFw0yNjEyMTYxMzIyNDNaFw0zNjEyMTMxMzIy\n"
            + "NDNaMBIxEDAOBgNVBAMMB1Rlc3QgQ0EwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC\n"
            + "AASwIbuBvcnP4NRRROUfrRkuXS6osrrUpYXWXFX/IPz9Ag2R2YLUWfHRLZNbJwLH\n"
            + "VJtb7t+B89i7C+WOwKMAaBIGo1MwUTAdBgNVHQ4EFgQUfXk4v+6RoOaJ6MWLQKrn\n"
            + "mY1vPSkwHwYDVR0jBBgwFoAUfXk4v+6RoOaJ6MWLQKrnmY1vPSkwDwYDVR0TAQH/\n"
            + "BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiB+cWlEqjC8VEjAT5C8pT9P0EK2K8Qb\n"
            + "VvO4hSb46E3YEgIhAOZzQTq7OQu+sTuE1/P0+zyYg6pmNoBiOxz6eJU6pShV\n"
            + "-----END CERTIFICATE-----\n";

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The store is cleared before MainActivity is built, so its list starts empty and the
        // count of 1 after a single save holds.
        TestProfiles.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor the main screen opened last. */
    private EditActivity nextEditor(int page) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call returns
        // a different started intent, or null when none is left.
        return openEditor(shadowOf(main).getNextStartedActivity(), page);
    }

    /** The editor opened with the intent of the main screen: a profile by uuid (P01) or a new one (P02). */
    private static EditActivity openEditor(Intent intent, int page) {
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // A negative page keeps the editor on its page list; any other value clicks that row to
        // open the page.
        if (page >= 0) shadowOf((ListView) editor.findViewById(R.id.page_list)).performItemClick(page);
        idle();
        return editor;
    }

    private static TextView field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static TextView field(View view, int id) {
        return view.findViewById(id);
    }

    private EditActivity fillNewProfile(String name, String port) {
        // The new-profile menu item makes the main screen start the editor, which is taken next
        // and opened on the first page.
        shadowOf(main).clickMenuItem(R.id.profile_new_ovpn);
        EditActivity editor = nextEditor(0);
        ((EditText) field(editor, R.id.prof_name)).setText(name);
        ((EditText) field(editor, R.id.server_host)).setText("vpn.example.org");
        ((EditText) field(editor, R.id.server_port)).setText(port);
        ((Spinner) editor.findViewById(R.id.protocol)).setSelection(1);
        // Row 9 is the launch-an-app page, where the profile is set to start com.example.mail.
        shadowOf((ListView) editor.findViewById(R.id.page_list)).performItemClick(9);
        ((CheckBox) editor.findViewById(R.id.enabled)).setChecked(true);
        ((TextView) field(editor, R.id.package_name)).setText("com.example.mail");
        // Saving finishes the editor when every field is accepted and leaves it open otherwise.
        // Callers read isFinishing() on the returned editor to tell which happened.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        return editor;
    }

    private static VpnProfile2 saved(String name) {
        // A linear search by name: it returns the first match, or null when no saved profile has
        // that name.
        for (VpnProfile2 profile : ProfileManager.ProfileQueries.getProfileList()) {
            if (profile.name.equals(name)) return profile;
        }
        return null;
    }

    @Test
    public void newProfileIsSavedListedAndReopenedWithItsValues() {
        assertTrue(fillNewProfile("Office", "443").isFinishing());
        idle();
        ListView list = main.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        VpnProfile2 profile = (VpnProfile2) list.getAdapter().getItem(0);
        assertEquals("Office", profile.name);
        // Host, port and row 1 of the protocol spinner combine into the connection text, so row 1
        // stands for TCP.
        assertEquals("vpn.example.org:443 (TCP)", profile.getConnectionsText());

        shadowOf(list).performItemClick(0);
        // Selecting the row first gives the edit button a profile; the editor it starts carries
        // that profile's uuid.
        main.findViewById(R.id.edit).performClick();
        EditActivity editor = nextEditor(0);
        assertEquals("Office", field(editor, R.id.prof_name).getText().toString());
        assertEquals("vpn.example.org", field(editor, R.id.server_host).getText().toString());
        assertEquals("443", field(editor, R.id.server_port).getText().toString());
        assertEquals(1, ((Spinner) editor.findViewById(R.id.protocol)).getSelectedItemPosition());
        // the launch-an-app page reads back what it saved
        shadowOf((ListView) editor.findViewById(R.id.page_list)).performItemClick(9);
        assertEquals("com.example.mail", field(editor, R.id.package_name).getText().toString());
        // The test never set the action field, yet it reads back as MAIN.
        assertEquals("android.intent.action.MAIN", field(editor, R.id.action).getText().toString());
    }

    @Test
    public void portOutOfRangeIsRefusedWithItsMessage() {
        // 70000 lies above 65535, the largest port number, so saving is refused. The editor stays
        // open, the port field shows error_port and nothing reaches the store.
        EditActivity editor = fillNewProfile("Refused", "70000");
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.error_port), field(editor, R.id.server_port).getError().toString());
        assertTrue(ProfileManager.ProfileQueries.getProfileList().isEmpty());
    }

    @Test
    public void fingerprintProtectedPasswordIsSavedEncryptedOnlyAndDecryptsBack() throws Exception {
        ChoiceResources profile = new ChoiceResources();
        profile.password = "secret";
        // The encrypted key starts empty, so the value checked afterwards comes only from
        // encryptCredentials.
        profile.encryptedKey = "";
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Encrypt mode without an IV makes the cipher pick a random one, which decryption must
        // reuse.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        profile.encryptCredentials(cipher);
        // Dropping the plain-text credentials shows that the password can come back only from the
        // encrypted copy.
        profile.clearCredentials();
        assertNull(profile.password);
        // getIV() is evaluated before init runs, so it still returns the IV chosen for encryption.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipher.getIV()));
        profile.decryptCredentials(cipher);
        assertEquals("secret", profile.password);
    }

    @Test
    public void validateDialogRefusesTextThatIsNotAConfigAndOpensOneThatIs() {
        shadowOf(main).clickMenuItem(R.id.profile_validate);
        idle();
        // The validate menu item shows the dialog under the tag VLD.
        ValidateProfileDialog dialog = (ValidateProfileDialog) main.getSupportFragmentManager().findFragmentByTag("VLD");
        ((EditText) dialog.requireView().findViewById(R.id.config_text)).setText("hello");
        dialog.requireView().findViewById(R.id.positive_button).performClick();
        // Text with no config directives is answered with not_openvpn in the dialog's own error
        // view, and the dialog stays open.
        assertEquals(main.getString(R.string.not_openvpn), field(dialog.requireView(), R.id.validate_error).getText().toString());
        ((EditText) dialog.requireView().findViewById(R.id.config_text)).setText("remote 10.0.0.1 1194 tcp\nauth-user-pass\n");
        dialog.requireView().findViewById(R.id.positive_button).performClick();
        idle();
        assertFalse(dialog.isAdded());
        EditActivity editor = nextEditor(0);
        assertEquals("10.0.0.1", field(editor, R.id.server_host).getText().toString());
    }

    private ImportOvpnActivity pickFile(String name, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        shadowOf(main).clickMenuItem(R.id.profile_new_ovpn_file);
        // peek leaves the started-for-result intent in the queue, so the import test can still
        // take it with getNextStartedActivityForResult when it hands the result back.
        ImportOvpnActivity activity = Robolectric.buildActivity(ImportOvpnActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Only rows currently laid out are children, and the one whose name matches is clicked; if
        // none matches, nothing is picked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.file_name);
            if (row.getText().toString().equals(name)) row.performClick();
        }
        idle();
        return activity;
    }

    @Test
    public void ovpnFileWithInlineCertificatesImportsIntoTheEditorPages() throws Exception {
        ImportOvpnActivity picker = pickFile("office.ovpn", "client\ndev tun\nproto tcp\n"
                + "remote vpn.example.org 1194\n# a comment\nverb 3\n<ca>\n" + CA + "</ca>\n");
        // A readable file makes the picker finish with RESULT_OK and a result intent that the main
        // screen receives next.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // the main screen opens the imported profile in the editor, which saves it at once
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Passing -1 keeps the editor on its list; it saves the import at once and finishes.
        assertTrue(nextEditor(-1).isFinishing());
        // The profile takes its name from the file name without .ovpn, so office.ovpn gives
        // office.
        VpnProfile2 imported = saved("office");

        // Extra P01 reopens a saved profile by its uuid.
        EditActivity editor = openEditor(new Intent().putExtra("P01", imported.uuid), 0);
        assertEquals("vpn.example.org", field(editor, R.id.server_host).getText().toString());
        assertEquals("1194", field(editor, R.id.server_port).getText().toString());
        // "proto tcp" selects row 1 of the protocol spinner, the same row the editor uses for TCP.
        assertEquals(1, ((Spinner) editor.findViewById(R.id.protocol)).getSelectedItemPosition());
        // Page 3 is the one that lists the certificates.
        shadowOf((ListView) editor.findViewById(R.id.page_list)).performItemClick(3);
        idle();
        assertEquals("CA certificate: Test CA", field(editor, R.id.certificate_list).getText().toString());
        // options no page edits are kept as custom options
        RecyclerView options = editor.findViewById(R.id.codes).findViewById(R.id.recycler_view);
        assertEquals(3, options.getAdapter().getItemCount());
    }

    @Test
    public void brokenConfigIsReportedAndNotImported() throws Exception {
        ImportOvpnActivity picker = pickFile("broken.ovpn", "client\nremote vpn.example.org 1194\n<ca>\n" + CA);
        assertFalse(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.text);
        assertEquals("Line 3: <ca> is not closed", message.getText().toString());
        assertTrue(ProfileManager.ProfileQueries.getProfileList().isEmpty());
    }

    /** Hands the intent to the activity the manifest resolves it to, as Android does, confirming an import it asks for. */
    private MainActivity openWithTheApp(Intent intent, String confirm) throws Exception {
        // The intent is resolved against the manifest's filters, and the activity found is built
        // as MainActivity with the intent's class name set to it.
        ActivityInfo target = main.getPackageManager().resolveActivity(intent, 0).activityInfo;
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent.setClassName(main, target.name)).setup().get();
        idle();
        // confirm is the tag of the confirmation dialog to accept, or null when the import asks
        // for none.
        if (confirm != null) {
            ((DialogFragment) opened.getSupportFragmentManager().findFragmentByTag(confirm)).requireView()
                    .findViewById(R.id.positive_button).performClick();
        }
        // the files are read on a background thread: wait for its result on the main looper
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            // Waits at most 100 rounds of 50 ms, about five seconds, while a progress dialog is
            // the latest one and still showing. The loop ends early once it closes, and a timeout
            // is not itself a failure.
            Thread.sleep(50);
            idle();
        }
        return opened;
    }

    private static Uri ovpnFile(String name, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Writes UTF-8 bytes and returns a file: uri, as another app would pass it.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    @Test
    public void ovpnFileOpenedWithTheAppIsSavedUnderItsName() throws Exception {
        // A single file sent through VIEW opens without confirmation, so confirm is null; the
        // profile's name then comes from home.ovpn.
        MainActivity opened = openWithTheApp(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(ovpnFile("home.ovpn", "client\nremote home.example.org 1194\n"), "application/octet-stream"), null);
        // The intent that the opened main screen started builds the editor, which saves and
        // finishes.
        assertTrue(openEditor(shadowOf(opened).getNextStartedActivity(), -1).isFinishing());
        assertEquals("home.example.org", saved("home").serverHost);
    }

    @Test
    public void twoOvpnFilesSharedAtOnceAreSavedAfterTheConfirmation() throws Exception {
        ArrayList<Uri> files = new ArrayList<>(List.of(ovpnFile("a.ovpn", "remote a.example.org\n"),
                ovpnFile("b.ovpn", "remote b.example.org\n")));
        // SEND_MULTIPLE puts both uris in EXTRA_STREAM. The import waits for the dialog tagged
        // CDF, which openWithTheApp accepts, and each profile is then found by the name of its
        // file.
        openWithTheApp(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files), "CDF");
        assertEquals("a.example.org", saved("a").serverHost);
        assertEquals("b.example.org", saved("b").serverHost);
    }

    @Test
    public void brokenOvpnFileOpenedWithTheAppIsReportedAndNotSaved() throws Exception {
        MainActivity opened = openWithTheApp(new Intent(Intent.ACTION_VIEW).setDataAndType(
                ovpnFile("broken.ovpn", "client\nremote vpn.example.org 1194\n<ca>\n" + CA), "application/octet-stream"), null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.text);
        assertEquals(opened.getString(R.string.import_read_failed), message.getText().toString());
        // A failed read starts no editor and saves nothing.
        assertNull(shadowOf(opened).getNextStartedActivity());
        assertTrue(ProfileManager.ProfileQueries.getProfileList().isEmpty());
    }
}
