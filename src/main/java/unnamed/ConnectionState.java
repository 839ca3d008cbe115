package unnamed;

/**
 * The one connection state of a profile and of the VPN service. Its ordinal is what the service
 * broadcasts and what the API returns.
 */
public final class ConnectionState {

    private ConnectionState() {
    }

    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTING_RESOLVE,
        CONNECTING_RESOLVE_DONE,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        PAUSING,
        PAUSED,
        PWD_REQUEST,
        SAVE_SERVER_CERT_REQUEST
    }
}
