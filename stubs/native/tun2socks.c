/* Stand-in for libtun2socks.so, the app's tun-to-SOCKS bridge (started by AioVpnService.establishVpn).
 * Checks its arguments, listens on the unix socket --sock-path (relative to the working dir), takes
 * the tun descriptor the app sends with one byte (SCM_RIGHTS), reports its type and holds it open;
 * it moves no packets. Removes the socket file and ends after STUB_LIFETIME_SECONDS. */
#include "stub_common.h"
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include <sys/un.h>

enum { IP, DNSGW, SOCKS, MTU, LOGLEVEL, SOCKPATH, LOGGER, NOPT };
static const char *optname[NOPT] = { "--netif-ipaddr", "--dnsgw", "--socks-server-addr", "--tunmtu",
    "--loglevel", "--sock-path", "--logger" };
static const char *val[NOPT];

static const char *ftype(mode_t m)
{
    return S_ISCHR(m) ? "character device" : S_ISSOCK(m) ? "socket" : S_ISFIFO(m) ? "pipe" :
           S_ISREG(m) ? "regular file" : S_ISDIR(m) ? "directory" : "other";
}

int main(int argc, char **argv)
{
    int i, k, lfd, c, fd = -1, udprelay = 0;
    struct sockaddr_un a = { .sun_family = AF_UNIX };
    stub_init("libtun2socks.so");
    for (i = 1; i < argc; i++) {
        if (!strcmp(argv[i], "--enable-udprelay")) { udprelay = 1; continue; }
        for (k = 0; k < NOPT && strcmp(argv[i], optname[k]); k++) ;
        if (k == NOPT) { fprintf(stderr, "libtun2socks.so: ignoring unknown argument '%s'\n", argv[i]); continue; }
        if (i + 1 >= argc) { fprintf(stderr, "libtun2socks.so: %s needs a value\n", argv[i]); return 2; }
        val[k] = argv[++i];
    }
    printf("libtun2socks.so: netif-ipaddr=%s dnsgw=%s socks-server-addr=%s tunmtu=%s loglevel=%s "
           "sock-path=%s udprelay=%d logger=%s\n", val[IP] ? val[IP] : "-", val[DNSGW] ? val[DNSGW] : "-",
           val[SOCKS] ? val[SOCKS] : "-", val[MTU] ? val[MTU] : "-", val[LOGLEVEL] ? val[LOGLEVEL] : "-",
           val[SOCKPATH] ? val[SOCKPATH] : "-", udprelay, val[LOGGER] ? val[LOGGER] : "-");
    for (k = 0; k < NOPT; k++)
        if (!val[k] && k != LOGLEVEL && k != LOGGER && k != DNSGW) {
            fprintf(stderr, "libtun2socks.so: missing required option %s\n", optname[k]); return 2;
        }
    if (strlen(val[SOCKPATH]) >= sizeof a.sun_path) { fprintf(stderr, "libtun2socks.so: --sock-path too long\n"); return 2; }
    strcpy(a.sun_path, val[SOCKPATH]);
    unlink(a.sun_path);
    if ((lfd = socket(AF_UNIX, SOCK_STREAM, 0)) < 0 || bind(lfd, (struct sockaddr *)&a, sizeof a) < 0 || listen(lfd, 4) < 0) {
        fprintf(stderr, "libtun2socks.so: cannot listen on %s: %s\n", a.sun_path, strerror(errno)); return 1;
    }
    stub_unlink_path = a.sun_path;
    printf("libtun2socks.so: waiting for the tun descriptor on unix socket %s\n", a.sun_path);

    while (fd < 0 && (c = accept(lfd, NULL, NULL)) >= 0) {
        char byte = 0, cbuf[CMSG_SPACE(sizeof(int) * 4)];
        struct iovec iov = { &byte, 1 };
        struct msghdr m = { .msg_iov = &iov, .msg_iovlen = 1, .msg_control = cbuf, .msg_controllen = sizeof cbuf };
        struct cmsghdr *cm;
        struct stat st;
        struct timeval tv = { 0, 200000 }; /* a connection that sends nothing is dropped, not waited on */
        ssize_t r;
        setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        r = recvmsg(c, &m, MSG_CMSG_CLOEXEC);
        for (cm = CMSG_FIRSTHDR(&m); r > 0 && cm; cm = CMSG_NXTHDR(&m, cm))
            if (cm->cmsg_level == SOL_SOCKET && cm->cmsg_type == SCM_RIGHTS) {
                int nfd = (int)((cm->cmsg_len - CMSG_LEN(0)) / sizeof(int)), *fds = (int *)CMSG_DATA(cm);
                for (k = 0; k < nfd; k++) if (fd < 0) fd = fds[k]; else close(fds[k]);
            }
        if (fd < 0) { printf("libtun2socks.so: connection without a descriptor (%zd bytes), waiting again\n", r); close(c); continue; }
        if (fstat(fd, &st) == 0)
            printf("libtun2socks.so: got byte %d and descriptor %d: %s (rdev %u:%u), holding it\n", (unsigned char)byte,
                   fd, ftype(st.st_mode), major(st.st_rdev), minor(st.st_rdev));
        else printf("libtun2socks.so: got byte %d and descriptor %d (fstat: %s)\n", (unsigned char)byte, fd, strerror(errno));
        close(c);
    }
    stub_idle();
}
