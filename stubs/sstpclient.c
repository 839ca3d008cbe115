/*
 * Stand-in for the native SSTP engine "sstpclient" behind it.valrevan.sstpvpn.SstpClient (its
 * external functions; it calls back the private methods SstpClient.kt names): not the original
 * library, and no SSTP is spoken. n(argv) is engine.h's engine_run with SstpClient's methods: it
 * takes "--server HOST [--port PORT]", resolves the host (states 1 and 2), asks for the user name
 * and password (fillCredentials; an empty password is refused), reports this machine's address
 * toward the server as the tunnel's (logLevel) with a default route (logEvent), takes the tun
 * (fetchPid), reports connected (4) and counts the packets read from the tun (updateTraffic)
 * until it is stopped.
 *   c() proxy host   e() server host   i() server address   j() proxy address
 *   f() server port  g() proxy port    m() state
 *   d() pause  h() resume  k() reconnect (a new run when nextArgs is set)  l() disconnect
 */
#include "engine.h"

static const struct engine_names names = {
    "setState", "logMessage", NULL, "fillCredentials", "logLevel", "logEvent", "fetchPid",
    "notifyConnected", "updateTraffic", "reset", "nextArgs"
};

JNIEXPORT jint JNICALL
Java_it_valrevan_sstpvpn_SstpClient_n(JNIEnv *env, jobject self, jobjectArray array)
{
    return engine_run(env, self, array, &names);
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
