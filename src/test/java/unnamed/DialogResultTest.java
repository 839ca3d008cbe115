/*
 * Shows each dialog fragment on a bare AppCompatActivity, drives its fields and buttons, and then
 * checks two things: the calls that reached the shared listener, which are collected in results,
 * and the values the dialog's getters return afterwards. show() and click() both drain the main
 * looper, because showing and dismissing a fragment are queued transactions. Without draining,
 * requireView() would find no view and isAdded() would still report the earlier state. Each test
 * builds its own dialog through a static factory that takes the listener.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.vpnclient.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** When a dialog tells its listener, and what the listener then reads from it. */
@RunWith(RobolectricTestRunner.class)
public class DialogResultTest {
    private AppCompatActivity activity;
    /**
     * Holds every object the listener receives, in call order. JUnit builds a new test instance
     * for each test, so the list starts empty every time.
     */
    private final List<Object> results = new ArrayList<>();
    private final DialogListener listener = new DialogListener() {
        @Override
        public void onResult(Object result) {
            results.add(result);
        }
    };

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the activity's fragment manager accepts
        // show().
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private View show(BaseDialogFragment<?> dialog) {
        dialog.show(activity.getSupportFragmentManager(), "T");
        shadowOf(Looper.getMainLooper()).idle();
        // This throws if the dialog's view has not been created yet, which is why the looper is
        // drained first.
        return dialog.requireView();
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
        // Dismissal after a click is queued, so the looper is drained before the test reads
        // isAdded().
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requiredInputStaysOpenUntilFilledThenReportsTheText() {
        InputDialog dialog = InputDialog.newInput("Name", "Folder name", listener);
        View view = show(dialog);
        EditText input = view.findViewById(R.id.input);

        // Three spaces count as empty input: no result is reported, the field gets an error and
        // the dialog stays added.
        input.setText("   ");
        click(view, R.id.positive_button);
        assertTrue(results.isEmpty());
        assertNotNull(input.getError());
        assertTrue(dialog.isAdded());

        input.setText("backups");
        click(view, R.id.positive_button);
        assertEquals(1, results.size());
        // The listener receives the dialog itself, so its result is read back through the getters
        // below.
        assertSame(dialog, results.get(0));
        assertTrue(dialog.isPositiveClicked());
        assertFalse(dialog.isCancelled());
        assertEquals("backups", dialog.getInput());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cancelReportsOnceAsCancelledNotPositive() {
        MessageDialog dialog = MessageDialog.newCancelableMessage("Delete", "Delete the rule?", listener);
        // The negative button of a cancelable message reports exactly once, with cancelled set and
        // positive not set.
        click(show(dialog), R.id.negative_button);
        assertEquals(1, results.size());
        assertTrue(dialog.isCancelled());
        assertFalse(dialog.isPositiveClicked());
    }

    @Test
    public void passwordChangeNeedsTheOldOneAndTwoEqualNewOnes() {
        PasswordDialog dialog = PasswordDialog.newChangePassword(listener);
        View view = show(dialog);
        ((EditText) view.findViewById(R.id.new_password)).setText("s3cret");
        ((EditText) view.findViewById(R.id.confirm_password)).setText("s3cret");
        // The two new fields match but the old one is empty, so the error lands on the
        // old-password field.
        click(view, R.id.positive_button);
        assertNotNull(((EditText) view.findViewById(R.id.old_password)).getError());

        ((EditText) view.findViewById(R.id.old_password)).setText("old");
        ((EditText) view.findViewById(R.id.confirm_password)).setText("secret");
        // The old password is now given, but the confirmation "secret" differs from the new
        // "s3cret". The confirm field therefore gets the error, and the listener has still heard
        // nothing.
        click(view, R.id.positive_button);
        assertNotNull(((EditText) view.findViewById(R.id.confirm_password)).getError());
        assertTrue(results.isEmpty());

        ((EditText) view.findViewById(R.id.confirm_password)).setText("s3cret");
        // With all three fields consistent, the dialog reports once and exposes the old and new
        // passwords.
        click(view, R.id.positive_button);
        assertEquals(1, results.size());
        assertEquals("old", dialog.getOldPassword());
        assertEquals("s3cret", dialog.getNewPassword());
    }

    @Test
    public void appPickerOffersTheOtherAppsAndReportsTheTappedOne() {
        // Two packages are installed in the shadow package manager. The first is also passed to
        // the picker, which leaves it out, and the app's own package is left out as well, so only
        // the second can be tapped.
        for (String name : new String[]{"org.example.mail", "org.example.vpnhelper"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        AppPickerDialog dialog = AppPickerDialog.newInstance(Arrays.asList("org.example.mail"), listener);
        RecyclerView list = show(dialog).findViewById(R.id.app_list);
        RecyclerAdapter<?> adapter = (RecyclerAdapter<?>) list.getAdapter();
        assertFalse(adapter.getItems().contains("org.example.mail"));
        assertFalse(adapter.getItems().contains(activity.getPackageName()));
        int row = adapter.getItems().indexOf("org.example.vpnhelper");
        // RecyclerView binds no rows before a layout pass. Measuring and laying it out at 400 by
        // 1000 creates the view holders; without them, findViewHolderForAdapterPosition would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertEquals(1, results.size());
        assertEquals("org.example.vpnhelper", dialog.selectedPackage);
        assertFalse(dialog.isCancelled());
    }
}
