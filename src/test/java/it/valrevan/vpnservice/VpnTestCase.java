package it.valrevan.vpnservice;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import it.valrevan.vpnclient.R;
import it.valrevan.vpnclient.ServiceDialogActivity;
import unnamed.BaseDialogFragment;

/**
 * The VPN tests share one configuration: one sandbox loads the engines' native stand-ins. The
 * server a profile connects to is this machine, named by the vpn.server setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.ShadowLocalSocket.class, AndroidHost.ShadowLocalServerSocket.class,
        AndroidHost.ShadowTunBuilder.class, AndroidHost.ShadowTunDescriptor.class})
public abstract class VpnTestCase {
    static final String SERVER = System.getProperty("vpn.server", "localhost");
    Application app;
    AndroidHost host;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        // the user gave Android's VPN consent before
        ShadowVpnService.setPrepareResult(null);
    }

    /** The prompt the service asked for, once it is on screen. */
    DialogFragment prompt() {
        host.runUntil(() -> host.activities.stream().anyMatch(a -> a instanceof ServiceDialogActivity && !a.isFinishing()));
        Activity activity = host.activities.get(host.activities.size() - 1);
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("SD");
    }

    /** Types the texts into the prompt's fields (the first ones, in order) and presses a button. */
    void answer(DialogFragment prompt, int button, String... texts) {
        View view = prompt.requireView();
        int[] fields = texts.length > 1 ? new int[]{R.id.firstInput, R.id.input} : new int[]{R.id.input};
        for (int i = 0; i < texts.length; i++) ((EditText) view.findViewById(fields[i])).setText(texts[i]);
        view.findViewById(button).performClick();
        host.runUntil(() -> true);
    }

    static final int OK = BaseDialogFragment.positiveButtonId;
    static final int CANCEL = BaseDialogFragment.negativeButtonId;
}
