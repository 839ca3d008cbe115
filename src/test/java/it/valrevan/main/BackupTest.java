/*
 * Runs the backup and restore flows of MainActivity's drawer against two stored profiles, Home and
 * Work, answering each dialog by its fragment tag. backUp() drives the drawer's backup through the
 * password dialog and the save-target list and returns the intent the app starts. Each test then
 * answers that intent as the file browser or SaveToDeviceStorageActivity would. backedUp() reads a
 * written file back with BackupHelper to check what it holds, restore() picks a file and types the
 * restore password, and ProfileManager's profile list shows what a restore brought back.
 */
package it.valrevan.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;
import it.valrevan.vpnclient.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BackupHelper;
import unnamed.ProfileManager;
import unnamed.TestProfiles;
import unnamed.VpnProfile2;
import unnamed.VpnSettings;

/** Backup and restore of the profiles from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Kept so the restore test can delete it and see it return.
     */
    private VpnProfile2 work;

    @Before
    public void setUp() throws Exception {
        TestProfiles.reset();
        TestProfiles.add("Home", false);
        work = TestProfiles.add("Work", false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestProfiles.idle();
    }

    private View dialog(String tag) {
        // Finds the dialog fragment by tag; throws NullPointerException if no dialog with that tag
        // is showing.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    private static Set<String> names(Collection<VpnProfile2> profiles) {
        return profiles.stream().map(profile -> profile.name).collect(Collectors.toSet());
    }

    /** Types the password into the dialog shown under the tag and confirms it. */
    private void answer(String tag, String password) {
        View dialog = dialog(tag);
        ((EditText) dialog.findViewById(R.id.input)).setText(password);
        dialog.findViewById(R.id.positive_button).performClick();
        TestProfiles.idle();
    }

    /** The drawer's backup with the password, saved by the app's own target (listed first). */
    private Intent backUp(String password) {
        main.findViewById(R.id.backup).performClick();
        TestProfiles.idle();
        // An empty password is tried first: no save-target dialog ("SDF") may follow it, so the
        // password dialog must be answered again.
        answer("IDF", "");
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SDF"));
        answer("IDF", password);
        shadowOf((ListView) dialog("SDF").findViewById(R.id.target_list)).performItemClick(0);
        // Takes the started intent off the queue, so a later call sees only newer starts.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** The names of the profiles the backup file holds, read with the password. */
    private Set<String> backedUp(File backup, String password) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(backup))) {
            // The header is read in file order: a tag as long as the first known header, an int
            // that is skipped, the compression int and an 8-byte salt; readProfiles then reads the
            // profiles themselves.
            byte[] tag = new byte[BackupHelper.HEADERS[0].length()];
            byte[] salt = new byte[8];
            in.readFully(tag);
            in.readInt();
            int compression = in.readInt();
            in.readFully(salt);
            // A wrong password makes readProfiles throw BackupHelper.BackupException, as the first
            // test asserts.
            return names(BackupHelper.readProfiles(app, in, new String(tag), password, compression, salt, true));
        }
    }

    private void restore(File backup, String password) {
        main.findViewById(R.id.restore_backup).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Answers the file chooser the restore button started with the backup's Uri.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        TestProfiles.idle();
        // The restore password is typed into the dialog tagged "RBD".
        answer("RBD", password);
    }

    @Test
    public void backupInAndroidsFileBrowserHoldsTheProfilesUnderItsPassword() throws Exception {
        // With pref_check_third clicked first, the first target starts ACTION_CREATE_DOCUMENT
        // instead of saving on the device.
        main.findViewById(R.id.pref_check_third).performClick();
        Intent create = backUp("secret");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The file goes in the cache under the title the app suggested; handing its Uri back makes
        // the app write the backup there.
        File file = new File(app.getCacheDir(), create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertThrows(BackupHelper.BackupException.class, () -> backedUp(file, "wrong"));
        assertEquals(Set.of("Home", "Work"), backedUp(file, "secret"));
    }

    @Test
    public void backupSavedOnTheDeviceRemembersTheChosenFolder() {
        Intent share = backUp("secret");
        // Opens the save screen with the very intent the app started, so it receives the backup as
        // the app shared it.
        SaveToDeviceStorageActivity save = Robolectric.buildActivity(SaveToDeviceStorageActivity.class, share).setup().get();
        TestProfiles.idle();
        TextView storage = (TextView) ((RecyclerView) save.findViewById(R.id.recycler_view)).getChildAt(0);
        storage.performClick();
        save.findViewById(R.id.save).performClick();
        // Passing the save screen's result back to main lets it record the folder used.
        shadowOf(main).receiveResult(share, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());

        File folder = new File(storage.getText().toString());
        // Exactly one file ending in .bak is written into the tapped storage.
        assertEquals(1, folder.list((dir, name) -> name.endsWith(".bak")).length);
        assertEquals(folder.getPath(), VpnSettings.getLastBackupPath(app, null));
    }

    @Test
    public void restoreFromTheDrawerRefusesAWrongPasswordAndBringsBackTheProfiles() throws Exception {
        File file = new File(app.getCacheDir(), "profiles.bak");
        BackupHelper.writeBackup(app, Uri.fromFile(file), "secret");
        // Deleting Work before restoring shows which profiles the restore brings back.
        work.deleteAndClean(app);

        restore(file, "wrong");
        assertEquals(app.getString(R.string.backup_wrong_password),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        // The refused restore left the profile list as it was.
        assertEquals(Set.of("Home"), names(ProfileManager.ProfileQueries.getProfileList()));
        restore(file, "secret");
        assertEquals(Set.of("Home", "Work"), names(ProfileManager.ProfileQueries.getProfileList()));
    }
}
