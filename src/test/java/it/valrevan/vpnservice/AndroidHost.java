/*
 * The constructor creates each of the three sandbox services once and registers its binder, so
 * bindService on that component gets the in-process binder. runUntil is the loop tests call. It
 * idles the main looper, delivers VpnClientService start intents to one controller, drops that
 * controller once the service stops itself, launches started activities, and sleeps 10 ms between
 * rounds, all under a 10-second limit. The shadows connect LocalSocket to LocalServerSocket by
 * name through a static registry of pipe pairs. The tun from establish is a temporary file, and
 * dup on its descriptor reopens that same file.
 */
package it.valrevan.vpnservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import it.valrevan.openconnect.OpenConnectSandBoxService;
import it.valrevan.openvpn.OpenVpnSandBoxService;
import it.valrevan.sstpvpn.SstpSandBoxService;

/**
 * What Android does for the app and Robolectric does not: it delivers the intents the app starts
 * services and activities with, binds the sandbox services, gives local sockets (in one process
 * here: pipes) and the tun (a file).
 */
public final class AndroidHost {
    private final Application app;
    private ServiceController<VpnClientService> vpn;
    /**
     * The start ID is raised by one for each start intent delivered, as Android numbers a
     * service's starts.
     */
    private int startId;
    /**
     * Collects each activity runUntil launched, in launch order.
     */
    final List<Activity> activities = new ArrayList<>();
    /** The sandbox services, each bound in its own process on a device. */
    final Map<Class<?>, Service> sandboxes = new ConcurrentHashMap<>();

    AndroidHost(Application app) {
        this.app = app;
        for (Class<? extends Service> sandbox : List.of(SstpSandBoxService.class, OpenConnectSandBoxService.class,
                OpenVpnSandBoxService.class)) {
            // setupService creates the service and runs onCreate before its binder is taken.
            Service service = Robolectric.setupService(sandbox);
            sandboxes.put(sandbox, service);
            Intent bind = new Intent(app, sandbox);
            // Binding an intent for this sandbox component hands back the service's own onBind
            // result, with no second process involved.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, sandbox),
                    service.onBind(bind));
        }
    }

    /** Runs the app (main looper, started services and activities) until done holds. */
    public void runUntil(BooleanSupplier done) {
        // The deadline is 10 seconds from the first call, checked once per round.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                // Only VpnClientService starts are delivered. Other started-service intents are
                // taken off the queue and dropped.
                if (!service.getComponent().getClassName().equals(VpnClientService.class.getName())) continue;
                // The first start builds and creates the service. Later starts reuse the same
                // controller until the service stops itself.
                if (vpn == null) vpn = Robolectric.buildService(VpnClientService.class, service).create();
                vpn.withIntent(service).startCommand(0, ++startId);
            }
            // Clearing the controller after a self-stop means the next start intent builds a fresh
            // service.
            if (vpn != null && shadowOf(vpn.get()).isStoppedBySelf()) {
                vpn.destroy();
                vpn = null;
            }
            Intent activity;
            while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
                activities.add(launch(activity));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs work posted during the round in which the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) {
        try {
            // The intent must name its component explicitly, since the class is loaded from that
            // name.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // setup() takes the activity through create, start and resume.
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A local socket; in one process a pair of pipes, with file descriptors passed alongside. */
    @Implements(LocalSocket.class)
    public static class ShadowLocalSocket {
        private InputStream in;
        private OutputStream out;
        private ShadowLocalSocket peer;
        /**
         * Descriptor arrays the peer sent, oldest first.
         */
        private final ArrayDeque<FileDescriptor[]> received = new ArrayDeque<>();

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            // A server must already be registered under the endpoint's name. Otherwise the
            // connection is refused.
            ShadowLocalServerSocket server = ShadowLocalServerSocket.servers.get(endpoint.getName());
            if (server == null) throw new IOException("Connection refused");
            // The up pipe carries bytes from this side to the accepted side, and the down pipe
            // carries them back.
            Pipe up = Pipe.open(), down = Pipe.open();
            // The accepted socket gets the opposite pipe ends, so each side reads what the other
            // writes.
            LocalSocket accepted = new LocalSocket();
            ShadowLocalSocket other = Shadow.extract(accepted);
            in = Channels.newInputStream(down.source());
            out = Channels.newOutputStream(up.sink());
            other.in = Channels.newInputStream(up.source());
            other.out = Channels.newOutputStream(down.sink());
            peer = other;
            other.peer = this;
            // Queuing the accepted socket lets the server's blocked accept return it.
            server.pending.add(accepted);
        }

        @Implementation
        protected InputStream getInputStream() {
            return in;
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return out;
        }

        @Implementation
        protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
            // Descriptors go straight into the peer's queue, separate from any bytes written. The
            // lock is taken because the two sides can run on different threads.
            synchronized (peer.received) {
                peer.received.add(fds);
            }
        }

        @Implementation
        protected FileDescriptor[] getAncillaryFileDescriptors() {
            synchronized (received) {
                // Returns the oldest queued array, or null when nothing was sent.
                return received.poll();
            }
        }

        @Implementation
        protected void close() throws IOException {
            // Either stream is null if the socket never connected.
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }

    @Implements(LocalServerSocket.class)
    public static class ShadowLocalServerSocket {
        /**
         * A static registry shared by every server in the test process, keyed by socket name.
         */
        static final Map<String, ShadowLocalServerSocket> servers = new ConcurrentHashMap<>();
        /**
         * Holds accepted sockets, or the server itself as the close marker.
         */
        private final BlockingQueue<Object> pending = new LinkedBlockingQueue<>();
        private String name;

        @Implementation
        protected void __constructor__(String name) throws IOException {
            // putIfAbsent makes registering a name already in use fail, so two servers cannot
            // share a name.
            if (servers.putIfAbsent(name, this) != null) throw new IOException("Address in use");
            this.name = name;
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            try {
                // take blocks until a socket is queued or the server is closed.
                Object socket = pending.take();
                if (socket instanceof LocalSocket) return (LocalSocket) socket;
            } catch (InterruptedException ignored) {
            }
            // Both a close marker and an interrupted wait end in this IOException.
            throw new IOException("closed");
        }

        @Implementation
        protected void close() {
            // The two-argument remove deletes the entry only if it still points to this server.
            servers.remove(name, this);
            // Queuing the server itself wakes any accept blocked on the queue.
            pending.add(this);
        }
    }

    /** The tun Android would give: here a file, for any addresses, routes and DNS servers. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // Addresses, routes, DNS servers and search domains are all ignored. Each call just
            // returns the builder so calls can chain.
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addSearchDomain(String domain) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // A new temporary file for each establish, deleted when the JVM exits.
            File file = File.createTempFile("tun", null);
            file.deleteOnExit();
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            // Registering the descriptor lets dup on it reopen the same file.
            ShadowTunDescriptor.files.put(tun.getFileDescriptor(), file);
            return tun;
        }
    }

    /** A duplicate of a tun's descriptor, as another process receives it: the same file. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
        /**
         * Maps each tun descriptor from establish to its backing file.
         */
        static final Map<FileDescriptor, File> files = new ConcurrentHashMap<>();

        @Implementation
        protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
            File file = files.get(fd);
            // A known tun descriptor becomes a new descriptor opened on the same file. Any other
            // descriptor falls back to the default shadow's dup.
            return file != null ? ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
                    : ShadowParcelFileDescriptor.dup(fd);
        }
    }
}
