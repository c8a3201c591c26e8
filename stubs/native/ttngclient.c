/* Stand-in for libttngclient.so, the app's proxy client (started by AioVpnService.startQuicClient).
 * Checks the arguments the app builds, then serves a local HTTP proxy on 127.0.0.1:--httpport
 * (when --enablehttp true) that really forwards absolute-URI requests, to loopback origins only,
 * and a SOCKS port on 127.0.0.1:-l that only accepts and closes. Ends after STUB_LIFETIME_SECONDS. */
#include "stub_common.h"
#include <arpa/inet.h>
#include <ctype.h>
#include <netinet/in.h>
#include <poll.h>
#include <strings.h>
#include <sys/socket.h>

enum { USER, PASS, ADD, EXTRA, SERVER, SOCKS, LOG, UDP, ENHTTP, HTTPPORT, IGNCERT, DEVID, SNAME, NOPT };
static const char *optname[NOPT] = { "--username", "--userpass", "--useradd", "--userextra", "-s", "-l",
    "--log", "-u", "--enablehttp", "--httpport", "--ignorecert", "--deviceid", "--servername" };
static const char *val[NOPT];

static int b64val(int c)
{
    const char *t = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    const char *p = c ? strchr(t, c) : NULL;
    return p ? (int)(p - t) : -1;
}

static int b64decode(const char *in, char *out, size_t cap) /* -1 if not base64 */
{
    size_t n = 0, bits = 0; unsigned acc = 0; int v;
    for (; *in && *in != '='; in++) {
        if ((v = b64val((unsigned char)*in)) < 0) return -1;
        acc = acc << 6 | (unsigned)v; bits += 6;
        if (bits >= 8) { bits -= 8; if (n + 1 < cap) out[n++] = (char)(acc >> bits & 0xff); }
    }
    out[n] = 0;
    return (int)n;
}

static int port_of(const char *s)
{
    char *e; long p = s ? strtol(s, &e, 10) : 0;
    return (s && *s && !*e && p > 0 && p < 65536) ? (int)p : 0;
}

static int listen_lo(int port)
{
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
    int one = 1, fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (fd < 0 || bind(fd, (struct sockaddr *)&a, sizeof a) < 0 || listen(fd, 64) < 0) {
        fprintf(stderr, "libttngclient.so: cannot listen on 127.0.0.1:%d: %s\n", port, strerror(errno));
        exit(1);
    }
    return fd;
}

static int send_all(int fd, const char *p, size_t n) /* 0 when all sent */
{
    ssize_t w;
    while (n > 0 && (w = send(fd, p, n, MSG_NOSIGNAL)) > 0) { p += w; n -= (size_t)w; }
    return n ? -1 : 0;
}

static void reply(int fd, const char *status, const char *why)
{
    char b[512];
    int n = snprintf(b, sizeof b, "HTTP/1.1 %s\r\nContent-Type: text/plain\r\nContent-Length: %zu\r\n"
                     "Connection: close\r\n\r\n%s\n", status, strlen(why) + 1, why);
    send_all(fd, b, (size_t)n);
    printf("libttngclient.so: http proxy -> %s (%s)\n", status, why);
}

/* Copies header lines after the first, dropping hop-by-hop ones, and ends with Connection: close. */
static size_t filter_head(const char *h, char *out, size_t cap)
{
    static const char *drop[] = { "connection:", "proxy-connection:", "keep-alive:", "proxy-authorization:" };
    size_t n = 0, i;
    const char *l = strstr(h, "\r\n") + 2, *e;
    for (; (e = strstr(l, "\r\n")) && e != l; l = e + 2) {
        for (i = 0; i < 4 && strncasecmp(l, drop[i], strlen(drop[i])); i++) ;
        if (i == 4 && n + (size_t)(e + 2 - l) < cap - 32) { memcpy(out + n, l, (size_t)(e + 2 - l)); n += (size_t)(e + 2 - l); }
    }
    return n + (size_t)snprintf(out + n, cap - n, "Connection: close\r\n\r\n");
}

enum { HMAX = 32768 };

static void serve(int c) /* one proxied request, in a forked child */
{
    static char in[HMAX + 1], out[HMAX + 512], rh[HMAX + 1];
    char method[32], uri[4096], ver[16], host[256] = "", *hend = NULL, *path, *colon;
    size_t len = 0, rlen = 0, hl, total = 0;
    ssize_t r;
    int port = 80, o;
    struct sockaddr_in a = { .sin_family = AF_INET };

    while (!hend && len < HMAX && (r = recv(c, in + len, HMAX - len, 0)) > 0) {
        len += (size_t)r; in[len] = 0;
        hend = strstr(in, "\r\n\r\n");
    }
    if (!hend) { if (len) reply(c, "400 Bad Request", "incomplete request head"); return; }
    if (sscanf(in, "%31s %4095s %15s", method, uri, ver) != 3) { reply(c, "400 Bad Request", "bad request line"); return; }
    if (!strcasecmp(method, "CONNECT")) { reply(c, "405 Method Not Allowed", "CONNECT not supported"); return; }
    if (strncasecmp(uri, "http://", 7)) { reply(c, "400 Bad Request", "absolute http:// URI required"); return; }
    path = strchr(uri + 7, '/');
    hl = path ? (size_t)(path - uri - 7) : strlen(uri + 7);
    if (hl >= sizeof host) { reply(c, "400 Bad Request", "host too long"); return; }
    memcpy(host, uri + 7, hl); host[hl] = 0;
    if ((colon = strrchr(host, ':'))) { *colon = 0; if (!(port = port_of(colon + 1))) { reply(c, "400 Bad Request", "bad port"); return; } }
    if (!strcasecmp(host, "localhost")) strcpy(host, "127.0.0.1");
    if (inet_pton(AF_INET, host, &a.sin_addr) != 1 || (ntohl(a.sin_addr.s_addr) >> 24) != 127) {
        reply(c, "403 Forbidden", "only 127.0.0.0/8 origins are forwarded"); return;
    }
    a.sin_port = htons(port);
    if ((o = socket(AF_INET, SOCK_STREAM, 0)) < 0 || connect(o, (struct sockaddr *)&a, sizeof a) < 0) {
        reply(c, "502 Bad Gateway", strerror(errno)); return;
    }
    hend += 4;
    len -= (size_t)(hend - in); /* body bytes already read */
    hl = (size_t)snprintf(out, sizeof out, "%s %s %s\r\n", method, path ? path : "/", ver);
    hl += filter_head(in, out + hl, sizeof out - hl);
    send_all(o, out, hl);
    send_all(o, hend, len);

    struct pollfd p[2] = { { .fd = c, .events = POLLIN }, { .fd = o, .events = POLLIN } };
    int head_done = 0;
    while (poll(p, 2, -1) > 0) {
        if (p[0].revents) {
            if ((r = recv(c, in, HMAX, 0)) > 0) { if (send_all(o, in, (size_t)r)) break; }
            else { shutdown(o, SHUT_WR); p[0].fd = -1; }
        }
        if (!p[1].revents) continue;
        if ((r = recv(o, head_done ? in : rh + rlen, head_done ? HMAX : HMAX - rlen, 0)) <= 0) break;
        if (head_done) { if (send_all(c, in, (size_t)r)) break; total += (size_t)r; continue; }
        rlen += (size_t)r; rh[rlen] = 0;
        if ((hend = strstr(rh, "\r\n\r\n")) || rlen == HMAX) {
            char *eol = strstr(rh, "\r\n");
            head_done = 1;
            if (hend && eol) {
                hl = (size_t)(eol + 2 - rh); memcpy(out, rh, hl);
                hl += filter_head(rh, out + hl, sizeof out - hl);
                send_all(c, out, hl);
                send_all(c, hend + 4, rlen - (size_t)(hend + 4 - rh));
                total += rlen - (size_t)(hend + 4 - rh);
            } else send_all(c, rh, rlen);
            printf("libttngclient.so: http proxy %s %s -> %.*s\n", method, uri, eol ? (int)(eol - rh) : 0, rh);
        }
    }
    if (!head_done) send_all(c, rh, rlen);
    printf("libttngclient.so: http proxy %s %s done, %zu body bytes relayed\n", method, uri, total);
    close(o);
}

int main(int argc, char **argv)
{
    int i, k, httpfd = -1, socksfd, socksport, httpport = 0;
    static char extra[8192];
    stub_init("libttngclient.so");
    for (i = 1; i < argc; i++) {
        for (k = 0; k < NOPT && strcmp(argv[i], optname[k]); k++) ;
        if (k == NOPT) { fprintf(stderr, "libttngclient.so: ignoring unknown argument '%s'\n", argv[i]); continue; }
        if (i + 1 >= argc) { fprintf(stderr, "libttngclient.so: %s needs a value\n", argv[i]); return 2; }
        val[k] = argv[++i];
    }
    for (k = 0; k < SNAME; k++)
        if (!val[k]) { fprintf(stderr, "libttngclient.so: missing required option %s\n", optname[k]); return 2; }
    if (!(socksport = port_of(val[SOCKS]))) { fprintf(stderr, "libttngclient.so: bad -l port '%s'\n", val[SOCKS]); return 2; }
    if (!strcmp(val[ENHTTP], "true") && !(httpport = port_of(val[HTTPPORT]))) {
        fprintf(stderr, "libttngclient.so: bad --httpport '%s'\n", val[HTTPPORT]); return 2;
    }
    if (b64decode(val[EXTRA], extra, sizeof extra) < 0) { fprintf(stderr, "libttngclient.so: --userextra is not base64\n"); return 2; }
    printf("libttngclient.so: username=%s userpass=(%zu chars) useradd=%s server=%s socks=%d log=%s udp=%s "
           "enablehttp=%s httpport=%s ignorecert=%s deviceid=%s servername=%s userextra=%s\n",
           val[USER], strlen(val[PASS]), val[ADD], val[SERVER], socksport, val[LOG], val[UDP], val[ENHTTP],
           val[HTTPPORT], val[IGNCERT], val[DEVID], val[SNAME] ? val[SNAME] : "-", extra);

    socksfd = listen_lo(socksport);
    if (httpport) httpfd = listen_lo(httpport);
    if (httpport) printf("libttngclient.so: http proxy on 127.0.0.1:%d\n", httpport);
    printf("libttngclient.so: socks port 127.0.0.1:%d (accepts and closes)\n", socksport);
    signal(SIGCHLD, SIG_IGN); /* no zombies */
    struct pollfd p[2] = { { .fd = socksfd, .events = POLLIN }, { .fd = httpfd, .events = POLLIN } };
    for (;;) {
        if (poll(p, 2, -1) <= 0) continue;
        if (p[0].revents && (i = accept(socksfd, NULL, NULL)) >= 0) close(i);
        if (p[1].revents && (i = accept(httpfd, NULL, NULL)) >= 0) {
            if (fork() == 0) { close(socksfd); close(httpfd); stub_arm(); serve(i); close(i); _exit(0); }
            close(i);
        }
    }
}
