/* The host's part of android.net.LocalSocket (host.HostLocalSocket): Java can't pass a descriptor
 * over a unix socket, so this connects to a filesystem socket and sends a byte with a descriptor
 * attached (SCM_RIGHTS), as Android's LocalSocket does. Built into target/native/libhostsendfd.so. */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static jint fail(JNIEnv *env, const char *what, int err)
{
    char msg[256];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(err));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
    return -1;
}

JNIEXPORT jint JNICALL Java_host_HostLocalSocket_connect0(JNIEnv *env, jclass cls, jstring path)
{
    struct sockaddr_un a = { .sun_family = AF_UNIX };
    const char *p = (*env)->GetStringUTFChars(env, path, NULL), *name = strrchr(p, '/');
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0), dir = -1, err;
    if (strlen(p) < sizeof a.sun_path || !name) {
        strncpy(a.sun_path, p, sizeof a.sun_path - 1);
    } else { /* too long for a socket address (the host's temp dirs are deep): go through its directory */
        char *d = strndup(p, (size_t)(name - p));
        dir = open(*d ? d : "/", O_PATH | O_DIRECTORY | O_CLOEXEC);
        free(d);
        snprintf(a.sun_path, sizeof a.sun_path, "/proc/self/fd/%d/%.80s", dir, name + 1);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    err = fd < 0 ? errno : connect(fd, (struct sockaddr *)&a, sizeof a) == 0 ? 0 : errno;
    if (dir >= 0) close(dir);
    if (!err) return fd;
    if (fd >= 0) close(fd);
    return fail(env, "connect", err);
}

JNIEXPORT void JNICALL Java_host_HostLocalSocket_send0(JNIEnv *env, jclass cls, jint sock, jint byte, jobject fdObj)
{
    char b = (char)byte, cbuf[CMSG_SPACE(sizeof(int))] = {0};
    struct iovec iov = { &b, 1 };
    struct msghdr m = { .msg_iov = &iov, .msg_iovlen = 1 };
    if (fdObj) { /* the int in java.io.FileDescriptor's "fd" field */
        int fd = (*env)->GetIntField(env, fdObj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fdObj), "fd", "I"));
        struct cmsghdr *cm;
        m.msg_control = cbuf;
        m.msg_controllen = sizeof cbuf;
        cm = CMSG_FIRSTHDR(&m);
        cm->cmsg_level = SOL_SOCKET;
        cm->cmsg_type = SCM_RIGHTS;
        cm->cmsg_len = CMSG_LEN(sizeof(int));
        memcpy(CMSG_DATA(cm), &fd, sizeof fd);
    }
    if (sendmsg(sock, &m, MSG_NOSIGNAL) < 0) fail(env, "sendmsg", errno);
}

JNIEXPORT void JNICALL Java_host_HostLocalSocket_close0(JNIEnv *env, jclass cls, jint sock)
{
    close(sock);
}
