/*
 * Robolectric tests of the global defaults screen and of the way a new SSTP profile's certificate
 * settings page uses those defaults. The first test types values into GlobalOptionsActivity and
 * ends its lifecycle. It then reads the values back through GlobalOptionsActivity.Defaults and
 * through a fresh copy of the screen. Last, it opens EditActivity on a new "sstp" profile and
 * checks that the page mirrors the globals. The second test overrides the range on that page,
 * saves from the menu and checks what was stored on the profile.
 */
package it.valrevan.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.valrevan.common.indeterminatecheckbox.IndeterminateCheckBox;
import it.valrevan.sstpvpn.EditActivity;
import it.valrevan.vpnclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.CertificateSettings;
import unnamed.ProfileManager;
import unnamed.TestProfiles;

/** Global options from the drawer: the defaults an SSTP profile falls back on. */
@RunWith(RobolectricTestRunner.class)
public class GlobalOptionsTest {
    /**
     * Saving happens somewhere in the pause, stop and destroy sequence. The values are read only
     * after that sequence, so the test covers whichever step writes them.
     */
    @Test
    public void defaultsSetOnTheScreenAreKeptAndShownInANewSstpProfile() throws Exception {
        ActivityController<GlobalOptionsActivity> controller = Robolectric.buildActivity(GlobalOptionsActivity.class).setup();
        GlobalOptionsActivity activity = controller.get();
        ((CheckBox) activity.findViewById(R.id.global_password)).setChecked(true);
        ((EditText) activity.findViewById(R.id.global_name)).setText("vpn.example.org");
        ((EditText) activity.findViewById(R.id.global_range_min)).setText("x");
        // Values typed before this point count as saved only if the teardown stores them.
        controller.pause().stop().destroy();

        assertTrue(GlobalOptionsActivity.Defaults.getPasswordEnabled(activity));
        assertEquals("vpn.example.org", GlobalOptionsActivity.Defaults.getCustomNameDefault(activity));
        // "x" is not a number, so the test expects getRangeMinDefault to fall back to 0 rather
        // than fail.
        assertEquals(0, GlobalOptionsActivity.Defaults.getRangeMinDefault(activity));
        // A second, fresh activity has only the stored values to start from. It therefore shows
        // whether the screen reloads what the first one saved.
        activity = Robolectric.buildActivity(GlobalOptionsActivity.class).setup().get();
        assertTrue(((CheckBox) activity.findViewById(R.id.global_password)).isChecked());
        assertEquals("vpn.example.org", ((EditText) activity.findViewById(R.id.global_name)).getText().toString());

        // a new SSTP profile's defaults page shows them while its boxes are left undecided
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("P02", ProfileManager.ProfileQueries.createProfile("sstp"));
        // The page is the fragment in the R.id.certificate container. requireView() needs setup()
        // to have run its view creation.
        View page = Robolectric.buildActivity(EditActivity.class, edit).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.certificate).requireView();
        IndeterminateCheckBox password = page.findViewById(R.id.certificateSettingsDefaultsPasswordCheck);
        // Undecided means the profile makes no choice of its own for the password option.
        assertTrue(password.isIndeterminate());
        // While undecided, the box still shows the global value, which was set to enabled above.
        assertTrue(password.isChecked());
        TextView name = page.findViewById(R.id.certificateSettingsNameText);
        assertEquals("vpn.example.org", name.getText().toString());
        // The field shows the global name but cannot be edited while the profile follows the
        // default.
        assertFalse(name.isEnabled());
    }

    /**
     * An override with a minimum and an empty maximum must save the minimum and leave the maximum
     * unset, not zero.
     */
    @Test
    public void sstpRangeOverrideWithAnEmptyMaximumIsSaved() throws Exception {
        // This empties the profile list, so the one saved below is at index 0.
        TestProfiles.reset();
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("P02", ProfileManager.ProfileQueries.createProfile("sstp"));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        // One click takes the range box out of its undecided state. The min and max typed next
        // then count as the profile's own values, which the asserts on minMtu confirm.
        editor.findViewById(R.id.certificateSettingsDefaultsRangeCheck).performClick();
        ((EditText) editor.findViewById(R.id.certificateSettingsRangeMinText)).setText("1400");
        ((EditText) editor.findViewById(R.id.certificateSettingsRangeMaxText)).setText("");
        ((EditText) editor.findViewById(R.id.persistentName)).setText("Office");
        ((EditText) editor.findViewById(R.id.server_host)).setText("vpn.example.com");
        // The name and host are filled in first, presumably so the save is accepted and the editor
        // finishes.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Work posted by the save runs here, before the stored list is read.
        TestProfiles.idle();

        // A finishing editor means the save went through rather than stopping on a validation
        // error.
        assertTrue(editor.isFinishing());
        CertificateSettings saved = (CertificateSettings) ProfileManager.ProfileQueries.getProfileList().get(0);
        assertEquals(Integer.valueOf(1400), saved.minMtu);
        // The empty maximum field is stored as null, meaning no maximum of its own, rather than as
        // 0.
        assertNull(saved.maxMtu);
    }
}
