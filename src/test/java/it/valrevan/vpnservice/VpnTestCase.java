package it.valrevan.vpnservice;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;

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
import unnamed.ChoiceResources;
import unnamed.ProfileManager;
import unnamed.VpnProfile2;

/**
 * The VPN tests share one configuration: one sandbox loads the engines' native stand-ins. The
 * server a profile connects to is this machine, named by the vpn.server setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.ShadowLocalSocket.class, AndroidHost.ShadowLocalServerSocket.class,
        AndroidHost.ShadowTunBuilder.class, AndroidHost.ShadowTunDescriptor.class})
public abstract class VpnTestCase {
    protected static final String SERVER = System.getProperty("vpn.server", "localhost");
    protected Application app;
    protected AndroidHost host;
    /** An .ovpn configuration that connects without a login. */
    protected static final String OVPN = "client\ndev tun\nremote " + SERVER + " 1194 udp\nifconfig 10.8.0.2 255.255.255.0\n";

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        // the user gave Android's VPN consent before
        ShadowVpnService.setPrepareResult(null);
    }

    /** An OpenVPN profile "office" imported from the configuration text and saved. */
    protected ChoiceResources imported(String config) throws Exception {
        ChoiceResources profile = (ChoiceResources) ProfileManager.ProfileQueries.createProfile("ovpn");
        assertTrue(VpnProfile2.HELPER.importProfileFromStream(profile, app,
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), null));
        profile.name = "office";
        profile.save(app);
        return profile;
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

    /**
     * Calls the engine wrapper's method by name on another thread, as the engine's native library
     * does from its session; the wrapper is the sandbox service's field.
     */
    Thread engineCalls(Class<?> sandbox, String field, Object[]... calls) throws Exception {
        Field wrapper = sandbox.getDeclaredField(field);
        wrapper.setAccessible(true);
        Object client = wrapper.get(host.sandboxes.get(sandbox));
        Thread engine = new Thread(() -> {
            for (Object[] call : calls) {
                for (Method method : client.getClass().getDeclaredMethods()) {
                    if (!takes(method, call)) continue;
                    try {
                        method.setAccessible(true);
                        method.invoke(client, Arrays.copyOfRange(call, 1, call.length));
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        });
        engine.start();
        return engine;
    }

    /** Whether the method is call[0] and takes the arguments that follow. */
    private static boolean takes(Method method, Object[] call) {
        Class<?>[] types = method.getParameterTypes();
        if (!method.getName().equals(call[0]) || types.length != call.length - 1) return false;
        for (int i = 0; i < types.length; i++) {
            if (!MethodType.methodType(types[i]).wrap().returnType().isInstance(call[i + 1])) return false;
        }
        return true;
    }

    static final int OK = BaseDialogFragment.positiveButtonId;
    static final int CANCEL = BaseDialogFragment.negativeButtonId;
}
