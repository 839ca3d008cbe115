/*
 * Drives MainActivity through Robolectric as a user reaches it from the launcher. It checks that
 * saved profiles are listed, that the drawer's sort and theme choices survive recreation and that
 * the add menu opens the editors. It also checks that the list's action mode copies profiles, sets
 * their logins and deletes them, and that both the row switch and the selection bar connect and
 * disconnect. Each test creates its profiles with TestProfiles or imported(), calls launch(), then
 * acts through the helpers, which end with TestProfiles.idle() so posted work is done before a
 * check. Connection tests wait on the shared host until the service reports the expected state.
 */
package it.valrevan.vpnservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowVpnService;

import it.valrevan.main.MainActivity;
import it.valrevan.vpnclient.R;
import unnamed.CertSettings;
import unnamed.CertificateSettings;
import unnamed.ChoiceResources;
import unnamed.ProfileManager.SortMode;
import unnamed.TestProfiles;
import unnamed.VpnProfile2;

/** The main screen's jobs, from the launcher intent, and connecting from it. */
public class MainScreenTest extends VpnTestCase {
    private static final String CONFIG = OVPN + "route 10.20.0.0 255.255.0.0\ndhcp-option DNS 10.20.0.53\n";

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the saved files can still hold earlier tests' profiles, which is
        // why the first test checks with containsAll rather than exact equality.
        TestProfiles.reset();
    }

    /** The main screen as the launcher opens it, once the application has loaded the saved profiles. */
    private ActivityController<MainActivity> launch() throws Exception {
        // Takes the intent the launcher would use, so the assertion below also checks that the
        // manifest makes MainActivity the entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs the activity through create, start and resume; the list is read only after
        // TestProfiles.loaded() and idle() below, once the profiles have arrived and the main
        // looper has drained.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        TestProfiles.loaded();
        TestProfiles.idle();
        return main;
    }

    private static List<String> names(MainActivity main) {
        ListView list = main.findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        // Every row's item is read as a VpnProfile2; an item of another type would fail this cast
        // with ClassCastException.
        for (int i = 0; i < list.getCount(); i++) names.add(((VpnProfile2) list.getItemAtPosition(i)).name);
        return names;
    }

    /**
     * The idle() after the selection lets the spinner's selection listener run, so the list is
     * re-sorted or the theme stored before the caller asserts.
     */
    private static void pick(MainActivity main, int spinner, int position) {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        TestProfiles.idle();
    }

    /** Picks an item of the add button's menu; returns the editor it opens. */
    private Intent add(MainActivity main, int item) {
        // The tap only shows the popup, so the chosen item is delivered straight to the popup's
        // click listener; the result is the next started activity's intent, or null if the item
        // started none.
        main.findViewById(R.id.fab).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Checks the rows (a long press, then taps) and taps the action in the list's action mode. */
    private static void act(MainActivity main, int action, int... rows) {
        // Checking rows puts the list into its multi-choice action mode, whose menu lives in an
        // ActionMenuView inside the context bar; the loop looks for it among the bar's children
        // and fires the action on it.
        ListView list = main.findViewById(R.id.list_view);
        for (int row : rows) list.setItemChecked(row, true);
        TestProfiles.idle();
        ViewGroup bar = main.findViewById(R.id.action_context_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(action, 0);
            }
        }
        TestProfiles.idle();
    }

    private static CompoundButton rowSwitch(MainActivity main) {
        // Reads the switch of the first visible row, which is the only profile in the tests that
        // use it.
        return ((ListView) main.findViewById(R.id.list_view)).getChildAt(0).findViewById(R.id.profile_switch);
    }

    /** PrepareVpnServiceActivity as the main screen started it, once it has asked for Android's consent. */
    private Activity consentAsked(Intent consent) {
        // Builds the PrepareVpnServiceActivity the main screen started; during setup it gets the
        // consent intent from VpnService.prepare and starts it, which the next assertion checks by
        // component.
        Activity asking = Robolectric.buildActivity(PrepareVpnServiceActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(consent.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        return asking;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Saves two profiles, then simulates a new process by resetting TestProfiles and calling
     * app.onCreate() again before launching.
     */
    @Test
    public void profilesSavedBeforeAreListedAfterANewStart() throws Exception {
        TestProfiles.add("Office", false);
        TestProfiles.add("Home", false);
        // a new process: the application starts over the same files (which hold other tests' profiles too)
        TestProfiles.reset();
        app.onCreate();
        assertTrue(names(launch().get()).containsAll(List.of("Home", "Office")));
    }

    @Test
    public void sortOrderAndThemeChosenInTheDrawerStayAfterRecreation() throws Exception {
        // Office gets usageTimestamp 1 and Home keeps its own, so by name the order is Home,
        // Office and by usage Office comes first.
        TestProfiles.add("Home", false);
        VpnProfile2 office = TestProfiles.add("Office", false);
        office.usageTimestamp = 1;
        office.save(app);
        ActivityController<MainActivity> controller = launch();
        assertEquals(List.of("Home", "Office"), names(controller.get()));
        pick(controller.get(), R.id.sort_spinner, SortMode.SORT_BY_USAGE.ordinal());
        assertEquals(List.of("Office", "Home"), names(controller.get()));
        // Theme position 6 is asserted after recreation to give R.style.Theme_Dark_Small, and the
        // spinner must still show 6.
        pick(controller.get(), R.id.theme_spinner, 6);

        // recreate() destroys and rebuilds the activity; the order by usage and the theme must be
        // restored from what was stored, not from the old instance.
        MainActivity main = controller.recreate().get();
        TestProfiles.idle();
        assertEquals(List.of("Office", "Home"), names(main));
        assertEquals(R.style.Theme_Dark_Small, main.getThemeResId());
        assertEquals(6, ((Spinner) main.findViewById(R.id.theme_spinner)).getSelectedItemPosition());
        pick(main, R.id.sort_spinner, SortMode.SORT_BY_NAME.ordinal());
        assertEquals(List.of("Home", "Office"), names(main));
    }

    @Test
    public void addButtonOpensTheSstpAndOpenConnectEditorsForANewProfile() throws Exception {
        MainActivity main = launch().get();
        Intent sstp = add(main, R.id.profile_new_sstp);
        assertEquals(it.valrevan.sstpvpn.EditActivity.class.getName(), sstp.getComponent().getClassName());
        // The "P02" extra carries a new profile of each editor's own type, and isFinishing() being
        // false shows the editor accepted that intent.
        assertTrue(sstp.getSerializableExtra("P02") instanceof CertificateSettings);
        assertFalse(Robolectric.buildActivity(it.valrevan.sstpvpn.EditActivity.class, sstp).setup().get().isFinishing());
        Intent openConnect = add(main, R.id.profile_new_opnc);
        assertEquals(it.valrevan.openconnect.EditActivity.class.getName(), openConnect.getComponent().getClassName());
        assertTrue(openConnect.getSerializableExtra("P02") instanceof CertSettings);
        assertFalse(Robolectric.buildActivity(it.valrevan.openconnect.EditActivity.class, openConnect).setup().get().isFinishing());
    }

    @Test
    public void actionModeCopiesOneProfileDeletesTwoAndSetsTheLoginOfSeveral() throws Exception {
        VpnProfile2 a = TestProfiles.add("A", false);
        VpnProfile2 b = TestProfiles.add("B", false);
        VpnProfile2 c = TestProfiles.add("C", false);
        TestProfiles.add("D", false);
        MainActivity main = launch().get();

        // Copying row 1 (B) opens an editor with a profile of the same name but a new uuid; it is
        // not saved, since the list still holds four rows later.
        act(main, R.id.copy, 1);
        VpnProfile2 copy = (VpnProfile2) shadowOf(app).getNextStartedActivity().getSerializableExtra("P02");
        assertEquals("B", copy.name);
        assertNotEquals(b.uuid, copy.uuid);

        // Rows 0 and 2 are A and C; the "UADF" dialog gets "bob" in its first field and "secret"
        // in the second, and B, not checked, keeps a null username.
        act(main, R.id.edit_advanced, 0, 2);
        answer((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("UADF"), OK, "bob", "secret");
        assertEquals("bob", a.getUsername());
        assertEquals("secret", c.getPassword());
        assertNull(b.getUsername());
        act(main, R.id.edit_advanced, 1, 2);
        // An empty password clears C's password to null, while A, not checked this time, keeps
        // "secret".
        answer((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("UADF"), OK, "carol", "");
        assertEquals("carol", b.getUsername());
        assertNull(c.getPassword());
        assertEquals("secret", a.getPassword());

        // Deleting rows 0 and 3 removes A and D, leaving B and C in name order.
        act(main, R.id.delete, 0, 3);
        assertEquals(List.of("B", "C"), names(main));
    }

    @Test
    public void rowSwitchAsksForConsentARefusalStartsNothingAndConsentConnects() throws Exception {
        ChoiceResources profile = imported(CONFIG);
        MainActivity main = launch().get();
        // Android's consent dialog, as VpnService.prepare gives it before the user agreed
        Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result makes the app ask for consent, overriding the null that
        // VpnTestCase sets.
        ShadowVpnService.setPrepareResult(consent);

        rowSwitch(main).performClick();
        Activity asking = consentAsked(consent);
        Thread.sleep(1000); // the user reads the dialog, then refuses
        // A refusal must make the asking activity finish, leave no service running and turn the
        // switch back off.
        shadowOf(asking).receiveResult(consent, Activity.RESULT_CANCELED, null);
        host.runUntil(asking::isFinishing);
        assertFalse(VpnClientService.isServiceRunning());
        assertFalse(rowSwitch(main).isChecked());

        rowSwitch(main).performClick();
        // The second tap asks again; this time the result is RESULT_OK, so the profile connects
        // and the switch turns on, and a third tap disconnects.
        shadowOf(consentAsked(consent)).receiveResult(consent, Activity.RESULT_OK, null);
        host.runUntil(() -> profile.stateListener.isConnected());
        assertTrue(rowSwitch(main).isChecked());
        rowSwitch(main).performClick();
        host.runUntil(() -> !VpnClientService.isServiceRunning());
    }

    @Test
    public void selectionBarConnectsAndTheStatusPageShowsAddressesRoutesAndDnsServers() throws Exception {
        ChoiceResources profile = imported(CONFIG);
        MainActivity main = launch().get();
        // Clicking row 0 selects it, which gives the selection bar's profile_action button that
        // profile to connect.
        shadowOf((ListView) main.findViewById(R.id.list_view)).performItemClick(0);
        main.findViewById(R.id.profile_action).performClick();
        host.runUntil(() -> profile.stateListener.isConnected());
        // Secondary, primary and tertiary summaries show the addresses, routes and DNS servers
        // that CONFIG sets.
        assertEquals("10.8.0.2/24", text(main, R.id.secondary_summary));
        assertEquals("10.20.0.0/16", text(main, R.id.primary_summary));
        assertEquals("10.20.0.53", text(main, R.id.tertiary_summary));
        main.findViewById(R.id.profile_action).performClick();
        host.runUntil(() -> !VpnClientService.isServiceRunning());
    }
}
