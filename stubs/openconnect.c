/*
 * Stand-in for the native OpenConnect engine "openconnect" behind
 * it.valrevan.openconnect.OpenConnectClient (its external functions; it calls back the private
 * methods OpenConnectClient.kt names): not the original library, and no OpenConnect/AnyConnect
 * protocol is spoken. n(args) takes "--server HOST [--port PORT]", resolves the host (states 1
 * and 2), asks whether to trust the server's certificate (a(key, value): the stand-in's server
 * has no real certificate, so the key is a fingerprint of HOST:PORT), asks for the login
 * (a(user, password, force); an empty password is refused with an error message), reports this
 * machine's address toward the server as the tunnel's (a(text, prefix)) with a default route
 * (a(network, prefix, gateway, metric)), takes the tun (b()), reports connected (4) and counts the
 * packets read from the tun (a(rx, tx)) until it is stopped. See engine.h.
 *   i() server host  d() server port  h() server address  l() proxy host  e() proxy port
 *   p() proxy address  c() state
 *   g() pause  j() resume  f() reconnect (a new run when pendingArgs is set)  m() stop
 */
#include "engine.h"

static char server_host[256], server_address[64];
static int server_port, state;

static void set_state(JNIEnv *env, jobject self, int s)
{
    state = s;
    engine_call(env, self, "d", "(I)V", s);
}

static void error(JNIEnv *env, jobject self, const char *format, const char *value)
{
    engine_message(env, self, "e", format, value);
}

/* Connected until a command ends it; returns whether the wrapper runs again (new arguments). */
static int connected(JNIEnv *env, jobject self, int tun)
{
    int paused = 0;
    long long last = now_ms();
    set_state(env, self, 4);
    engine_call(env, self, "o", "()V");
    for (;;) {
        int command = engine_wait(paused ? -1 : tun, 200);
        if (now_ms() - last >= 1000) {
            engine_call(env, self, "a", "(JJ)V", (jlong) rx_bytes, (jlong) tx_bytes);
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
            if (engine_field_set(env, self, "pendingArgs"))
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

/* The stand-in server's certificate fingerprint: FNV-1a of "host:port", as hex pairs. */
static void fingerprint(char *out, size_t size)
{
    char text[300];
    unsigned long long h = 1469598103934665603ULL;
    snprintf(text, sizeof text, "%s:%d", server_host, server_port);
    for (const char *c = text; *c; c++)
        h = (h ^ (unsigned char) *c) * 1099511628211ULL;
    out[0] = 0;
    for (int i = 7; i >= 0; i--)
        snprintf(out + strlen(out), size - strlen(out), i ? "%02X:" : "%02X", (unsigned) (h >> (i * 8)) & 0xff);
}

JNIEXPORT jint JNICALL
Java_it_valrevan_openconnect_OpenConnectClient_n(JNIEnv *env, jobject self, jobjectArray array)
{
    int argc, family, tun = -1, again = 0;
    char **argv = engine_args(env, array, &argc);
    const char *host = engine_option(argc, argv, "--server");
    const char *port = engine_option(argc, argv, "--port");
    char user[256], password[256], local[64], print[64];

    engine_start();
    snprintf(server_host, sizeof server_host, "%s", host ? host : "");
    server_port = port ? atoi(port) : 443;
    server_address[0] = 0;
    set_state(env, self, 1);
    int err = engine_resolve(server_host, server_address, sizeof server_address, &family);
    if (host == NULL || err != 0) {
        error(env, self, "Cannot resolve server: %s", host ? gai_strerror(err) : "no --server given");
        goto out;
    }
    set_state(env, self, 2);
    set_state(env, self, 3);
    fingerprint(print, sizeof print);
    jstring key = (*env)->NewStringUTF(env, print);
    jboolean trusted = engine_call(env, self, "a", "(Ljava/lang/String;Z)Z", key, JNI_FALSE);
    if (engine_pending() == CMD_STOP)
        goto out;
    if (!trusted) {
        error(env, self, "Server certificate %s not trusted", print);
        goto out;
    }
    if (!engine_login(env, self, "a", sizeof password, user, password)) {
        if (engine_pending() != CMD_STOP)
            error(env, self, "Login failed for user %s", user);
        goto out;
    }
    if (engine_pending() == CMD_STOP)
        goto out;
    if (engine_local_address(server_address, server_port, local, sizeof local) != 0) {
        error(env, self, "No route to %s", server_address);
        goto out;
    }
    jstring a = (*env)->NewStringUTF(env, local), any = (*env)->NewStringUTF(env, family == AF_INET6 ? "::" : "0.0.0.0"),
            none = (*env)->NewStringUTF(env, "");
    engine_call(env, self, "a", "(Ljava/lang/String;I)V", a, family == AF_INET6 ? 128 : 32);
    engine_call(env, self, "a", "(Ljava/lang/String;ILjava/lang/String;I)V", any, 0, none, 0);
    tun = engine_call(env, self, "b", "()I");
    if (tun < 0) {
        error(env, self, "%s", "No tun for the tunnel");
        goto out;
    }
    again = connected(env, self, tun);
    engine_call(env, self, "n", "()V");
out:
    if (!again)
        set_state(env, self, 0);
    engine_free_args(argc, argv);
    return 0;
}

/* Called with the tun the session still held when it ended; the tun belongs to the caller. */
JNIEXPORT void JNICALL Java_it_valrevan_openconnect_OpenConnectClient_e__I(JNIEnv *env, jobject self, jint tun) { }

JNIEXPORT jstring JNICALL Java_it_valrevan_openconnect_OpenConnectClient_i(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, server_host);
}

JNIEXPORT jstring JNICALL Java_it_valrevan_openconnect_OpenConnectClient_h(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, server_address);
}

JNIEXPORT jstring JNICALL Java_it_valrevan_openconnect_OpenConnectClient_l(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_it_valrevan_openconnect_OpenConnectClient_p(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_it_valrevan_openconnect_OpenConnectClient_c(JNIEnv *env, jobject self) { return state; }
JNIEXPORT jint JNICALL Java_it_valrevan_openconnect_OpenConnectClient_d(JNIEnv *env, jobject self) { return server_port; }
JNIEXPORT jint JNICALL Java_it_valrevan_openconnect_OpenConnectClient_e__(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL Java_it_valrevan_openconnect_OpenConnectClient_f(JNIEnv *env, jobject self) { engine_post(CMD_RECONNECT); }
JNIEXPORT void JNICALL Java_it_valrevan_openconnect_OpenConnectClient_g(JNIEnv *env, jobject self) { engine_post(CMD_PAUSE); }
JNIEXPORT void JNICALL Java_it_valrevan_openconnect_OpenConnectClient_j(JNIEnv *env, jobject self) { engine_post(CMD_RESUME); }
JNIEXPORT void JNICALL Java_it_valrevan_openconnect_OpenConnectClient_m(JNIEnv *env, jobject self) { engine_post(CMD_STOP); }
