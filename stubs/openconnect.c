/*
 * Stand-in for the native OpenConnect engine "openconnect" behind
 * it.valrevan.openconnect.OpenConnectClient (its external functions; it calls back the private
 * methods OpenConnectClient.kt names): not the original library, and no OpenConnect/AnyConnect
 * protocol is spoken. n(args) is engine.h's engine_run with OpenConnectClient's methods: it takes
 * "--server HOST [--port PORT]", resolves the host (states 1 and 2), asks whether to trust the
 * server's certificate (a(key, value): the stand-in's server has no real certificate, so the key
 * is a fingerprint of HOST:PORT), asks for the login (a(user, password, force); an empty password
 * is refused with an error message), reports this machine's address toward the server as the
 * tunnel's (a(text, prefix)) with a default route (a(network, prefix, gateway, metric)), takes the
 * tun (b()), reports connected (4) and counts the packets read from the tun (a(rx, tx)) until it
 * is stopped.
 *   i() server host  d() server port  h() server address  l() proxy host  e() proxy port
 *   p() proxy address  c() state
 *   g() pause  j() resume  f() reconnect (a new run when pendingArgs is set)  m() stop
 */
#include "engine.h"

static const struct engine_names names = {
    "d", "e", "a", "a", "a", "a", "b", "o", "a", "n", "pendingArgs"
};

JNIEXPORT jint JNICALL
Java_it_valrevan_openconnect_OpenConnectClient_n(JNIEnv *env, jobject self, jobjectArray array)
{
    return engine_run(env, self, array, &names);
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
