/*
 * Runs the 1x1 widget as a launcher would: setUp places a widget and runs its configure activity,
 * which picks the "Home" profile and must return RESULT_OK with the widget's id. widget() drains
 * posted work before reading the widget's view, so each check sees the latest redraw. The tests
 * check the shown name and icon, the connect tap and the icon change after the service's
 * broadcast, configuration after a rotation, and the redraw after the profile is deleted.
 */
package it.valrevan.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.valrevan.vpnclient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.ConnectionState;
import unnamed.TestProfiles;
import unnamed.VpnProfile2;

/** The 1x1 widget as a launcher places, configures and shows it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private VpnProfile2 home;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        TestProfiles.reset();
        home = TestProfiles.add("Home", false);
        // Robolectric's shadow manager creates the widget with the shortcut layout; its id is kept
        // for widget().
        widgetId = shadowOf(widgets).createWidget(AppWidget1x1.class, R.layout.widget_shortcut);
        configure(widgetId, false);
    }

    /** The launcher's configure screen for a placed widget, rotated first or not; Home is picked. */
    private void configure(int id, boolean rotate) {
        // Builds the configure activity with the intent a launcher sends, carrying the widget's id
        // in EXTRA_APPWIDGET_ID.
        ActivityController<AppWidget1x1Config> controller = Robolectric.buildActivity(AppWidget1x1Config.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        // Recreating before picking checks that the configure screen keeps the widget id across a
        // rotation.
        if (rotate) controller.recreate();
        AppWidget1x1Config config = controller.get();
        Spinner target = config.findViewById(R.id.targetSpinner);
        // Finds Home's position in the spinner's adapter, then selects it, rather than assuming an
        // index.
        target.setSelection(((ArrayAdapter<VpnProfile2>) target.getAdapter()).getPosition(home));
        shadowOf(config).clickMenuItem(R.id.button_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // the launcher keeps the widget whose id comes back
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    private View widget() {
        TestProfiles.idle();
        return shadowOf(widgets).getViewFor(widgetId);
    }

    private int buttonIcon() {
        // Compares the resource id the button's drawable was created from, not the drawable
        // itself.
        return shadowOf(((ImageView) widget().findViewById(R.id.widget_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void configuredWidgetShowsTheProfileAndItsButtonConnects() {
        assertEquals("Home", ((TextView) widget().findViewById(R.id.widget_name)).getText().toString());
        assertEquals(R.mipmap.ic_shortcut_disconnected, buttonIcon());

        widget().findViewById(R.id.widget_button).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The tap starts the class named by VpnProfile2.PREPARE_CLASS with the profile's uuid in
        // "P01".
        assertEquals(VpnProfile2.PREPARE_CLASS, started.getComponent().getClassName());
        assertEquals(home.uuid, started.getStringExtra("P01"));

        // the service reports the connection
        home.stateListener.setStatus(ConnectionState.ConnectionStatus.CONNECTED);
        // Sets the profile's status, then sends the "VCS.B01" local broadcast with the status
        // ordinal in "P01" and the uuid in "P02"; the widget must then show the connected icon.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("VCS.B01")
                .putExtra("P01", ConnectionState.ConnectionStatus.CONNECTED.ordinal()).putExtra("P02", home.uuid));
        assertEquals(R.mipmap.ic_shortcut_connected, buttonIcon());
    }

    @Test
    public void widgetConfiguredAfterARotationIsKept() {
        configure(shadowOf(widgets).createWidget(AppWidget1x1.class, R.layout.widget_shortcut), true);
    }

    @Test
    public void deletingTheProfileRedrawsTheWidget() {
        // After the profile is deleted, the widget is redrawn with the text "The VPN not exist!"
        // in place of the name.
        home.deleteAndClean(app);
        assertEquals("The VPN not exist!", ((TextView) widget().findViewById(R.id.widget_name)).getText().toString());
    }
}
