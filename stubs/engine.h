/*
 * Shared part of the VPN engine stand-ins (sstpclient.c, openconnect.c, openvpn.c): not the
 * original engines. There is no VPN server behind them: a session resolves the server it is
 * given, asks for what the Kotlin wrapper's callbacks offer, reports the address that this
 * machine uses toward the server as the tunnel's address, then counts the packets it reads from
 * the tun until it is told to stop. Commands from other threads (pause, resume, reconnect, stop)
 * reach the session's loop through a pipe. One session runs at a time, as in a sandbox process.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define CMD_STOP 'x'
#define CMD_PAUSE 'p'
#define CMD_RESUME 'r'
#define CMD_RECONNECT 'c'

static int control[2] = { -1, -1 };
static long long rx_bytes, tx_bytes;

static inline void engine_start(void)
{
    if (control[0] < 0 && pipe(control) == 0) {
        fcntl(control[0], F_SETFL, O_NONBLOCK);
        fcntl(control[1], F_SETFL, O_NONBLOCK);
    }
    char c;
    while (read(control[0], &c, 1) == 1)
        ;
    rx_bytes = tx_bytes = 0;
}

/* A command for the running session; one sent while none runs is dropped by the next start. */
static inline void engine_post(char command)
{
    if (control[1] >= 0)
        (void) !write(control[1], &command, 1);
}

/*
 * Waits up to ms for a command or a packet on tun (-1: no tun); a packet is read and counted as
 * sent. Returns the command, or 0.
 */
static inline int engine_wait(int tun, int ms)
{
    struct pollfd p[2] = { { control[0], POLLIN, 0 }, { tun, POLLIN, 0 } };
    if (poll(p, tun >= 0 ? 2 : 1, ms) <= 0)
        return 0;
    char c;
    if ((p[0].revents & POLLIN) && read(control[0], &c, 1) == 1)
        return c;
    if (tun >= 0 && (p[1].revents & POLLIN)) {
        char packet[65536];
        ssize_t n = read(tun, packet, sizeof packet);
        if (n > 0)
            tx_bytes += n;
        else
            usleep(ms * 1000); /* nothing more to read for now */
    }
    return 0;
}

static inline long long now_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

/* Numeric text of host's first address; 0 on success, else the resolver's error. */
static inline int engine_resolve(const char *host, char *address, size_t size, int *family)
{
    struct addrinfo hints = { 0 }, *info;
    hints.ai_socktype = SOCK_DGRAM;
    int err = getaddrinfo(host, NULL, &hints, &info);
    if (err != 0)
        return err;
    *family = info->ai_family;
    getnameinfo(info->ai_addr, info->ai_addrlen, address, size, NULL, 0, NI_NUMERICHOST);
    freeaddrinfo(info);
    return 0;
}

/* The address this machine sends from toward address:port (no packet is sent). */
static inline int engine_local_address(const char *address, int port, char *local, size_t size)
{
    struct addrinfo hints = { 0 }, *info;
    char service[16];
    snprintf(service, sizeof service, "%d", port);
    hints.ai_socktype = SOCK_DGRAM;
    hints.ai_flags = AI_NUMERICHOST;
    if (getaddrinfo(address, service, &hints, &info) != 0)
        return -1;
    int s = socket(info->ai_family, SOCK_DGRAM, 0);
    struct sockaddr_storage me;
    socklen_t len = sizeof me;
    int ok = s >= 0 && connect(s, info->ai_addr, info->ai_addrlen) == 0
             && getsockname(s, (struct sockaddr *) &me, &len) == 0
             && getnameinfo((struct sockaddr *) &me, len, local, size, NULL, 0, NI_NUMERICHOST) == 0;
    if (s >= 0)
        close(s);
    freeaddrinfo(info);
    return ok ? 0 : -1;
}

/* The value after option in argv ("--server host"), or NULL. */
static inline const char *engine_option(int argc, char **argv, const char *option)
{
    for (int i = 0; i + 1 < argc; i++)
        if (strcmp(argv[i], option) == 0)
            return argv[i + 1];
    return NULL;
}

static inline char **engine_args(JNIEnv *env, jobjectArray array, int *argc)
{
    *argc = array ? (*env)->GetArrayLength(env, array) : 0;
    char **argv = calloc(*argc + 1, sizeof *argv);
    for (int i = 0; i < *argc; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, array, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return argv;
}

static inline void engine_free_args(int argc, char **argv)
{
    for (int i = 0; i < argc; i++)
        free(argv[i]);
    free(argv);
}

/* Calls the wrapper's method by name: sig's return letter picks the call (V, I or Z). */
static inline jint engine_call(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    jint result = 0;
    va_list ap;
    va_start(ap, sig);
    switch (strchr(sig, ')')[1]) {
    case 'I': result = (*env)->CallIntMethodV(env, self, id, ap); break;
    case 'Z': result = (*env)->CallBooleanMethodV(env, self, id, ap); break;
    default: (*env)->CallVoidMethodV(env, self, id, ap); break;
    }
    va_end(ap);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    return result;
}

/* Calls a method taking one string: text is made a Java string for it. */
static inline void engine_call_text(JNIEnv *env, jobject self, const char *name, const char *text)
{
    jstring s = (*env)->NewStringUTF(env, text);
    engine_call(env, self, name, "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
}

static inline void engine_message(JNIEnv *env, jobject self, const char *name, const char *format, ...)
{
    char text[512];
    va_list ap;
    va_start(ap, format);
    vsnprintf(text, sizeof text, format, ap);
    va_end(ap);
    engine_call_text(env, self, name, text);
}

/* Whether the wrapper's field (an argument array for the next run) is set. */
static inline int engine_field_set(JNIEnv *env, jobject self, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID id = (*env)->GetFieldID(env, cls, name, "[Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jobject value = (*env)->GetObjectField(env, self, id);
    int set = value != NULL;
    (*env)->DeleteLocalRef(env, value);
    return set;
}

/*
 * The login the stand-in takes: a password the callback gave (u and p are its two buffers). The
 * stand-in has no accounts: an empty password is refused.
 */
static inline int engine_login(JNIEnv *env, jobject self, const char *name, jsize size, char *user, char *password)
{
    jbyteArray u = (*env)->NewByteArray(env, size), p = (*env)->NewByteArray(env, size);
    engine_call(env, self, name, "([B[BZ)V", u, p, JNI_FALSE);
    (*env)->GetByteArrayRegion(env, u, 0, size - 1, (jbyte *) user);
    (*env)->GetByteArrayRegion(env, p, 0, size - 1, (jbyte *) password);
    user[size - 1] = password[size - 1] = 0;
    (*env)->DeleteLocalRef(env, u);
    (*env)->DeleteLocalRef(env, p);
    return password[0] != 0;
}

/* A command already waiting, without blocking: what arrived while a callback ran. */
static inline int engine_pending(void)
{
    return engine_wait(-1, 0);
}

/* What the SSTP and OpenConnect stand-ins differ in: the names of their wrapper's methods. */
struct engine_names {
    const char *state;    /* (I)V a state: 1 resolving, 2 resolved, 3 connecting, 4 connected, ... */
    const char *message;  /* (String)V a message for the user */
    const char *trust;    /* (String, Z)Z trust the server's certificate, or NULL not to ask */
    const char *login;    /* ([B[BZ)V the user name and password */
    const char *address;  /* (String, I)V the tunnel's address and prefix length */
    const char *route;    /* (String, I, String, I)V a route: network, prefix length, gateway, metric */
    const char *tun;      /* ()I the tun */
    const char *up;       /* ()V the engine is up */
    const char *traffic;  /* (JJ)V bytes received and sent so far */
    const char *released; /* ()V the tun is given back */
    const char *next;     /* field: arguments for another run */
};

static char server_host[256], server_address[64];
static int server_port, state;

static inline void engine_state(JNIEnv *env, jobject self, const struct engine_names *e, int s)
{
    state = s;
    engine_call(env, self, e->state, "(I)V", s);
}

/* Connected until a command ends it; returns whether the wrapper runs again (new arguments). */
static inline int engine_connected(JNIEnv *env, jobject self, int tun, const struct engine_names *e)
{
    int paused = 0;
    long long last = now_ms();
    engine_state(env, self, e, 4);
    engine_call(env, self, e->up, "()V");
    for (;;) {
        int command = engine_wait(paused ? -1 : tun, 200);
        if (now_ms() - last >= 1000) {
            engine_call(env, self, e->traffic, "(JJ)V", (jlong) rx_bytes, (jlong) tx_bytes);
            last = now_ms();
        }
        switch (command) {
        case CMD_PAUSE:
            if (!paused) {
                engine_state(env, self, e, 7);
                paused = 1;
                engine_state(env, self, e, 8);
            }
            break;
        case CMD_RESUME:
            if (paused) {
                paused = 0;
                engine_state(env, self, e, 3);
                engine_state(env, self, e, 4);
            }
            break;
        case CMD_RECONNECT:
            if (engine_field_set(env, self, e->next))
                return 1;
            paused = 0;
            engine_state(env, self, e, 3);
            engine_state(env, self, e, 4);
            break;
        case CMD_STOP:
            engine_state(env, self, e, 5);
            return 0;
        }
    }
}

/* The stand-in server's certificate fingerprint: FNV-1a of "host:port", as hex pairs. */
static inline void engine_fingerprint(char *out, size_t size)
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

/*
 * One run of "--server HOST [--port PORT]": resolve (1, 2), connect (3), trust the server's
 * certificate if asked, log in, report the address this machine uses toward the server and a
 * default route, take the tun and stay connected (4) until stopped. Ends disconnected (0) unless
 * the wrapper runs again with new arguments.
 */
static inline jint engine_run(JNIEnv *env, jobject self, jobjectArray array, const struct engine_names *e)
{
    int argc, family, tun, again = 0;
    char **argv = engine_args(env, array, &argc);
    const char *host = engine_option(argc, argv, "--server");
    const char *port = engine_option(argc, argv, "--port");
    char user[256], password[256], local[64], print[64];

    engine_start();
    snprintf(server_host, sizeof server_host, "%s", host ? host : "");
    server_port = port ? atoi(port) : 443;
    server_address[0] = 0;
    engine_state(env, self, e, 1);
    int err = engine_resolve(server_host, server_address, sizeof server_address, &family);
    if (host == NULL || err != 0) {
        engine_message(env, self, e->message, "Cannot resolve server %s: %s", server_host,
                       host ? gai_strerror(err) : "no --server given");
        goto out;
    }
    engine_state(env, self, e, 2);
    engine_state(env, self, e, 3);
    if (e->trust) {
        engine_fingerprint(print, sizeof print);
        jstring key = (*env)->NewStringUTF(env, print);
        jboolean trusted = engine_call(env, self, e->trust, "(Ljava/lang/String;Z)Z", key, JNI_FALSE);
        (*env)->DeleteLocalRef(env, key);
        if (engine_pending() == CMD_STOP)
            goto out;
        if (!trusted) {
            engine_message(env, self, e->message, "Server certificate %s not trusted", print);
            goto out;
        }
    }
    if (!engine_login(env, self, e->login, sizeof password, user, password)) {
        if (engine_pending() != CMD_STOP)
            engine_message(env, self, e->message, "Login failed for user %s", user);
        goto out;
    }
    if (engine_pending() == CMD_STOP)
        goto out;
    if (engine_local_address(server_address, server_port, local, sizeof local) != 0) {
        engine_message(env, self, e->message, "No route to %s", server_address);
        goto out;
    }
    jstring a = (*env)->NewStringUTF(env, local), none = (*env)->NewStringUTF(env, ""),
            any = (*env)->NewStringUTF(env, family == AF_INET6 ? "::" : "0.0.0.0");
    engine_call(env, self, e->address, "(Ljava/lang/String;I)V", a, family == AF_INET6 ? 128 : 32);
    engine_call(env, self, e->route, "(Ljava/lang/String;ILjava/lang/String;I)V", any, 0, none, 0);
    tun = engine_call(env, self, e->tun, "()I");
    if (tun < 0) {
        engine_message(env, self, e->message, "%s", "No tun for the tunnel");
        goto out;
    }
    again = engine_connected(env, self, tun, e);
    engine_call(env, self, e->released, "()V");
out:
    if (!again)
        engine_state(env, self, e, 0);
    engine_free_args(argc, argv);
    return 0;
}
