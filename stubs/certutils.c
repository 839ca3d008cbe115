/*
 * Stand-in for the native library "certutils": the file-descriptor helpers that
 * it.valrevan.certutils.CertUtils declares as native and OnDemandService calls. Plain POSIX
 * calls on real descriptors, built by tools/native-stubs.sh; not the original library.
 *   a(int[2])        socketpair: [0] is polled by a(int, int), writing to [1] wakes it
 *   a(fd, byte[])    write the bytes to fd
 *   a(socket, tun)   wait for the socket or a packet on the tun: the packet's destination
 *                    address, "" for a wake-up or a packet without one, null when either ends
 *   a(fd)            close fd
 * The methods are overloaded, so each carries its JNI long name (name__argument-signature).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL
Java_it_valrevan_certutils_CertUtils_a___3I(JNIEnv *env, jclass cls, jintArray fds)
{
    int sv[2];
    if (socketpair(AF_UNIX, SOCK_STREAM, 0, sv) != 0)
        return JNI_FALSE;
    jint out[2] = { sv[0], sv[1] };
    (*env)->SetIntArrayRegion(env, fds, 0, 2, out);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_it_valrevan_certutils_CertUtils_a__I_3B(JNIEnv *env, jclass cls, jint fd, jbyteArray data)
{
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jsize done = 0;
    while (done < len) {
        ssize_t n = write(fd, bytes + done, len - done);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            break;
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return done == len ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_it_valrevan_certutils_CertUtils_a__II(JNIEnv *env, jclass cls, jint socketFd, jint tunFd)
{
    unsigned char buf[65536];
    char text[INET6_ADDRSTRLEN] = "";
    struct pollfd p[2] = { { socketFd, POLLIN, 0 }, { tunFd, POLLIN, 0 } };

    if (poll(p, 2, -1) < 0)
        return errno == EINTR ? (*env)->NewStringUTF(env, "") : NULL;
    if ((p[0].revents | p[1].revents) & (POLLERR | POLLNVAL))
        return NULL;
    if (p[0].revents & (POLLIN | POLLHUP)) {
        /* a wake-up from the other end of the pair: the caller re-checks its flags */
        return read(socketFd, buf, sizeof buf) > 0 ? (*env)->NewStringUTF(env, "") : NULL;
    }
    ssize_t n = read(tunFd, buf, sizeof buf);
    if (n < 0 && (errno == EAGAIN || errno == EINTR))
        return (*env)->NewStringUTF(env, "");
    if (n <= 0)
        return NULL;
    if ((buf[0] >> 4) == 4 && n >= 20)
        inet_ntop(AF_INET, buf + 16, text, sizeof text);
    else if ((buf[0] >> 4) == 6 && n >= 40)
        inet_ntop(AF_INET6, buf + 24, text, sizeof text);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL
Java_it_valrevan_certutils_CertUtils_a__I(JNIEnv *env, jclass cls, jint fd)
{
    close(fd);
}
