/* Stand-in for liboverture.so, the app's DNS helper (started by AioVpnService.startDnsDaemon as
 * `liboverture.so -c <ov-config.json>`). Reads the config, requires a non-empty "SOCKS5Address",
 * and, if 127.0.0.1:1053 is free, answers every DNS query there with SERVFAIL (no real lookups).
 * Ends after STUB_LIFETIME_SECONDS. */
#include "stub_common.h"
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

int main(int argc, char **argv)
{
    const char *cfg = NULL, *p;
    static char buf[1 << 20], pkt[4096];
    int i, found = 0, fd;
    size_t n;
    FILE *f;

    stub_init("liboverture.so");
    for (i = 1; i < argc; i++) {
        if (!strcmp(argv[i], "-c") && i + 1 < argc) cfg = argv[++i];
        else fprintf(stderr, "liboverture.so: ignoring argument '%s'\n", argv[i]);
    }
    printf("liboverture.so: -c %s\n", cfg ? cfg : "(missing)");
    if (!cfg) { fprintf(stderr, "liboverture.so: usage: liboverture.so -c <config.json>\n"); return 1; }
    if (!(f = fopen(cfg, "r"))) { fprintf(stderr, "liboverture.so: cannot read %s: %s\n", cfg, strerror(errno)); return 1; }
    n = fread(buf, 1, sizeof buf - 1, f); buf[n] = 0; fclose(f);

    /* every "SOCKS5Address": "<value>" in the file */
    for (p = buf; (p = strstr(p, "\"SOCKS5Address\"")); ) {
        p += 15;
        while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
        if (*p++ != ':') continue;
        while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
        if (*p != '"') continue;
        const char *e = strchr(++p, '"');
        if (!e) break;
        printf("liboverture.so: SOCKS5Address = \"%.*s\"\n", (int)(e - p), p);
        if (e > p) found++;
        p = e + 1;
    }
    if (!found) { fprintf(stderr, "liboverture.so: %s has no non-empty \"SOCKS5Address\"\n", cfg); return 1; }

    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(1053) }, from;
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0 || bind(fd, (struct sockaddr *)&a, sizeof a) < 0) {
        printf("liboverture.so: 127.0.0.1:1053 not available (%s), idling\n", strerror(errno));
        stub_idle();
    }
    printf("liboverture.so: answering DNS on udp 127.0.0.1:1053 with SERVFAIL\n");
    for (;;) {
        socklen_t fl = sizeof from;
        ssize_t r = recvfrom(fd, pkt, sizeof pkt, 0, (struct sockaddr *)&from, &fl);
        if (r < 12) continue;
        pkt[2] = (char)(pkt[2] | 0x80);            /* QR: response */
        pkt[3] = (char)((pkt[3] & 0xf0) | 0x80 | 2); /* RA, RCODE=SERVFAIL */
        sendto(fd, pkt, (size_t)r, 0, (struct sockaddr *)&from, fl);
    }
}
