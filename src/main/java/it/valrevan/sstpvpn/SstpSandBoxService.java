/*
 * Starts an SstpClient on its own thread and acts as its callback, passing almost every client
 * event straight to the inherited connection object. Host lifecycle calls (restart, pause, resume,
 * disconnect, reconnect) become calls on the client. The client reference is set only in
 * runProcess, so that method has to run before any lifecycle method or status code 1 or 2 arrives,
 * or those calls hit a null field. Numeric client status codes are turned into ConnectionStatus
 * values in onStatus before being forwarded.
 */
package it.valrevan.sstpvpn;

import unnamed.ConnectionState;
import unnamed.ProfileInfo;
import unnamed.ProxyConnection;
import unnamed.ProxyService;

public final class SstpSandBoxService extends ProxyService implements SstpClient.Callback {

    /**
     * Null until runProcess, and each call to runProcess replaces it with a new client.
     */
    private SstpClient sstpClient;

    @Override
    public final int readStatus() {
        // Forwards with the fixed arguments 0, 0, false and null, and returns the connection's
        // result unchanged.
        return connection.readStatus(0, 0, false, null);
    }

    @Override
    public final ProfileInfo fetchIp(boolean reprompt) {
        return connection.fetchIp(reprompt);
    }

    @Override
    public final void onAttach(ProxyConnection conn) {
        super.onAttach(conn);
    }

    @Override
    public final void onRestart(ProxyConnection conn, String[] args) {
        super.onRestart(conn, args);
        // Clears the stored username, password and ip and the attempt count before reconnecting
        // with the new args, so none of them carries over from the previous session.
        sstpClient.nextArgs = args;
        sstpClient.attempts = 0;
        sstpClient.username = null;
        sstpClient.password = null;
        sstpClient.ip = null;
        // Unlike onReconnect, this path calls k() only after the fields above are reset and the
        // new args are stored.
        sstpClient.k();
    }

    @Override
    public final void runProcess(String[] args, String profile) {
        // The service is passed as both of the first two constructor arguments, and the client's
        // thread is started here, after construction.
        sstpClient = new SstpClient(this, this, args, profile);
        sstpClient.thread.start();
    }

    @Override
    public final boolean onState(int state) {
        return connection.onState(state);
    }

    @Override
    public final boolean onTraffic(long rx, long rxRate, long tx, long txRate) {
        return connection.onTraffic(rx, rxRate, tx, txRate);
    }

    @Override
    public final boolean onDebug(String message) {
        return connection.onDebug(message);
    }

    @Override
    public final boolean onLog(String address, int prefixLength) {
        return connection.onLog(address, prefixLength);
    }

    @Override
    public final boolean onEvent(String network, int prefixLength, String gateway, int metric) {
        return connection.onEvent(network, prefixLength, gateway, metric);
    }

    @Override
    public final boolean checkAuth(String certificate, boolean reprompt) {
        return connection.checkAuth(certificate, reprompt);
    }

    @Override
    public final ProfileInfo fetchCredentials(boolean reprompt) {
        return connection.fetchCredentials(reprompt);
    }

    @Override
    public final void onDisconnect(ProxyConnection conn) {
        super.onDisconnect(conn);
        // The superclass handler runs before l() is called on the client.
        sstpClient.l();
    }

    @Override
    public final boolean onTunReleased() {
        return connection.isRunning();
    }

    @Override
    public final boolean setFlag(int flag) {
        return connection.onFlag(flag);
    }

    @Override
    public final boolean onInfo(String message) {
        return connection.onInfo(message);
    }

    @Override
    public final void onExit() {
        connection.onExit();
    }

    @Override
    public final void onPause(ProxyConnection conn) {
        super.onPause(conn);
        // The superclass handler runs first, then d() on the client.
        sstpClient.d();
    }

    // Maps the client's numeric status codes to connection states
    @Override
    public final boolean onStatus(int statusCode) {
        // Codes outside 0 to 11, such as 12 or -1, match no case and keep this DISCONNECTED
        // default, which is still forwarded.
        ConnectionState.ConnectionStatus status = ConnectionState.ConnectionStatus.DISCONNECTED;
        switch (statusCode) {
            case 0:
                status = ConnectionState.ConnectionStatus.DISCONNECTED;
                break;
            case 1:
                status = ConnectionState.ConnectionStatus.CONNECTING_RESOLVE;
                // For code 1, the value from e() goes to onResolve before the status is forwarded
                // below.
                connection.onResolve(sstpClient.e());
                break;
            case 2:
                // Code 2 reports six client values in one call, then sets the status, and both
                // happen before connection.onStatus.
                connection.onResolveDone(sstpClient.e(), sstpClient.f(), sstpClient.i(), sstpClient.c(),
                        sstpClient.g(), sstpClient.j());
                status = ConnectionState.ConnectionStatus.CONNECTING_RESOLVE_DONE;
                break;
            case 3:
            // Three distinct codes collapse into the same CONNECTING state, so the connection
            // cannot tell them apart.
            case 6:
            case 9:
                status = ConnectionState.ConnectionStatus.CONNECTING;
                break;
            case 4:
                status = ConnectionState.ConnectionStatus.CONNECTED;
                break;
            case 5:
                status = ConnectionState.ConnectionStatus.DISCONNECTING;
                break;
            case 7:
                status = ConnectionState.ConnectionStatus.PAUSING;
                break;
            case 8:
                status = ConnectionState.ConnectionStatus.PAUSED;
                break;
            case 10:
                status = ConnectionState.ConnectionStatus.PWD_REQUEST;
                break;
            case 11:
                status = ConnectionState.ConnectionStatus.SAVE_SERVER_CERT_REQUEST;
                break;
        }
        return connection.onStatus(status);
    }

    @Override
    public final boolean onMessage(String message) {
        return connection.onMessage(message);
    }

    @Override
    public final void onResume(ProxyConnection conn) {
        super.onResume(conn);
        // The superclass handler runs first, then h() on the client.
        sstpClient.h();
    }

    @Override
    public final boolean onEngineUp() {
        return connection.isDone();
    }

    @Override
    public final void onReconnect(ProxyConnection conn) {
        super.onReconnect(conn);
        // Calls k() without the resets done in onRestart, so the stored username, password, ip,
        // attempt count and args stay as they were.
        sstpClient.k();
    }
}
