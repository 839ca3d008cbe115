/*
 * Stand-in for the native library "tapemulator" behind it.valrevan.tapemulator.TapEmulator (its
 * native methods): not the original library. It bridges the engine's TAP link (Ethernet frames on
 * a socket pair) and the tun (IP packets): IPv4 and IPv6 frames lose their Ethernet header on the
 * way to the tun, packets from the tun get one on the way to the link, and ARP requests are
 * answered with the emulator's MAC, which stands for every address behind the tun. No DHCP server
 * answers the stand-in: a configuration without an address waits (e) until it is stopped.
 *   b(type, fds)  socketpair of the socket type into fds (5 the link, 2 the command pipe)
 *   c(fd)  close   a()  nothing to set up
 *   d(pipe, link, tun, flags, mac, ttl, mtu, name, vlan)  bridge until a command arrives on pipe
 *   e(pipe, link, mac, name, timeout, vlan)  DHCP: waits timeout seconds, false
 *   f(..), g(..)  DHCPv6: no answer
 *   h(command)  a command for the bridge (through the object's pipeFdAlt)
 */
#include <jni.h>
#include <poll.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL
Java_it_valrevan_tapemulator_TapEmulator_b(JNIEnv *env, jobject self, jint type, jintArray fds)
{
    int sv[2];
    if (socketpair(AF_UNIX, type, 0, sv) != 0)
        return JNI_FALSE;
    jint out[2] = { sv[0], sv[1] };
    (*env)->SetIntArrayRegion(env, fds, 0, 2, out);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_it_valrevan_tapemulator_TapEmulator_c(JNIEnv *env, jobject self, jint fd)
{
    if (fd >= 0)
        close(fd);
}

JNIEXPORT void JNICALL Java_it_valrevan_tapemulator_TapEmulator_a(JNIEnv *env, jobject self) { }

/* An ARP request (frame of len bytes) becomes the reply from mac, written back to the link. */
static void answer_arp(int link, unsigned char *frame, int len, const unsigned char *mac)
{
    unsigned char *arp = frame + 14, target[4];
    if (len < 42 || arp[6] != 0 || arp[7] != 1)
        return;
    memcpy(target, arp + 24, 4);
    memcpy(frame, frame + 6, 6);
    memcpy(frame + 6, mac, 6);
    arp[7] = 2;
    memcpy(arp + 18, arp + 8, 10);
    memcpy(arp + 8, mac, 6);
    memcpy(arp + 14, target, 4);
    (void) !write(link, frame, 42);
}

JNIEXPORT void JNICALL
Java_it_valrevan_tapemulator_TapEmulator_d(JNIEnv *env, jobject self, jint pipe, jint link, jint tun, jint flags,
                                           jbyteArray macAddress, jint ttl, jint mtu, jstring name, jshort vlan)
{
    unsigned char mac[6], peer[6], buffer[65536 + 14];
    memset(peer, 0xff, sizeof peer);
    (*env)->GetByteArrayRegion(env, macAddress, 0, 6, (jbyte *) mac);
    for (;;) {
        struct pollfd p[3] = { { pipe, POLLIN, 0 }, { link, POLLIN, 0 }, { tun, POLLIN, 0 } };
        if (poll(p, 3, 1000) < 0)
            return;
        if (p[0].revents || (p[1].revents & (POLLHUP | POLLERR)))
            return;
        if (p[1].revents & POLLIN) {
            int n = read(link, buffer, sizeof buffer);
            if (n <= 0)
                return;
            if (n >= 14) {
                memcpy(peer, buffer + 6, 6);
                int type = buffer[12] << 8 | buffer[13];
                if (type == 0x0806)
                    answer_arp(link, buffer, n, mac);
                else if (type == 0x0800 || type == 0x86dd)
                    (void) !write(tun, buffer + 14, n - 14);
            }
        }
        if (p[2].revents & POLLIN) {
            int n = read(tun, buffer + 14, sizeof buffer - 14);
            if (n <= 0) {
                usleep(200 * 1000); /* nothing more to read for now */
                continue;
            }
            memcpy(buffer, peer, 6);
            memcpy(buffer + 6, mac, 6);
            buffer[12] = (buffer[14] >> 4) == 6 ? 0x86 : 0x08;
            buffer[13] = (buffer[14] >> 4) == 6 ? 0xdd : 0x00;
            (void) !write(link, buffer, n + 14);
        }
    }
}

JNIEXPORT jboolean JNICALL
Java_it_valrevan_tapemulator_TapEmulator_e(JNIEnv *env, jobject self, jint pipe, jint link, jbyteArray mac,
                                           jstring name, jint timeout, jshort vlan)
{
    struct pollfd p = { pipe, POLLIN, 0 };
    char command;
    if (poll(&p, 1, timeout * 1000) > 0)
        (void) !read(pipe, &command, 1);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_it_valrevan_tapemulator_TapEmulator_f(JNIEnv *env, jobject self, jint link, jbyteArray mac,
                                           jbyteArray linkLocal, jshort vlan)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_it_valrevan_tapemulator_TapEmulator_g(JNIEnv *env, jobject self, jint pipe, jint link, jbyteArray mac,
                                           jbyteArray linkLocal, jint timeout, jshort vlan)
{
    return 0;
}

JNIEXPORT void JNICALL Java_it_valrevan_tapemulator_TapEmulator_h(JNIEnv *env, jobject self, jint command)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jint fd = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "pipeFdAlt", "I"));
    char c = (char) command;
    if (fd >= 0)
        (void) !write(fd, &c, 1);
}
