/*
 * Robolectric tests drive the consent activity and the allowed-apps screen through clicks and
 * check the grants stored through VpnSettings. Before each test a package APP is installed in the
 * shadow package manager so the screens see it as an installed app. The helpers idle the main
 * looper after each click and before each dialog lookup, because fragment transactions and click
 * handlers post work that runs only then. One test checks that the all choice stores 2; the other
 * adds APP through the picker dialog, expects grant 1, then deletes it through the long-press
 * action and its confirmation.
 */
package it.valrevan.aidl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.vpnclient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.RecyclerAdapter;
import unnamed.VpnSettings;

/** Who may use the API: the consent screen another app opens, and the list of allowed apps. */
@RunWith(RobolectricTestRunner.class)
public class AidlPermissionsTest {
    static final String APP = "org.example.vpnhelper";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installCaller() {
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    static View dialog(AppCompatActivity activity, String tag) {
        // Fragments added by a commit appear only after the looper runs; requireView throws if the
        // dialog has no view yet.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, Object item) {
        // Measures and lays the list out at 480x800 so its view holders exist; before layout
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(((RecyclerAdapter<?>) list.getAdapter()).getItems().indexOf(item)).itemView;
    }

    @Test
    public void consentScreenStoresTheGrantTheUserChose() {
        ActivityController<AidlPermissionDialogActivity> controller =
                Robolectric.buildActivity(AidlPermissionDialogActivity.class, new Intent(context, AidlPermissionDialogActivity.class));
        // Set before setup so the calling package is in place when the activity starts.
        shadowOf(controller.get()).setCallingPackage(APP);
        AidlPermissionDialogActivity activity = controller.setup().get();
        View view = dialog(activity, "EAPDF");
        assertEquals(APP, ((TextView) view.findViewById(R.id.app_permission_package)).getText().toString());

        click(view.findViewById(R.id.app_permission_all));
        click(view.findViewById(R.id.positive_button));
        // Choosing all and confirming stores 2, the value for every profile.
        assertEquals(2, VpnSettings.getExternalAppInt(context, APP));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenAddsAnAppWithItsGrantAndDeletesIt() {
        AidlPermissionsActivity activity = Robolectric.setupActivity(AidlPermissionsActivity.class);
        click(activity.findViewById(R.id.fab));
        click(row(dialog(activity, "ALDF").findViewById(R.id.app_list), APP));
        click(dialog(activity, "EAPDF").findViewById(R.id.positive_button));
        // Confirming without choosing a scope stores 1, own profiles only.
        assertEquals(1, VpnSettings.getExternalAppInt(context, APP));

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View entry = row(list, ((RecyclerAdapter<?>) list.getAdapter()).getItems().get(0));
        assertEquals(context.getString(R.string.app_permission_own), ((TextView) entry.findViewById(R.id.grant_state)).getText().toString());
        entry.performLongClick();
        // The delete action is searched from the decor view, which covers the whole window and not
        // only the activity's content.
        click(activity.getWindow().getDecorView().findViewById(R.id.action_delete));
        click(dialog(activity, "MDF").findViewById(R.id.positive_button));
        assertFalse(VpnSettings.getExternalAppPermissions(context).containsKey(APP));
    }
}
