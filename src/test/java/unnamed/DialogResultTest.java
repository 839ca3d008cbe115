package unnamed;

import static org.junit.Assert.*;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import it.valrevan.vpnclient.R;

import java.util.ArrayList;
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
    private final List<Object> results = new ArrayList<>();
    private final DialogListener listener = new DialogListener() {
        @Override
        public void onResult(Object result) {
            results.add(result);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private View show(BaseDialogFragment<?> dialog) {
        dialog.show(activity.getSupportFragmentManager(), "T");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.requireView();
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requiredInputStaysOpenUntilFilledThenReportsTheText() {
        InputDialog dialog = InputDialog.newInput("Name", "Folder name", listener);
        View view = show(dialog);
        EditText input = view.findViewById(R.id.input);

        input.setText("   ");
        click(view, R.id.positive_button);
        assertTrue(results.isEmpty());
        assertNotNull(input.getError());
        assertTrue(dialog.isAdded());

        input.setText("backups");
        click(view, R.id.positive_button);
        assertEquals(1, results.size());
        assertSame(dialog, results.get(0));
        assertTrue(dialog.isPositiveClicked());
        assertFalse(dialog.isCancelled());
        assertEquals("backups", dialog.getInput());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cancelReportsOnceAsCancelledNotPositive() {
        MessageDialog dialog = MessageDialog.newCancelableMessage("Delete", "Delete the rule?", listener);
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
        click(view, R.id.positive_button);
        assertNotNull(((EditText) view.findViewById(R.id.old_password)).getError());

        ((EditText) view.findViewById(R.id.old_password)).setText("old");
        ((EditText) view.findViewById(R.id.confirm_password)).setText("secret");
        click(view, R.id.positive_button);
        assertNotNull(((EditText) view.findViewById(R.id.confirm_password)).getError());
        assertTrue(results.isEmpty());

        ((EditText) view.findViewById(R.id.confirm_password)).setText("s3cret");
        click(view, R.id.positive_button);
        assertEquals(1, results.size());
        assertEquals("old", dialog.getOldPassword());
        assertEquals("s3cret", dialog.getNewPassword());
    }
}
