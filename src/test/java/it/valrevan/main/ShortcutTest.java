/*
 * Robolectric tests of home-screen shortcuts. createShortcut drives ShortcutActivity through the
 * launcher's ACTION_CREATE_SHORTCUT flow and returns the intent the launcher would store. launch
 * replays that intent the way a launcher would and returns the activity the app started in
 * response. Each test starts from a reset profile list that holds the one profile "Home".
 */
package it.valrevan.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import it.valrevan.vpnclient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unnamed.TestProfiles;
import unnamed.VpnProfile2;

/** Home-screen shortcuts as a launcher makes and starts them. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VpnProfile2 home;

    @Before
    public void setUp() throws Exception {
        TestProfiles.reset();
        // The second argument is passed as false here. Its meaning lives in TestProfiles.
        home = TestProfiles.add("Home", false);
    }

    /** The launcher's "create shortcut" with the profile and the action (0 connect, 1 open) picked. */
    private Intent createShortcut(int action) {
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // Pending work runs before the dialog is looked up, so the fragment tagged "CDF" and its
        // spinners are filled.
        TestProfiles.idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CDF")).requireView();
        Spinner profiles = dialog.findViewById(R.id.shortcut_profile);
        // The spinner is set to whatever position the adapter reports for this exact profile
        // object.
        profiles.setSelection(((ArrayAdapter<VpnProfile2>) profiles.getAdapter()).getPosition(home));
        ((Spinner) dialog.findViewById(R.id.shortcut_action)).setSelection(action);
        // The positive button ends the activity with a result. The result intent carries the
        // shortcut under EXTRA_SHORTCUT_INTENT.
        dialog.findViewById(R.id.positive_button).performClick();
        ShadowActivity result = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        return result.getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    /** Starts the shortcut as the launcher does and returns what the app started in turn. */
    private Intent launch(Intent shortcut) {
        // targetActivity is set only when the resolved entry is an activity-alias. The shortcut
        // must therefore resolve through an alias whose real activity is ShortcutActivity.
        assertEquals(ShortcutActivity.class.getName(),
                app.getPackageManager().resolveActivity(shortcut, 0).activityInfo.targetActivity);
        // Starting ShortcutActivity with the shortcut intent makes it start the next activity in
        // turn, which the launch helper then picks up.
        Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openShortcutOpensTheProfile() {
        Intent started = launch(createShortcut(1));
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(home.uuid, started.getStringExtra("P01"));
    }

    @Test
    public void connectShortcutConnectsTheProfile() {
        Intent started = launch(createShortcut(0));
        // A connect shortcut goes straight to VpnProfile2.PREPARE_CLASS, not to the main screen.
        assertEquals(VpnProfile2.PREPARE_CLASS, started.getComponent().getClassName());
        assertEquals(home.uuid, started.getStringExtra("P01"));
    }

    @Test
    public void deletingTheProfileDisablesItsPinnedShortcut() {
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // The test pins under this ID itself. The final assert passes only if deleting the profile
        // disables a shortcut with this same ID.
        ShortcutInfo pinned = new ShortcutInfo.Builder(app, home.uuid + "-CONNECT").setShortLabel(home.name)
                .setIntent(createShortcut(0)).build();
        shortcuts.requestPinShortcut(pinned, null);

        // Deleting the profile is the only step between the two pin requests. It alone must turn
        // the pinned shortcut into a disabled one.
        home.deleteAndClean(app);

        // Android keeps a disabled shortcut on the home screen and refuses to pin it again
        assertThrows(IllegalArgumentException.class, () -> shortcuts.requestPinShortcut(pinned, null));
    }
}
