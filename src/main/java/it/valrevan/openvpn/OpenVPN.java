/*
 * Runs a native client library on a dedicated thread and turns everything it asks for or reports
 * into calls on an EventListener. create loads the library chosen by Version and builds the
 * object, and startThread runs run(). run calls onStart, optionally checks the profile against a
 * credential from the listener, passes mArgs to runNative, and always ends with onStop. The fill
 * methods fetch secrets from the listener, cache them by the doNotSave rule and copy their bytes
 * into arrays supplied by the caller. pause, resume and disconnect are called from other threads
 * and share mPaused and mWaiting with waitWhilePaused and applyState under mPauseMonitor.
 */
package it.valrevan.openvpn;

import android.content.Context;

import it.valrevan.vpnclient.Credentials;

public class OpenVPN implements Runnable {
    private Context mContext;
    private EventListener mCallback;
    // state
    private String mCachedCert;
    private String mCachedConfig;
    private String mCachedUser;
    private String mCachedPass;
    private String mCachedKeyUser;
    private String mCachedKeyPass;
    /**
     * -1 means no handle is held. acquireHandle sets it from the listener, and releaseHandle and
     * run's finally block close it only when it differs from -1.
     */
    private int mHandle;
    /**
     * mPaused and mWaiting are read and written only while holding mPauseMonitor. mWaiting is true
     * from just before the run thread waits in waitWhilePaused until the pause ends, which is how
     * applyState tells 1004 apart from 1003.
     */
    private boolean mPaused;
    private boolean mWaiting;
    private final Object mPauseMonitor;
    /**
     * Last state accepted by applyState. waitWhilePaused reports it again when a pause ends, and a
     * value of 4 makes applyState drop an incoming 7.
     */
    private int mState;
    private String[] mArgs;
    /**
     * When non-empty, run refuses to start unless the listener's next credential carries exactly
     * this string as its password.
     */
    private String mProfile;
    // when set, the cached secret is dropped after use
    private boolean mCertConsumed;
    private boolean mConfigConsumed;
    private boolean mUserConsumed;
    private boolean mKeyConsumed;
    // traffic counters
    private long mLastTime;
    private long mLastBytesIn;
    private long mInSpeed;
    private long mLastBytesOut;
    private long mOutSpeed;
    /**
     * Each instance can run only once: the thread wraps this object, and Thread.start throws
     * IllegalThreadStateException if startThread is called a second time.
     */
    private Thread mThread = new Thread(this);

    public enum Version {LATEST, OPENVPN_2_3_2;};

    public interface EventListener {
        boolean isReady();
        int getHandle();
        boolean isReconnecting();
        boolean isPausedState();
        Credentials getValue(String key);
        boolean onLog(String message, int level);
        Credentials nextInfo();
        Credentials nextConfig();
        Credentials nextCredential();
        Credentials nextCertKey();
        boolean handleState(int state);
        boolean onTraffic(long bytesIn, long speedIn, long bytesOut, long speedOut);
        boolean onMessage(String message);
        boolean setState(int state);
        boolean onPrompt(String request);
        boolean onRoute(String address, int prefix, String gateway, int metric);
        byte[] processPacket(byte[] indata);
        boolean onControl(int opcode);
        boolean onLogLine(String line);
        void onStart();
        void onStop();
    }

    /**
     * Private so that instances come only from create, which loads the native library first. Every
     * cache starts null, every flag false, the counters at zero and the handle at -1.
     */
    private OpenVPN(Context context, EventListener callback, String[] args, String profile) {
        mContext = context;
        mCallback = callback;
        mArgs = args;
        mProfile = profile;
        mCachedCert = null;
        mCachedConfig = null;
        mCachedUser = null;
        mCachedPass = null;
        mCachedKeyUser = null;
        mCachedKeyPass = null;
        mHandle = -1;
        mPaused = false;
        mWaiting = false;
        mPauseMonitor = new Object();
        mState = 0;
        mCertConsumed = false;
        mConfigConsumed = false;
        mUserConsumed = false;
        mKeyConsumed = false;
        mLastTime = 0L;
        mLastBytesIn = 0L;
        mInSpeed = 0L;
        mLastBytesOut = 0L;
        mOutSpeed = 0L;
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Stores the listener's handle so that releaseHandle and run's cleanup can close it later.
     * Calling it again overwrites the previous value without closing it.
     */
    private int acquireHandle() {
        mHandle = mCallback.getHandle();
        return mHandle;
    }

    /**
     * Resetting mHandle to -1 after closing stops run's finally block from closing the same handle
     * a second time. The result of the listener's isReconnecting is not used.
     */
    private void releaseHandle() {
        if( mHandle != -1 )
            closeHandle(mHandle);
        mCallback.isReconnecting();
        mHandle = -1;
    }

    /**
     * Blocks the caller while mPaused is set and returns whether it was paused on entry. The while
     * loop, rather than a single wait, keeps the thread parked across spurious wakeups and
     * swallowed interrupts, so only resume or disconnect clearing mPaused and calling notifyAll
     * lets it leave. Each pass logs "Paused" and sets 1004. On exit mState is reported again, so
     * the listener sees the real state once more.
     */
    private boolean waitWhilePaused() {
        synchronized( mPauseMonitor ) {
            boolean ret = mPaused;
            while( mPaused ) {
                try {
                    mWaiting = true;
                    notifyLog("Paused");
                    mCallback.setState(1004);
                    mPauseMonitor.wait();
                }
                catch( InterruptedException ex ) {
                }
            }
            mCallback.setState(mState);
            mWaiting = false;
            return ret;
        }
    }

    private void notifyStart() {
        mCallback.isPausedState();
    }

    private void notifyReady() {
        mCallback.onStart();
    }

    private void notifyStop() {
        mCallback.onStop();
    }

    private native int a(String[] args);

    private Context getAppContext() {
        return this.getContext();
    }

    /**
     * The library must be loaded before any native method is called. Only OPENVPN_2_3_2 selects
     * the versioned library; LATEST or a null version load the default one. If the library is
     * missing, System.loadLibrary throws UnsatisfiedLinkError and no instance is created.
     */
    public static OpenVPN create(Version version, Context context, EventListener callback, String[] args, String profile) {
        if( version == Version.OPENVPN_2_3_2 )
            System.loadLibrary("openvpn-2.3.2");
        else
            System.loadLibrary("openvpn");
        return new OpenVPN(context, callback, args, profile);
    }

    private void reportState(int state) {
        notifyState(state);
    }

    private void reportTraffic(long bytesIn, long bytesOut) {
        updateTraffic(bytesIn, bytesOut);
    }

    private void reportLog(String line) {
        notifyLogLine(line);
    }

    private void reportLogLevel(String message, int level) {
        forwardLog(message, level);
    }

    private void reportRoute(String address, int prefix, String gateway, int metric) {
        forwardRoute(address, prefix, gateway, metric);
    }

    private void fillValue(String key, byte[] value) {
        fillByName(key, value);
    }

    private void reportPacket(byte[] data) {
        fillCertificate(data);
    }

    private void reportCredentials(byte[] user, byte[] pass) {
        fillCredentials(user, pass);
    }

    private int getHandle() {
        return acquireHandle();
    }

    private int runNative(String[] args) {
        return a(args);
    }

    /**
     * Speeds are bytes per whole second since the previous sample, with the elapsed time
     * truncated. For example, with samples 3500 ms apart and bytesIn rising from 1000 to 10000,
     * timeElapsed is 3 and mInSpeed is 3000. Samples less than a second apart report speed 0 but
     * still become the new baseline. The listener always gets the absolute totals alongside the
     * speeds.
     */
    private void updateTraffic(long bytesIn, long bytesOut) {
        long thisTime = System.currentTimeMillis();
        long timeElapsed = (thisTime - mLastTime) / 1000L;
        if( timeElapsed > 0L ) {
            mInSpeed = (bytesIn - mLastBytesIn) / timeElapsed;
            mOutSpeed = (bytesOut - mLastBytesOut) / timeElapsed;
        }
        else {
            mInSpeed = 0L;
            mOutSpeed = 0L;
        }
        mLastBytesIn = bytesIn;
        mLastBytesOut = bytesOut;
        mLastTime = thisTime;
        mCallback.onTraffic(mLastBytesIn, mInSpeed, mLastBytesOut, mOutSpeed);
    }

    private void forwardMessage(String message) {
        notifyMessage(message);
    }

    private void forwardLog(String message, int level) {
        mCallback.onLog(message, level);
    }

    private void forwardRoute(String address, int prefix, String gateway, int metric) {
        mCallback.onRoute(address, prefix, gateway, metric);
    }

    /**
     * Asks the listener on every call with no caching, wrapping the request between states 1005
     * and 1. Only the password field is used. Its default-charset bytes go to the start of value,
     * which must be at least that long or System.arraycopy throws. A null result leaves value
     * untouched.
     */
    private void fillByName(String key, byte[] value) {
        mCallback.setState(1005);
        Credentials cred = mCallback.getValue(key);
        mCallback.setState(1);
        if( cred != null && cred.password != null ) {
            byte[] buffer = cred.password.getBytes();
            System.arraycopy(buffer, 0, value, 0, buffer.length);
        }
    }

    private void fillConfigBytes(byte[] data) {
        fillConfig(data);
    }

    private void forwardCredentials(byte[] user, byte[] pass) {
        fillKeyCredentials(user, pass);
    }

    private void disconnectInternal() {
        releaseHandle();
    }

    private void forwardStatus(String line) {
        notifyLog(line);
    }
    
    private byte[] decryptPacket(byte[] packet) {
        return encryptPacket(packet);
    }

    /**
     * Fetches from nextCredential only when the cached username or password is missing, then
     * copies each value's bytes to the front of its array with no terminator. A null credential
     * leaves both arrays untouched. With doNotSave only the password is dropped, so the next call
     * finds it null, asks again and replaces the cached username too.
     */
    private void fillCredentials(byte[] user, byte[] pass) {
        if( mCachedUser == null || mCachedPass == null ) {
            mCallback.setState(1005);
            Credentials cred = mCallback.nextCredential();
            if( cred != null ) {
                mCachedUser = cred.username;
                mCachedPass = cred.password;
                mUserConsumed = cred.doNotSave;
            }
            mCallback.setState(1);
        }
        if( mCachedUser != null ) {
            byte[] buffer = mCachedUser.getBytes();
            System.arraycopy(buffer, 0, user, 0, buffer.length);
        }
        if( mCachedPass != null ) {
            byte[] buffer = mCachedPass.getBytes();
            System.arraycopy(buffer, 0, pass, 0, buffer.length);
        }
        // drop the password if it must not be kept
        if( mUserConsumed )
            mCachedPass = null;
    }

    private void notifyLogLine(String logLine) {
        mCallback.onPrompt(logLine);
    }

    /**
     * Follows the same caching scheme for a single string carried in the credential's password
     * field. With doNotSave set, it is fetched anew on every call.
     */
    private void fillCertificate(byte[] data) {
        if( mCachedCert == null ) {
            mCallback.setState(1005);
            Credentials ci = mCallback.nextInfo();
            if( ci != null ) {
                mCachedCert = ci.password;
                mCertConsumed = ci.doNotSave;
            }
            mCallback.setState(1);
        }
        if( mCachedCert != null ) {
            byte[] buffer = mCachedCert.getBytes();
            System.arraycopy(buffer, 0, data, 0, buffer.length);
        }
        // drop the secret if it must not be kept
        if( mCertConsumed )
            mCachedCert = null;
    }

    /**
     * Mirrors fillCredentials with its own cache and flag, fed by nextCertKey, so the two
     * username/password pairs never overwrite each other.
     */
    private void fillKeyCredentials(byte[] user, byte[] pass) {
        if( mCachedKeyUser == null || mCachedKeyPass == null ) {
            mCallback.setState(1005);
            Credentials cred = mCallback.nextCertKey();
            if( cred != null ) {
                mCachedKeyUser = cred.username;
                mCachedKeyPass = cred.password;
                mKeyConsumed = cred.doNotSave;
            }
            mCallback.setState(1);
        }
        if( mCachedKeyUser != null ) {
            byte[] buffer = mCachedKeyUser.getBytes();
            System.arraycopy(buffer, 0, user, 0, buffer.length);
        }
        if( mCachedKeyPass != null ) {
            byte[] buffer = mCachedKeyPass.getBytes();
            System.arraycopy(buffer, 0, pass, 0, buffer.length);
        }
        // drop the password if it must not be kept
        if( mKeyConsumed )
            mCachedKeyPass = null;
    }

    private native void b(int handle);

    private void forwardState(int state) {
        notifyLevel(state);
    }

    private void notifyMessage(String message) {
        mCallback.onMessage(message);
    }

    /**
     * Fed by nextConfig with its own cache. As with the other fill methods, config must hold every
     * byte of the string or System.arraycopy throws.
     */
    private void fillConfig(byte[] config) {
        if( mCachedConfig == null ) {
            mCallback.setState(1005);
            Credentials cc = mCallback.nextConfig();
            if( cc != null ) {
                mCachedConfig = cc.password;
                mConfigConsumed = cc.doNotSave;
            }
            mCallback.setState(1);
        }
        if( mCachedConfig != null ) {
            byte[] buffer = mCachedConfig.getBytes();
            System.arraycopy(buffer, 0, config, 0, buffer.length);
        }
        // drop the secret if it must not be kept
        if( mConfigConsumed )
            mCachedConfig = null;
    }

    private void handleState(int state) {
        applyState(state);
    }

    private void notifyLog(String logLine) {
        mCallback.onLogLine(logLine);
    }

    private byte[] encryptPacket(byte[] packet) {
        return mCallback.processPacket(packet);
    }

    private void closeHandle(int handle) {
        b(handle);
    }

    private void setNativeState(int opcode) {
        c(opcode);
    }

    private native void c(int opcode);

    private void notifyState(int state) {
        mCallback.handleState(state);
    }

    private void notifyLevel(int opcode) {
        mCallback.onControl(opcode);
    }

    private void applyState(int state) {
        // state 7 is ignored while the current state is 4
        if( state == 7 && mState == 4 )
            return;
        
        // Example: 1001 only calls isReady and never becomes mState.
        if( state == 1001 ) {
            mCallback.isReady();
        }
        else {
            // Only a real change is reported. While paused, the listener gets 1004 if the run
            // thread is already waiting or 1003 if it is not, but mState still records the new
            // value, so waitWhilePaused can report it when the pause ends.
            if( mState != state ) {
                mState = state;
                if( isPaused() ) {
                    if( isWaiting() )
                        mCallback.setState(1004);
                    else
                        mCallback.setState(1003);
                }
                else
                    mCallback.setState(state);
            }
        }
    }

    private native boolean f();

    private void waitIfPaused() {
        waitWhilePaused();
    }

    private void signalStart() {
        notifyStart();
    }

    public int getErrorCode() {
        return d();
    }

    public void startThread() {
        // Start client thread
        mThread.start();
    }

    /**
     * setNativeState(2) is called first. If the client is paused, mPaused is cleared and the
     * monitor woken, so a run thread blocked in waitWhilePaused can leave instead of staying
     * parked. Returns without waiting for the thread to finish.
     */
    public void disconnect() {
        notifyLog("Disconnecting...");
        setNativeState(2);
        synchronized( mPauseMonitor ) {
            if( mPaused ) {
                mPaused = false;
                mPauseMonitor.notifyAll();
            }
        }
    }

    public void requestReconnect() {
        setNativeState(10);
    }

    public boolean isPaused() {
        synchronized( mPauseMonitor ) {
            return mPaused;
        }
    }

    public boolean isWaiting() {
        synchronized( mPauseMonitor ) {
            return mWaiting;
        }
    }

    /**
     * Takes effect only when not already paused. It reports 1003 and calls requestReconnect while
     * holding mPauseMonitor. The run thread actually blocks only when it next reaches
     * waitWhilePaused.
     */
    public void pause() {
        synchronized( mPauseMonitor ) {
            if( !mPaused ) {
                mPaused = true;
                notifyLog("Pausing...");
                mCallback.setState(1003);
                requestReconnect();
            }
        }
    }

    /**
     * Wakes every waiter on the monitor. Calling it while not paused does nothing.
     */
    public void resume() {
        synchronized( mPauseMonitor ) {
            if( mPaused ) {
                notifyLog("Resuming...");
                mPaused = false;
                mPauseMonitor.notifyAll();
            }
        }
    }

    private native int e();

    public int getMainFd() {
        return e();
    }

    private native int n();

    public int getSubFd() {
        return n();
    }

    /**
     * onStart comes first and onStop last in every case, including a failed profile check. Any
     * exception, including one from a null mProfile, is logged through onLogLine rather than
     * rethrown. The profile check consumes one nextCredential result without filling the
     * username/password cache, so a later credential request asks the listener again.
     */
    @Override
    public void run() {
        try {
            notifyReady();
            if( !mProfile.isEmpty() ) {
                mCallback.setState(1005);
                Credentials profileCredential = mCallback.nextCredential();
                boolean valid = profileCredential != null && mProfile.equals(profileCredential.password);
                if( !valid )
                    return;
            }
            runNative(mArgs);
        }
        catch( Exception ex ) {
            notifyLog(ex.toString());
        }
        finally {
            if( mHandle != - 1 )
                closeHandle(mHandle);
            notifyStop();
        }
    }

    private native byte[] g();

    public byte[] getNativeBytes() {
        return g();
    }

    private native String h();

    public String getNativeString() {
        return h();
    }

    private native int i();

    public int getNativeInt() {
        return i();
    }

    private native String j();

    public String getNativeName() {
        return j();
    }

    private native String k();

    public String getNativeVersion() {
        return k();
    }

    private native int l();

    public int getNativeCode() {
        return l();
    }

    private native String m();

    public String getNativeMessage() {
        return m();
    }

    private native int d();

    public boolean isReady() {
        return f();
    }
}
