package unnamed;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The link between the VPN service and the sandbox service that runs one connection's engine: a
 * local socket named by the connection's name (the sandbox's P01). The VPN service listens
 * (Mode.b) before it hands the name to the sandbox, which connects (Mode.a). Messages are frames of
 * type (a ConnectionState code), id and payload length; a request waits for the reply (type I)
 * that carries its id. The thread reads the frames and calls the listener with them: the sandbox
 * gets the service's commands, the service the engine's reports and requests, which it answers
 * with reply(). The tun the service builds travels as the reply's file descriptor.
 */
public final class ProxyConnection implements Runnable {
    private static final int HEADER = 12;

    public final Thread thread = new Thread(this);
    private final Listener listener;
    private final String name;
    private final Mode mode;
    private LocalServerSocket server;
    private LocalSocket socket;
    private OutputStream output;
    private int nextId;
    private boolean closed;
    private final HashMap<Integer, Object[]> replies = new HashMap<>();
    /** The tun handed to the engine, closed when the engine releases it or the link ends. */
    private ParcelFileDescriptor tun;

    public enum Mode {
        /** the sandbox's end: connects to the name */
        a,
        /** the VPN service's end: listens on the name */
        b
    }

    /**
     * The frame types, with the listener method each one reaches; a frame's payload is written in
     * the order of its sender's arguments, and the id of a report is 0.
     */
    public static final class ConnectionState {
        private ConnectionState() {
        }

        // sandbox to service: reports
        public static final int a = 1;   // onMessage(text): onEngineMessage(text)
        public static final int b = 2;   // onState(engine state): onEngineState(state)
        public static final int c = 3;   // onFlag(flag): onEngineFlag(flag)
        public static final int d = 4;   // onTraffic(rx, rx rate, tx, tx rate): onEngineTraffic(..)
        public static final int e = 5;   // onExit(): onEngineExit()
        public static final int f = 6;   // onStatus(ConnectionStatus): onEngineStatus(conn, ordinal, 0)
        public static final int g = 7;   // isRunning(), the engine gave the tun back: onTunReleased(conn, 0, 0)
        public static final int h = 8;   // isDone(), the engine is up: onEngineUp(conn, 0, 0)
        public static final int i = 9;   // onResolve(host): onResolve(conn, 0, host, 0)
        public static final int j = 10;  // onInfo(DNS server): onDnsServer(conn, 0, server)
        public static final int k = 11;  // onDebug(search domain): onSearchDomain(conn, 0, domain)
        public static final int l = 12;  // onLog(address, prefix length): onAddress(conn, 0, address, length)
        public static final int m = 13;  // onEvent(route network, prefix length, gateway, metric): onRoute(conn, 0, ..)
        public static final int n = 14;  // onResolveDone(host, port, address, proxy host, port, address): onResolveDone(conn, 0, ..)
        public static final int u = 21;  // onLease(seconds of a DHCP lease): onLease(conn, 0, seconds)
        // sandbox to service: requests, answered by a reply with their id
        public static final int o = 15;  // checkAuth(server certificate, reprompt): onCheckAuth(id, certificate, reprompt)
        public static final int p = 16;  // fetchCredentials(reprompt): onFetchCredentials(id, reprompt)
        public static final int q = 17;  // fetchIp(reprompt): onFetchIp(id, reprompt)
        public static final int r = 18;  // fetchHost(reprompt): onFetchHost(id, reprompt)
        public static final int s = 19;  // requestCredentials(host, user name, group): onRequestCredentials(id, host, user, group)
        public static final int t = 20;  // fetchProxyCredentials(): onFetchProxyCredentials(conn, id)
        public static final int v = 22;  // processBytes(data): onProcessBytes(conn, id, data)
        public static final int w = 23;  // readStatus(mtu, flags, tap, mac), the tun: onTunRequest(conn, id, ..)
        public static final int F = 32;  // a gateway to choose: count (-1 for none), names: onChooseGateway(id, list)
        // service to sandbox
        public static final int x = 24;  // run the engine: onRun(version)
        public static final int y = 25;  // onDisconnect(conn)
        public static final int z = 26;  // onPause(conn)
        public static final int A = 27;  // onResume(conn)
        public static final int B = 28;  // onReconnect(conn)
        public static final int C = 29;  // onRestart(conn, new arguments)
        public static final int I = 35;  // the reply to a request: count, tagged values
    }

    /**
     * Both ends implement it: the sandbox service takes the commands (onRun, onAttach ...
     * onRestart), the VPN service the reports and requests (see ConnectionState) and answers a
     * request by calling reply with its id.
     */
    public interface Listener {
        void onEngineMessage(String text);

        void onEngineState(int value);

        void onEngineFlag(int value);

        void onRun(int value);

        void onCheckAuth(int id, String text, boolean flag);

        void onFetchCredentials(int id, boolean flag);

        void onFetchIp(int id, boolean flag);

        void onFetchHost(int id, boolean flag);

        void onRequestCredentials(int id, String first, String second, String third);

        void onEngineTraffic(long first, long second, long third, long fourth);

        void onEngineExit();

        void onRestart(ProxyConnection conn, String[] args);

        void onPause(ProxyConnection conn);

        void onEngineStatus(ProxyConnection conn, int first, int second);

        void onTunReleased(ProxyConnection conn, int first, int second);

        void onEngineUp(ProxyConnection conn, int first, int second);

        void onLease(ProxyConnection conn, int first, int second);

        void onReconnect(ProxyConnection conn);

        void onDisconnect(ProxyConnection conn);

        void onResume(ProxyConnection conn);

        void onAttach(ProxyConnection conn);

        void onDnsServer(ProxyConnection conn, int id, String text);

        void onSearchDomain(ProxyConnection conn, int id, String text);

        void onAddress(ProxyConnection conn, int id, String text, int value);

        void onResolve(ProxyConnection conn, int id, String text, int value);

        void onFetchProxyCredentials(ProxyConnection conn, int id);

        void onRoute(ProxyConnection conn, int id, String first, int second, String third, int fourth);

        void onResolveDone(ProxyConnection conn, int id, String first, int second, String third, String fourth, int fifth,
               String sixth);

        void onProcessBytes(ProxyConnection conn, int id, byte[] data);

        void onTunRequest(ProxyConnection conn, int id, int first, int second, boolean flag, byte[] data);

        void onChooseGateway(int id, ArrayList<String> list);
    }

    public ProxyConnection(Listener listener, String name, Mode mode) {
        this.listener = listener;
        this.name = name;
        this.mode = mode;
        if (mode == Mode.b) {
            // Listening before the name is handed out, so the sandbox finds it.
            try {
                server = new LocalServerSocket(name);
            } catch (IOException e) {
                server = null;
            }
        }
    }

    @Override
    public void run() {
        try {
            if (mode == Mode.b) {
                if (server == null) throw new IOException("Cannot listen on " + name);
                socket = server.accept();
                server.close();
            } else {
                socket = new LocalSocket();
                socket.connect(new LocalSocketAddress(name));
            }
            synchronized (this) {
                output = socket.getOutputStream();
            }
            listener.onAttach(this);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            while (true) {
                int type = input.readInt();
                int id = input.readInt();
                byte[] payload = new byte[input.readInt()];
                input.readFully(payload);
                dispatch(type, id, ByteBuffer.wrap(payload));
            }
        } catch (IOException e) {
            // the other end went away, or close() ended the link
        } finally {
            close();
            // Whatever else ended the link, each end takes it as its own end: the engine is told
            // to stop, the service that the engine is gone.
            if (mode == Mode.a) listener.onDisconnect(this);
            else listener.onEngineExit();
        }
    }

    public void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
            closeTun();
        }
        try {
            if (server != null) server.close();
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    private void dispatch(int type, int id, ByteBuffer in) {
        switch (type) {
            case ConnectionState.a: listener.onEngineMessage(getString(in)); break;
            case ConnectionState.b: listener.onEngineState(in.getInt()); break;
            case ConnectionState.c: listener.onEngineFlag(in.getInt()); break;
            case ConnectionState.d: listener.onEngineTraffic(in.getLong(), in.getLong(), in.getLong(), in.getLong()); break;
            case ConnectionState.e: listener.onEngineExit(); break;
            case ConnectionState.f: listener.onEngineStatus(this, in.getInt(), 0); break;
            case ConnectionState.g: listener.onTunReleased(this, 0, 0); break;
            case ConnectionState.h: listener.onEngineUp(this, 0, 0); break;
            case ConnectionState.i: listener.onResolve(this, id, getString(in), 0); break;
            case ConnectionState.j: listener.onDnsServer(this, id, getString(in)); break;
            case ConnectionState.k: listener.onSearchDomain(this, id, getString(in)); break;
            case ConnectionState.l: listener.onAddress(this, id, getString(in), in.getInt()); break;
            case ConnectionState.m: listener.onRoute(this, id, getString(in), in.getInt(), getString(in), in.getInt()); break;
            case ConnectionState.n:
                listener.onResolveDone(this, id, getString(in), in.getInt(), getString(in), getString(in), in.getInt(),
                        getString(in));
                break;
            case ConnectionState.u: listener.onLease(this, 0, in.getInt()); break;
            case ConnectionState.o: listener.onCheckAuth(id, getString(in), in.get() != 0); break;
            case ConnectionState.p: listener.onFetchCredentials(id, in.get() != 0); break;
            case ConnectionState.q: listener.onFetchIp(id, in.get() != 0); break;
            case ConnectionState.r: listener.onFetchHost(id, in.get() != 0); break;
            case ConnectionState.s: listener.onRequestCredentials(id, getString(in), getString(in), getString(in)); break;
            case ConnectionState.t: listener.onFetchProxyCredentials(this, id); break;
            case ConnectionState.v: listener.onProcessBytes(this, id, getBytes(in)); break;
            case ConnectionState.w: listener.onTunRequest(this, id, in.getInt(), in.getInt(), in.get() != 0, getBytes(in)); break;
            case ConnectionState.F: {
                int count = in.getInt();
                ArrayList<String> gateways = null;
                if (count >= 0) {
                    gateways = new ArrayList<>();
                    for (int index = 0; index < count; index++) gateways.add(getString(in));
                }
                listener.onChooseGateway(id, gateways);
                break;
            }
            case ConnectionState.x: listener.onRun(in.getInt()); break;
            case ConnectionState.y: listener.onDisconnect(this); break;
            case ConnectionState.z: listener.onPause(this); break;
            case ConnectionState.A: listener.onResume(this); break;
            case ConnectionState.B: listener.onReconnect(this); break;
            case ConnectionState.C: {
                String[] args = new String[in.getInt()];
                for (int index = 0; index < args.length; index++) args[index] = getString(in);
                listener.onRestart(this, args);
                break;
            }
            case ConnectionState.I: {
                Object[] values = new Object[in.getInt()];
                for (int index = 0; index < values.length; index++) values[index] = getValue(in);
                synchronized (this) {
                    replies.put(id, values);
                    notifyAll();
                }
                break;
            }
        }
    }

    /**
     * A frame of the type with room for size payload bytes and a count in front of them; send or
     * exchange fills in its id and length.
     */
    public ByteBuffer obtainBuffer(int type, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER + 4 + size);
        buffer.putInt(type).putInt(0).putInt(0);
        return buffer;
    }

    /** Writes the string as its UTF-8 length in two bytes and the bytes; null is written as "". */
    public static void putString(ByteBuffer buffer, String text) {
        byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        buffer.putShort((short) data.length);
        buffer.put(data);
    }

    private static String getString(ByteBuffer buffer) {
        byte[] data = new byte[buffer.getShort() & 0xffff];
        buffer.get(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    private static void putBytes(ByteBuffer buffer, byte[] data) {
        buffer.putInt(data == null ? -1 : data.length);
        if (data != null) buffer.put(data);
    }

    private static byte[] getBytes(ByteBuffer buffer) {
        int length = buffer.getInt();
        if (length < 0) return null;
        byte[] data = new byte[length];
        buffer.get(data);
        return data;
    }

    private static int sizeOf(String text) {
        return (text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length) + 2;
    }

    /** Sends the frame; false when the link is not up. */
    private boolean send(ByteBuffer buffer, int id, FileDescriptor fd) {
        buffer.putInt(4, id);
        buffer.putInt(8, buffer.position() - HEADER);
        synchronized (this) {
            if (output == null || closed) return false;
            try {
                if (fd != null) socket.setFileDescriptorsForSend(new FileDescriptor[]{fd});
                output.write(buffer.array(), 0, buffer.position());
                output.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private boolean send(ByteBuffer buffer) {
        return send(buffer, 0, null);
    }

    /**
     * Sends the request and waits for the reply of the given type with at least count values;
     * null when the link ends first or the answer has fewer values (a request nobody answered).
     */
    public Object[] exchange(ByteBuffer buffer, int type, int count) {
        int id;
        synchronized (this) {
            id = ++nextId;
        }
        if (!send(buffer, id, null)) return null;
        synchronized (this) {
            while (!replies.containsKey(id) && !closed) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
            Object[] values = replies.remove(id);
            return values == null || values.length < count ? null : values;
        }
    }

    /** Answers the request id with the values (null, Integer, Boolean, String or byte[] each). */
    public boolean reply(int id, Object... values) {
        int size = 4;
        for (Object value : values) {
            size += 1 + (value instanceof String ? sizeOf((String) value)
                    : value instanceof byte[] ? 4 + ((byte[]) value).length : 4);
        }
        ByteBuffer buffer = obtainBuffer(ConnectionState.I, size);
        buffer.putInt(values.length);
        for (Object value : values) putValue(buffer, value);
        return send(buffer, id, null);
    }

    /** Answers a request for the tun with its descriptor, or -1 without one. */
    public boolean replyTun(int id, ParcelFileDescriptor tun) {
        ByteBuffer buffer = obtainBuffer(ConnectionState.I, 9);
        buffer.putInt(1);
        putValue(buffer, tun != null ? 0 : -1);
        return send(buffer, id, tun != null ? tun.getFileDescriptor() : null);
    }

    /** Answers a request for a ProfileInfo; null answers nothing, and the request returns null. */
    public boolean reply(int id, ProfileInfo info) {
        return info == null ? reply(id) : reply(id, info.group, info.name, info.version);
    }

    private static void putValue(ByteBuffer buffer, Object value) {
        if (value instanceof Integer) buffer.put((byte) 1).putInt((Integer) value);
        else if (value instanceof Boolean) buffer.put((byte) 2).putInt((Boolean) value ? 1 : 0);
        else if (value instanceof String) {
            buffer.put((byte) 3);
            putString(buffer, (String) value);
        } else if (value instanceof byte[]) {
            buffer.put((byte) 4);
            putBytes(buffer, (byte[]) value);
        } else buffer.put((byte) 0).putInt(0);
    }

    private static Object getValue(ByteBuffer buffer) {
        switch (buffer.get()) {
            case 1: return buffer.getInt();
            case 2: return buffer.getInt() != 0;
            case 3: return getString(buffer);
            case 4: return getBytes(buffer);
            default: buffer.getInt(); return null;
        }
    }

    private ByteBuffer frame(int type, String... texts) {
        int size = 0;
        for (String text : texts) size += sizeOf(text);
        ByteBuffer buffer = obtainBuffer(type, size);
        for (String text : texts) putString(buffer, text);
        return buffer;
    }

    private ProfileInfo toProfileInfo(Object[] values) {
        return values == null ? null : new ProfileInfo((String) values[0], (String) values[1], (Integer) values[2]);
    }

    // The sandbox's side: what the engine reports and asks.

    public boolean onMessage(String text) {
        return send(frame(ConnectionState.a, text));
    }

    public boolean onState(int state) {
        return send(obtainBuffer(ConnectionState.b, 0).putInt(state));
    }

    public boolean onFlag(int flag) {
        return send(obtainBuffer(ConnectionState.c, 0).putInt(flag));
    }

    public boolean onTraffic(long rx, long rxRate, long tx, long txRate) {
        return send(obtainBuffer(ConnectionState.d, 32).putLong(rx).putLong(rxRate).putLong(tx).putLong(txRate));
    }

    public void onExit() {
        send(obtainBuffer(ConnectionState.e, 0));
    }

    public boolean onStatus(unnamed.ConnectionState.ConnectionStatus status) {
        return send(obtainBuffer(ConnectionState.f, 0).putInt(status.ordinal()));
    }

    /** The engine gave the tun back: it is closed here. */
    public boolean isRunning() {
        synchronized (this) {
            closeTun();
        }
        return send(obtainBuffer(ConnectionState.g, 0));
    }

    public boolean onLease(int seconds) {
        return send(obtainBuffer(ConnectionState.u, 0).putInt(seconds));
    }

    public boolean isDone() {
        return send(obtainBuffer(ConnectionState.h, 0));
    }

    public boolean onResolve(String host) {
        return send(frame(ConnectionState.i, host));
    }

    public boolean onInfo(String dnsServer) {
        return send(frame(ConnectionState.j, dnsServer));
    }

    public boolean onDebug(String searchDomain) {
        return send(frame(ConnectionState.k, searchDomain));
    }

    public boolean onLog(String address, int prefixLength) {
        return send(frame(ConnectionState.l, address).putInt(prefixLength));
    }

    public boolean onEvent(String network, int prefixLength, String gateway, int metric) {
        ByteBuffer buffer = obtainBuffer(ConnectionState.m, sizeOf(network) + sizeOf(gateway) + 8);
        putString(buffer, network);
        buffer.putInt(prefixLength);
        putString(buffer, gateway);
        return send(buffer.putInt(metric));
    }

    public boolean onResolveDone(String host, int port, String address, String proxyHost, int proxyPort,
                                 String proxyAddress) {
        ByteBuffer full = obtainBuffer(ConnectionState.n, sizeOf(host) + sizeOf(address) + sizeOf(proxyHost)
                + sizeOf(proxyAddress) + 8);
        putString(full, host);
        full.putInt(port);
        putString(full, address);
        putString(full, proxyHost);
        full.putInt(proxyPort);
        putString(full, proxyAddress);
        return send(full);
    }

    public boolean checkAuth(String certificate, boolean reprompt) {
        Object[] values = exchange(frame(ConnectionState.o, certificate).put((byte) (reprompt ? 1 : 0)),
                ConnectionState.I, 1);
        return values != null && Boolean.TRUE.equals(values[0]);
    }

    public ProfileInfo fetchCredentials(boolean reprompt) {
        return toProfileInfo(exchange(obtainBuffer(ConnectionState.p, 1).put((byte) (reprompt ? 1 : 0)),
                ConnectionState.I, 3));
    }

    public ProfileInfo fetchIp(boolean reprompt) {
        return toProfileInfo(exchange(obtainBuffer(ConnectionState.q, 1).put((byte) (reprompt ? 1 : 0)),
                ConnectionState.I, 3));
    }

    public ProfileInfo fetchHost(boolean reprompt) {
        return toProfileInfo(exchange(obtainBuffer(ConnectionState.r, 1).put((byte) (reprompt ? 1 : 0)),
                ConnectionState.I, 3));
    }

    public ProfileInfo requestCredentials(String host, String user, String group) {
        return toProfileInfo(exchange(frame(ConnectionState.s, host, user, group), ConnectionState.I, 3));
    }

    public ProfileInfo fetchProxyCredentials() {
        return toProfileInfo(exchange(obtainBuffer(ConnectionState.t, 0), ConnectionState.I, 3));
    }

    public byte[] processBytes(byte[] data) {
        ByteBuffer buffer = obtainBuffer(ConnectionState.v, data.length);
        putBytes(buffer, data);
        Object[] values = exchange(buffer, ConnectionState.I, 1);
        return values == null ? null : (byte[]) values[0];
    }

    /**
     * Asks the service for the tun built from what the engine reported so far; its descriptor, -1
     * without one. For a TAP engine the flags, tap and mac describe the link.
     */
    public int readStatus(int mtu, int flags, boolean tap, byte[] mac) {
        ByteBuffer buffer = obtainBuffer(ConnectionState.w, 9 + (mac == null ? 0 : mac.length));
        buffer.putInt(mtu).putInt(flags).put((byte) (tap ? 1 : 0));
        putBytes(buffer, mac);
        Object[] values = exchange(buffer, ConnectionState.I, 1);
        if (values == null || !Integer.valueOf(0).equals(values[0])) return -1;
        try {
            FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
            if (fds == null || fds.length == 0) return -1;
            synchronized (this) {
                closeTun();
                tun = ParcelFileDescriptor.dup(fds[0]);
                return tun.getFd();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    private void closeTun() {
        if (tun == null) return;
        try {
            tun.close();
        } catch (IOException ignored) {
        }
        tun = null;
    }

    // The service's side: the commands for the sandbox.

    public boolean ready(int version) {
        return send(obtainBuffer(ConnectionState.x, 0).putInt(version));
    }

    public boolean disconnect() {
        return send(obtainBuffer(ConnectionState.y, 0));
    }

    public boolean pause() {
        return send(obtainBuffer(ConnectionState.z, 0));
    }

    public boolean resume() {
        return send(obtainBuffer(ConnectionState.A, 0));
    }

    public boolean reconnect() {
        return send(obtainBuffer(ConnectionState.B, 0));
    }

    public boolean restart(String[] args) {
        int size = 0;
        for (String arg : args) size += sizeOf(arg);
        ByteBuffer buffer = obtainBuffer(ConnectionState.C, size);
        buffer.putInt(args.length);
        for (String arg : args) putString(buffer, arg);
        return send(buffer);
    }
}
