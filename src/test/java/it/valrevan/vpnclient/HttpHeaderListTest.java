/*
 * Drives EditHttpHeaderListActivity, started with two headers under "P01", and checks the list it
 * returns under "P01" after confirm. Headers are added through the floating button and the dialog,
 * edited by clicking a row, and deleted through a long click and the delete action. row forces a
 * layout so rows exist to click, and answerDialog fills in and accepts the header dialog.
 */
package it.valrevan.vpnclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import unnamed.HttpHeader;

/** The HTTP header list editor, as a profile page would start it with the profile's headers. */
@RunWith(RobolectricTestRunner.class)
public class HttpHeaderListTest {
    private EditHttpHeaderListActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A RecyclerView creates view holders only during layout. Without this measure and layout
        // pass, findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void answerDialog(String name, String value) {
        idle();
        // The dialog fragment is found by its tag, and its view must already be created.
        View view = ((HeaderEditDialog) activity.getSupportFragmentManager().findFragmentByTag("")).requireView();
        ((EditText) view.findViewById(R.id.header_name)).setText(name);
        ((EditText) view.findViewById(R.id.header_value)).setText(value);
        view.findViewById(R.id.positive_button).performClick();
        idle();
    }

    @Test
    public void addsEditsAndDeletesHeadersAndReturnsTheList() {
        ArrayList<HttpHeader> headers = new ArrayList<>(Arrays.asList(new HttpHeader("X-One: 1"), new HttpHeader("X-Two", "2")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditHttpHeaderListActivity.class)
                .putExtra("P01", headers);
        activity = Robolectric.buildActivity(EditHttpHeaderListActivity.class, intent).setup().get();

        activity.findViewById(R.id.add_floating_button).performClick();
        // A name of ":" adds nothing: no such header appears in the final list.
        answerDialog(":", "no name");
        // The spaces around " 3 " are gone in the result ("X-Three: 3"), so the value is trimmed.
        answerDialog("X-Three", " 3 ");
        row(0).performClick();
        answerDialog("X-One", "one");
        // Row 1 is still X-Two here, so long-clicking it and deleting removes X-Two.
        row(1).performLongClick();
        idle();
        // The delete button is looked up from the whole window, not only the activity's content.
        activity.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.confirm));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<?> result = (List<?>) shadowOf(activity).getResultIntent().getSerializableExtra("P01");
        // Trace: [X-One: 1, X-Two: 2] gains X-Three: 3, X-One's value becomes "one" and X-Two is
        // deleted, giving [X-One: one, X-Three: 3].
        assertEquals("[X-One: one, X-Three: 3]", result.toString());
    }
}
