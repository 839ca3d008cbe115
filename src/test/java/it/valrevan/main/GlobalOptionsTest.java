package it.valrevan.main;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Global options from the drawer: the defaults an SSTP profile falls back on. */
@RunWith(RobolectricTestRunner.class)
public class GlobalOptionsTest {
    @Test
    public void defaultsSetOnTheScreenAreKeptAndShownAgain() {
        ActivityController<GlobalOptionsActivity> controller = Robolectric.buildActivity(GlobalOptionsActivity.class).setup();
        GlobalOptionsActivity activity = controller.get();
        ((CheckBox) activity.findViewById(R.id.global_password)).setChecked(true);
        ((EditText) activity.findViewById(R.id.global_name)).setText("vpn.example.org");
        ((EditText) activity.findViewById(R.id.global_range_min)).setText("x");
        controller.pause().stop().destroy();

        assertTrue(GlobalOptionsActivity.Defaults.getPasswordEnabled(activity));
        assertEquals("vpn.example.org", GlobalOptionsActivity.Defaults.getCustomNameDefault(activity));
        assertEquals(0, GlobalOptionsActivity.Defaults.getRangeMinDefault(activity));
        activity = Robolectric.buildActivity(GlobalOptionsActivity.class).setup().get();
        assertTrue(((CheckBox) activity.findViewById(R.id.global_password)).isChecked());
        assertEquals("vpn.example.org", ((EditText) activity.findViewById(R.id.global_name)).getText().toString());
    }
}
