/*
 * Wraps the native client library loaded as sstpclient in a Java object that runs it on its own
 * thread and relays its callbacks to a ClientCallbacks implementation. start launches run on that
 * thread, which may check the login secret against expectedName and then passes the argument array
 * to the native entry point, continuing when it returns; finally it reports the last queried state
 * back and calls disconnect on the callbacks. While running, native code calls the private
 * jni-prefixed methods, which forward to the callbacks, compute traffic rates, cache host and
 * login values between prompts, or encode text as UTF-16LE. The public methods delegate straight
 * to native methods.
 */
package it.valrevan.sstpvpn;

import android.content.Context;

import it.valrevan.vpnclient.Credentials;

import java.nio.charset.Charset;

public class SSTPClient implements Runnable {

    /**
     * Of the boolean results, only askConfirm's is used by this class; the rest are discarded.
     */
    public interface ClientCallbacks {
        boolean logMessage(String message);
        boolean reportText(String text);
        boolean reportEvent(String text, int type);
        boolean reportEventWithDetail(String text, int type, String details, int errno);
        boolean updateState(int state);
        boolean notifyState(int state);
        boolean notifyCode(int code);
        boolean updateTraffic(long bytesReceive, long speedReceive, long bytesSend, long speedSend);
        boolean askConfirm(String message, boolean focus);
        boolean askCertificate(String message);
        void disconnect();
        void onClientStarted();
        boolean isRunning();
        boolean isStopping();
        int getConnectStatus();
        Credentials getLoginInfo();
        Credentials getAuthInfo();
    }

    private ClientCallbacks callbacks;
    private Context context;
    /**
     * Built with this object as its task but not started until start, and a Thread can start only
     * once, so each instance runs one session.
     */
    private Thread thread = new Thread(this);
    private String[] arguments;
    /**
     * -1 means no status queried; run reports it to native code at the end only if queryState set
     * it and resetSession has not cleared it since.
     */
    private int lastState;
    /**
     * Last state forwarded through updateState, used to drop repeats; it starts at 0, so an
     * initial 0 is never forwarded.
     */
    private int lastCode;
    private String hostName;
    private String userName;
    private String password;
    /**
     * When set, the cached host or password serves one request and is then cleared, so the next
     * request prompts again.
     */
    private boolean hostOneShot;
    private boolean passwordOneShot;
    /**
     * Compared with the login secret before starting; an empty value skips the check.
     */
    private String expectedName;

    // traffic monitor
    private long lastSampleTime;
    /**
     * Counters and rates from the previous traffic sample, kept so each call can compute
     * per-second rates.
     */
    private long lastBytesIn;
    private long rateIn;
    private long lastBytesOut;
    private long rateOut;

    static {
        // Runs when the class is initialised, before any native method can be called.
        System.loadLibrary("sstpclient");
    }

    public SSTPClient(Context context, ClientCallbacks callbacks, String[] arguments, String expectedName) {
        this.context = context;
        this.callbacks = callbacks;
        this.arguments = arguments;
        lastState = -1;
        lastCode = 0;
        hostName = null;
        userName = null;
        password = null;
        hostOneShot = false;
        passwordOneShot = false;
        this.expectedName = expectedName;

        // traffic monitor
        lastSampleTime = 0;
        lastBytesIn = 0;
        lastBytesOut = 0;
        rateIn = 0;
        rateOut = 0;
    }

    public void start() {
        thread.start();
    }

    @Override
    public void run() {
        try {
            notifyStarted();
            // With a non-empty expectedName the session starts only if the login secret matches; a
            // missing login or a mismatch returns early, and finally still runs.
            if ( expectedName.isEmpty() == false ) {
                callbacks.updateState(10);
                Credentials info = callbacks.getLoginInfo();
                if ( info == null || expectedName.equals(info.secret) == false )
                    return;
            }
            startProcess(this.arguments);
        } catch ( Exception ex) {
            // Any exception, including one thrown by a callback, is passed as text to
            // askCertificate.
            askCertificate(ex.toString());
        } finally {
            // Passes the last queried state to native code only if one was recorded;
            // notifyFinished then calls disconnect on the callbacks in every case.
            if ( lastState != -1 )
                notifyStep(lastState);
            notifyFinished();
        }
    }

    public void connect() {
        connectInternal();
    }
    public void disconnect() {
        disconnectInternal();
    }
    public void stop() {
        e();
    }
    public void release() {
        f();
    }
    public String getLogText() {
        return g();
    }
    public int getStateCode() {
        return h();
    }
    public String getSessionId() {
        return i();
    }
    public String getServerAddress() {
        return j();
    }
    public int getConnectionCode() {
        return k();
    }
    public String getTunnelName() {
        return l();
    }
    public int getFlags() {
        return m();
    }

    //callback from native code
    private Context jniGetContext() {
        return getContext();
    }
    private Context getContext() {
        return context;
    }
    private int jniQueryState() {
        return queryState();
    }
    private int queryState() {
        // Cached so run can pass it back to native code after the session.
        lastState = callbacks.getConnectStatus();
        return lastState;
    }
    private void jniResetSession() {
        resetSession();
    }
    private void resetSession() {
        // The callback's result is discarded; lastState returns to -1 so no state is reported at
        // the end.
        callbacks.isRunning();
        lastState = -1;
    }
    private void jniHandleStopping() {
        handleStopping();
    }
    private void handleStopping() {
        callbacks.isStopping();
    }
    private void notifyStarted() { callbacks.onClientStarted(); }
    private void notifyFinished() {
        callbacks.disconnect();
    }
    private native int a(String[] argv);
    private native void c();
    private native void d();
    private native void e();
    private native void f();
    private native String g();
    private native int h();
    private native int m();
    private native String i();
    private native String j();
    private native String l();
    private native int k();

    private void notifyStep(int state) {
        b(state);
    }
    private native void b(int state);
    private void jniSendLog(String message) {
        sendLog(message);
    }
    private void sendLog(String message) {
        callbacks.logMessage(message);
    }
    private void jniProcessText(String text) {
        processText(text);
    }
    private void processText(String text) {
        callbacks.reportText(text);
    }
    private void jniProcessEvent(String text, int type) { processEvent(text, type); }
    private void processEvent(String text, int type) { callbacks.reportEvent(text, type); }
    private void jniProcessEventWithDetail(String text, int type, String details, int errno) {
        processEventWithDetail(text, type, details, errno);
    }
    private void processEventWithDetail(String text, int type, String details, int errno) {
        callbacks.reportEventWithDetail(text, type, details, errno);
    }
    private void jniNotifyState(int state) {
        notifyState(state);
    }
    private void notifyState(int state) {
        callbacks.notifyState(state);
    }
    private void jniNotifyCode(int code) {
        notifyCode(code);
    }
    private void notifyCode(int code) {
        callbacks.notifyCode(code);
    }
    private int startProcess(String[] argv) { return a(argv); }
    private void connectInternal() { c(); }
    private void disconnectInternal() {
        d();
    }

    private void jniUpdateState(int state) {
        updateState(state);
    }
    private void updateState(int state) {
        // Forwards only changes: from lastCode 0, calls with 3, 3, 5 send 3 then 5. The prompt
        // helpers call callbacks.updateState directly and leave lastCode alone.
        if ( lastCode != state) {
            lastCode = state;
            callbacks.updateState(state);
        }
    }
    private void jniUpdateTraffic(long bytesIn, long bytesOut) {
        updateTraffic(bytesIn, bytesOut);
    }
    private void updateTraffic(long bytesIn, long bytesOut) {
        long now = System.currentTimeMillis();
        // Elapsed time is truncated to whole seconds, and under one second both rates are 0.
        // Example: 3500 ms after the last sample with bytesIn going from 1000 to 7000, delta is 3
        // and rateIn is 2000. On the first call lastSampleTime is 0, so delta is the whole epoch
        // time in seconds and the rates come out near 0.
        long delta = (now - lastSampleTime) / 1000L;
        if ( delta > 0 ) {
            rateIn = (bytesIn - lastBytesIn) / delta;
            rateOut = (bytesOut - lastBytesOut) / delta;
        } else {
            rateIn = 0;
            rateOut = 0;
        }
        // Counters and sample time move forward on every call, so each rate covers only the
        // interval since the previous call.
        lastBytesIn = bytesIn;
        lastBytesOut = bytesOut;

        lastSampleTime = now;
        callbacks.updateTraffic(lastBytesIn, rateIn, lastBytesOut, rateOut);
    }

    private void jniLoadHost(byte[] host) {
        loadHost(host);
    }
    private void loadHost(byte[] host) {
        // Prompts only when no host is cached, reporting state 10 before the prompt and 3 after
        // it.
        if (hostName == null) {
            callbacks.updateState(10);
            Credentials info = callbacks.getAuthInfo();
            if (info != null) {
                hostName = info.secret;
                hostOneShot = info.temporary;
            }
            callbacks.updateState(3);
        }
        if ( hostName != null) {
            // Copies default-charset bytes with no terminator; the native buffer must hold at
            // least arr.length bytes or arraycopy throws.
            byte[] arr = hostName.getBytes();
            System.arraycopy(arr, 0, host, 0, arr.length);
        }
        // A temporary host is cleared after one use.
        if ( hostOneShot == true)
            hostName = null;
    }

    private void jniLoadCredentials(byte[] user, byte[] pass) {
        loadCredentials(user, pass);
    }
    private void loadCredentials(byte[] user, byte[] pass) {
        // Prompts when either value is missing, so a login with a null name or secret prompts
        // again on the next call.
        if (userName == null || password == null) {
            callbacks.updateState(10);
            Credentials info = callbacks.getLoginInfo();
            if (info != null) {
                userName = info.name;
                password = info.secret;
                passwordOneShot = info.temporary;
            }
            callbacks.updateState(3);
        }
        if ( userName != null) {
            byte[] arr = userName.getBytes();
            System.arraycopy(arr, 0, user, 0, arr.length);
        }
        if ( password != null) {
            byte[] arr = password.getBytes();
            System.arraycopy(arr, 0, pass, 0, arr.length);
        }
        // For a temporary login only the password is dropped; the name stays cached, yet the next
        // call still prompts because password is null.
        if ( passwordOneShot == true)
            password = null;
    }
    private boolean jniAskConfirm(String message, boolean focus) {
        return askConfirm(message, focus);
    }
    private boolean askConfirm(String message, boolean focus) {
        // State 11 is reported while the confirmation is shown, then 3; the callback's answer goes
        // back to native code.
        callbacks.updateState(11);
        boolean res = callbacks.askConfirm(message, focus);
        callbacks.updateState(3);
        return res;
    }
    private void jniAskCertificate(String message) {
        askCertificate(message);
    }
    private void askCertificate(String message) {
        callbacks.askCertificate(message);
    }
    private byte[] jniEncodeUtf16(String text) {
        return encodeUtf16(text);
    }
    private byte[] encodeUtf16(String text) {
        // The named charset writes no byte-order mark, so "A" becomes the two bytes 0x41 0x00.
        return text.getBytes(Charset.forName("UTF-16LE"));
    }
}
