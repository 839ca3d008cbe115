/*
 * Stand-in for the native SSTP engine "sstpclient" behind it.valrevan.sstpvpn.SstpClient (its
 * external functions; it calls back the private methods SstpClient.kt names): not the original
 * library, and no SSTP is spoken. n(argv) takes "--server HOST [--port PORT]", resolves the host
 * (states 1 and 2), asks for the user name and password (fillCredentials; an empty password is
 * refused), reports this machine's address toward the server as the tunnel's (logLevel) with a
 * default route (logEvent), takes the tun (fetchPid), reports connected (4) and counts the packets
 * read from the tun (updateTraffic) until it is stopped. See engine.h.
 *   c() proxy host   e() server host   i() server address   j() proxy address
 *   f() server port  g() proxy port    m() state
 *   d() pause  h() resume  k() reconnect (a new run when nextArgs is set)  l() disconnect
 */
#include "engine.h"

static char server_host[256], server_address[64];
static int server_port, state;

static void set_state(JNIEnv *env, jobject self, int s)
{
    state = s;
    engine_call(env, self, "setState", "(I)V", s);
}

/* Connected until a command ends it; returns whether the wrapper runs again (new arguments). */
static int connected(JNIEnv *env, jobject self, int tun)
{
    int paused = 0;
    long long last = now_ms();
    set_state(env, self, 4);
    engine_call(env, self, "notifyConnected", "()V");
    for (;;) {
        int command = engine_wait(paused ? -1 : tun, 200);
        if (now_ms() - last >= 1000) {
            engine_call(env, self, "updateTraffic", "(JJ)V", (jlong) rx_bytes, (jlong) tx_bytes);
            last = now_ms();
        }
        switch (command) {
        case CMD_PAUSE:
            if (!paused) {
                set_state(env, self, 7);
                paused = 1;
                set_state(env, self, 8);
            }
            break;
        case CMD_RESUME:
            if (paused) {
                paused = 0;
                set_state(env, self, 3);
                set_state(env, self, 4);
            }
            break;
        case CMD_RECONNECT:
            if (engine_field_set(env, self, "nextArgs"))
                return 1;
            paused = 0;
            set_state(env, self, 3);
            set_state(env, self, 4);
            break;
        case CMD_STOP:
            set_state(env, self, 5);
            return 0;
        }
    }
}

JNIEXPORT jint JNICALL
Java_it_valrevan_sstpvpn_SstpClient_n(JNIEnv *env, jobject self, jobjectArray array)
{
    int argc, family, tun = -1, again = 0;
    char **argv = engine_args(env, array, &argc);
    const char *host = engine_option(argc, argv, "--server");
    const char *port = engine_option(argc, argv, "--port");
    char user[256], password[256], local[64];

    engine_start();
    snprintf(server_host, sizeof server_host, "%s", host ? host : "");
    server_port = port ? atoi(port) : 443;
    server_address[0] = 0;
    set_state(env, self, 1);
    int err = engine_resolve(server_host, server_address, sizeof server_address, &family);
    if (host == NULL || err != 0) {
        engine_message(env, self, "logMessage", "Cannot resolve server %s: %s", server_host,
                       host ? gai_strerror(err) : "no --server given");
        goto out;
    }
    set_state(env, self, 2);
    set_state(env, self, 3);
    if (!engine_login(env, self, "fillCredentials", sizeof password, user, password)) {
        if (engine_pending() != CMD_STOP)
            engine_message(env, self, "logMessage", "Authentication failed for user %s", user);
        goto out;
    }
    if (engine_pending() == CMD_STOP)
        goto out;
    if (engine_local_address(server_address, server_port, local, sizeof local) != 0) {
        engine_message(env, self, "logMessage", "No route to %s", server_address);
        goto out;
    }
    jstring a = (*env)->NewStringUTF(env, local), any = (*env)->NewStringUTF(env, family == AF_INET6 ? "::" : "0.0.0.0"),
            none = (*env)->NewStringUTF(env, "");
    engine_call(env, self, "logLevel", "(Ljava/lang/String;I)V", a, family == AF_INET6 ? 128 : 32);
    engine_call(env, self, "logEvent", "(Ljava/lang/String;ILjava/lang/String;I)V", any, 0, none, 0);
    tun = engine_call(env, self, "fetchPid", "()I");
    if (tun < 0) {
        engine_message(env, self, "logMessage", "%s", "No tun for the tunnel");
        goto out;
    }
    again = connected(env, self, tun);
    engine_call(env, self, "reset", "()V");
out:
    if (!again)
        set_state(env, self, 0);
    engine_free_args(argc, argv);
    return 0;
}

/* Called with the tun the session still held when it ended; the tun belongs to the caller. */
JNIEXPORT void JNICALL Java_it_valrevan_sstpvpn_SstpClient_e__I(JNIEnv *env, jobject self, jint tun) { }

JNIEXPORT jstring JNICALL Java_it_valrevan_sstpvpn_SstpClient_c(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_it_valrevan_sstpvpn_SstpClient_e__(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, server_host);
}

JNIEXPORT jstring JNICALL Java_it_valrevan_sstpvpn_SstpClient_i(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, server_address);
}

JNIEXPORT jstring JNICALL Java_it_valrevan_sstpvpn_SstpClient_j(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_it_valrevan_sstpvpn_SstpClient_f(JNIEnv *env, jobject self) { return server_port; }
JNIEXPORT jint JNICALL Java_it_valrevan_sstpvpn_SstpClient_g(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_it_valrevan_sstpvpn_SstpClient_m(JNIEnv *env, jobject self) { return state; }
JNIEXPORT void JNICALL Java_it_valrevan_sstpvpn_SstpClient_d(JNIEnv *env, jobject self) { engine_post(CMD_PAUSE); }
JNIEXPORT void JNICALL Java_it_valrevan_sstpvpn_SstpClient_h(JNIEnv *env, jobject self) { engine_post(CMD_RESUME); }
JNIEXPORT void JNICALL Java_it_valrevan_sstpvpn_SstpClient_k(JNIEnv *env, jobject self) { engine_post(CMD_RECONNECT); }
JNIEXPORT void JNICALL Java_it_valrevan_sstpvpn_SstpClient_l(JNIEnv *env, jobject self) { engine_post(CMD_STOP); }
