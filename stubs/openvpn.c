/*
 * Stand-in for the native OpenVPN engine "openvpn" behind it.valrevan.openvpn.OpenVpn (its external
 * functions; it calls back the private methods OpenVpn.kt names): not the original library, and no
 * OpenVPN protocol is spoken. i(argv) takes the configuration as options ("--remote HOST [PORT]",
 * "--dev tap", "--auth-user-pass", "--ifconfig ADDRESS MASK", "--route NETWORK MASK [GATEWAY
 * [METRIC]]", "--dhcp-option DNS|DOMAIN VALUE", "--tun-mtu N", "--lladdr MAC"), resolves the
 * remote (states 2 and 3), asks for the user name and password when auth-user-pass is set
 * (fillCredentials; an empty password is refused, AUTH_FAILED), then reports what a server would
 * push: the ifconfig address (logLevel; without one, this machine's address toward the server),
 * the routes (logEvent), DNS servers (logInfo) and search domains (logDebug). It takes the tun
 * (fetchPid; for "--dev tap" the TapEmulator's link, over which it exchanges frames), reports
 * connected (4, then 1001) and counts the packets read from it (updateTraffic) until stopped.
 * Pausing is the wrapper's: a reconnect gives the tun back and waits in checkPause. See engine.h.
 *   g(2) stop  g(10) reconnect
 *   d() a TAP device  j() its MAC  q() its VLAN  l() MTU  g() state
 *   h() server host  f() server address  e() server port  k() proxy host  n() proxy address  m() proxy port
 */
#include "engine.h"

static char mac[6];
static int mtu, tap;

static void set_state(JNIEnv *env, jobject self, int s)
{
    state = s;
    engine_call(env, self, "setState", "(I)V", s);
}

/* "255.255.255.0" or "24" as a prefix length; a peer address (p2p ifconfig) gives 32. */
static int prefix_length(const char *mask)
{
    struct in_addr a;
    if (strchr(mask, '.') == NULL || inet_pton(AF_INET, mask, &a) != 1)
        return atoi(mask);
    unsigned int inverse = ~ntohl(a.s_addr);
    return (inverse & (inverse + 1)) == 0 ? 32 - __builtin_popcount(inverse) : 32;
}

static void report(JNIEnv *env, jobject self, const char *method, const char *sig, const char *text, int n,
                   const char *text2, int n2)
{
    jstring a = (*env)->NewStringUTF(env, text), b = (*env)->NewStringUTF(env, text2 ? text2 : "");
    if (strcmp(sig, "(Ljava/lang/String;)V") == 0)
        engine_call(env, self, method, sig, a);
    else if (strcmp(sig, "(Ljava/lang/String;I)V") == 0)
        engine_call(env, self, method, sig, a, n);
    else
        engine_call(env, self, method, sig, a, n, b, n2);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, b);
}

/* What the server would push: the address, routes, DNS servers and search domains. */
static void push(JNIEnv *env, jobject self, int argc, char **argv, const char *local, int family)
{
    int address = 0;
    for (int i = 0; i + 1 < argc; i++)
        if (strcmp(argv[i], "--ifconfig") == 0) {
            const char *mask = i + 2 < argc && argv[i + 2][0] != '-' ? argv[i + 2] : "32";
            report(env, self, "logLevel", "(Ljava/lang/String;I)V", argv[i + 1], prefix_length(mask), NULL, 0);
            address = 1;
        }
    if (!address && !tap)
        report(env, self, "logLevel", "(Ljava/lang/String;I)V", local, family == AF_INET6 ? 128 : 32, NULL, 0);
    for (int i = 0; i + 2 < argc; i++) {
        if (strcmp(argv[i], "--route") == 0) {
            const char *gateway = i + 3 < argc && argv[i + 3][0] != '-' ? argv[i + 3] : "";
            int metric = gateway[0] && i + 4 < argc && argv[i + 4][0] != '-' ? atoi(argv[i + 4]) : 0;
            report(env, self, "logEvent", "(Ljava/lang/String;ILjava/lang/String;I)V", argv[i + 1],
                   prefix_length(argv[i + 2]), gateway, metric);
        } else if (strcmp(argv[i], "--dhcp-option") == 0) {
            if (strcmp(argv[i + 1], "DNS") == 0)
                report(env, self, "logInfo", "(Ljava/lang/String;)V", argv[i + 2], 0, NULL, 0);
            else if (strcmp(argv[i + 1], "DOMAIN") == 0)
                report(env, self, "logDebug", "(Ljava/lang/String;)V", argv[i + 2], 0, NULL, 0);
        }
    }
}

JNIEXPORT jint JNICALL
Java_it_valrevan_openvpn_OpenVpn_i(JNIEnv *env, jobject self, jobjectArray array)
{
    int argc, family, tun = -1;
    char **argv = engine_args(env, array, &argc);
    const char *host = engine_option(argc, argv, "--remote");
    const char *dev = engine_option(argc, argv, "--dev");
    const char *lladdr = engine_option(argc, argv, "--lladdr");
    const char *tun_mtu = engine_option(argc, argv, "--tun-mtu");
    char user[256], password[256], local[64];
    int auth = 0;

    engine_start();
    for (int i = 0; i < argc; i++)
        auth |= strcmp(argv[i], "--auth-user-pass") == 0;
    tap = dev != NULL && strncmp(dev, "tap", 3) == 0;
    mtu = tun_mtu ? atoi(tun_mtu) : 0;
    memset(mac, 0, sizeof mac);
    if (lladdr)
        sscanf(lladdr, "%hhx:%hhx:%hhx:%hhx:%hhx:%hhx", &mac[0], &mac[1], &mac[2], &mac[3], &mac[4], &mac[5]);
    snprintf(server_host, sizeof server_host, "%s", host ? host : "");
    server_port = 1194;
    for (int i = 0; i + 2 < argc; i++)
        if (strcmp(argv[i], "--remote") == 0 && argv[i + 2][0] != '-')
            server_port = atoi(argv[i + 2]);
    server_address[0] = 0;
    set_state(env, self, 2);
    int err = engine_resolve(server_host, server_address, sizeof server_address, &family);
    if (host == NULL || err != 0) {
        engine_message(env, self, "logMessage", "RESOLVE: Cannot resolve host address: %s: %s", server_host,
                       host ? gai_strerror(err) : "no --remote given");
        goto out;
    }
    set_state(env, self, 3);
    set_state(env, self, 6);
    if (auth && !engine_login(env, self, "fillCredentials", sizeof password, user, password)) {
        if (engine_pending() != CMD_STOP)
            engine_message(env, self, "logMessage", "AUTH: Received control message: AUTH_FAILED (user %s)", user);
        goto out;
    }
    if (engine_pending() == CMD_STOP || engine_local_address(server_address, server_port, local, sizeof local) != 0)
        goto out;
    push(env, self, argc, argv, local, family);
    for (;;) {
        tun = engine_call(env, self, "fetchPid", "()I");
        if (tun < 0) {
            engine_message(env, self, "logMessage", "%s", "Cannot open TUN/TAP dev");
            goto out;
        }
        set_state(env, self, 4);
        set_state(env, self, 1001);
        long long last = now_ms();
        int command;
        do {
            command = engine_wait(tun, 200);
            if (now_ms() - last >= 1000) {
                engine_call(env, self, "updateTraffic", "(JJ)V", (jlong) rx_bytes, (jlong) tx_bytes);
                last = now_ms();
            }
        } while (command != CMD_STOP && command != CMD_RECONNECT);
        engine_call(env, self, "cleanup", "()V");
        tun = -1;
        if (command == CMD_STOP) {
            set_state(env, self, 5);
            break;
        }
        /* a reconnect, also how a pause begins: the link is down until the wrapper lets go */
        set_state(env, self, 6);
        engine_call(env, self, "checkPause", "()Z");
        if (engine_pending() == CMD_STOP)
            break;
    }
out:
    set_state(env, self, 0);
    engine_free_args(argc, argv);
    return 0;
}

/* Called with the tun the session still held; the tun belongs to the caller. */
JNIEXPORT void JNICALL Java_it_valrevan_openvpn_OpenVpn_f__I(JNIEnv *env, jobject self, jint tun) { }

JNIEXPORT void JNICALL Java_it_valrevan_openvpn_OpenVpn_g__I(JNIEnv *env, jobject self, jint flag)
{
    engine_post(flag == 2 ? CMD_STOP : CMD_RECONNECT);
}

JNIEXPORT jint JNICALL Java_it_valrevan_openvpn_OpenVpn_g__(JNIEnv *env, jobject self) { return state; }
JNIEXPORT jboolean JNICALL Java_it_valrevan_openvpn_OpenVpn_d(JNIEnv *env, jobject self) { return tap; }
JNIEXPORT jint JNICALL Java_it_valrevan_openvpn_OpenVpn_l(JNIEnv *env, jobject self) { return mtu; }
JNIEXPORT jint JNICALL Java_it_valrevan_openvpn_OpenVpn_q(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_it_valrevan_openvpn_OpenVpn_e(JNIEnv *env, jobject self) { return server_port; }
JNIEXPORT jint JNICALL Java_it_valrevan_openvpn_OpenVpn_m(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jbyteArray JNICALL Java_it_valrevan_openvpn_OpenVpn_j(JNIEnv *env, jobject self)
{
    jbyteArray a = (*env)->NewByteArray(env, sizeof mac);
    (*env)->SetByteArrayRegion(env, a, 0, sizeof mac, (jbyte *) mac);
    return a;
}

JNIEXPORT jstring JNICALL Java_it_valrevan_openvpn_OpenVpn_h(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, server_host);
}

JNIEXPORT jstring JNICALL Java_it_valrevan_openvpn_OpenVpn_f__(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, server_address);
}

JNIEXPORT jstring JNICALL Java_it_valrevan_openvpn_OpenVpn_k(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_it_valrevan_openvpn_OpenVpn_n(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "");
}
