package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.IVpnManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.TileService;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;

import static org.robolectric.Shadows.shadowOf;

/** Profiles for the tests of auto-connect, on-demand, shortcuts, tiles and widgets. */
public final class TestProfiles {
    /** The configuration of the last tunnel that VpnService.Builder.establish() asked for. */
    public static volatile VpnConfig lastTunnel;

    private TestProfiles() {
    }

    /** Waits until the application has loaded the saved profiles. */
    public static void loaded() throws Exception {
        Field executor = VpnApplication.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(VpnApplication.getInstance())).submit(() -> { }).get();
    }

    /** Waits until the application has loaded the saved profiles, then forgets them all. */
    public static void reset() throws Exception {
        loaded();
        ProfileManager manager = ProfileManager.getInstance();
        synchronized (manager.profiles) {
            manager.profiles.clear();
            manager.profileCache = null;
        }
    }

    /** A saved OpenVPN profile with a server. */
    public static VpnProfile2 add(String name, boolean favorite) throws Exception {
        VpnProfile2 profile = ProfileManager.ProfileQueries.createProfile("ovpn");
        profile.name = name;
        profile.serverHost = "vpn.example.com";
        profile.isFavorite = favorite;
        profile.save(RuntimeEnvironment.getApplication());
        return ProfileManager.ProfileQueries.findByUuid(profile.uuid);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android's tunnel as the host gives it to VpnService.Builder.establish(): a descriptor that
     * yields one IP packet a read. Here a named pipe: the test writes packets into the returned
     * stream, and a write fails once the app has closed its end. The user has already given
     * Android's VPN consent.
     */
    public static FileOutputStream tunnel() throws Exception {
        File fifo = File.createTempFile("tun", null);
        fifo.delete();
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        IVpnManager vpn = (IVpnManager) Proxy.newProxyInstance(IVpnManager.class.getClassLoader(),
                new Class<?>[] {IVpnManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("establishVpn")) {
                        lastTunnel = (VpnConfig) args[0];
                        return tun;
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager.class, vpn);
        ShadowVpnService.setPrepareResult(null);
        return new FileOutputStream(fifo);
    }

    /** A tile service bound and listening, as System UI binds it (with its IQSService). */
    public static <T extends TileService> T tile(Class<T> cls) {
        Binder systemUi = new Binder();
        systemUi.attachInterface((IQSService) Proxy.newProxyInstance(IQSService.class.getClassLoader(),
                new Class<?>[] {IQSService.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? false : null), IQSService.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(TileService.EXTRA_SERVICE, systemUi);
        T tile = Robolectric.buildService(cls, new Intent().putExtras(extras)).create().bind().get();
        tile.onStartListening();
        return tile;
    }
}
