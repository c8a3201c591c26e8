/* Shared by the stand-ins for the app's native helpers (ttngclient.c, overture.c, tun2socks.c):
 * the bounded lifetime (env STUB_LIFETIME_SECONDS, default 120) and clean exit on SIGALRM/SIGTERM. */
#ifndef STUB_COMMON_H
#define STUB_COMMON_H
#include <errno.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static const char *stub_name = "stub";
static const char *stub_unlink_path; /* removed on exit if set */
static time_t stub_deadline;

static void stub_on_exit_signal(int sig)
{
    char msg[160];
    int n = snprintf(msg, sizeof msg, "%s[%d]: %s, exiting\n", stub_name, (int)getpid(),
                     sig == SIGALRM ? "lifetime over" : "terminated");
    if (n > 0) (void)!write(2, msg, (size_t)n);
    if (stub_unlink_path) unlink(stub_unlink_path);
    _exit(0);
}

/* Arms the lifetime alarm; call again in a forked child (alarms are not inherited). */
static void stub_arm(void)
{
    time_t left = stub_deadline - time(NULL);
    alarm(left > 0 ? (unsigned)left : 1);
}

static void stub_init(const char *name)
{
    const char *s = getenv("STUB_LIFETIME_SECONDS");
    long life = s ? strtol(s, NULL, 10) : 0;
    if (life <= 0) life = 120;
    stub_name = name;
    setvbuf(stdout, NULL, _IOLBF, 0);
    signal(SIGPIPE, SIG_IGN);
    signal(SIGALRM, stub_on_exit_signal);
    signal(SIGTERM, stub_on_exit_signal);
    signal(SIGINT, stub_on_exit_signal);
    stub_deadline = time(NULL) + life;
    stub_arm();
    printf("%s[%d]: lifetime %lds (STUB_LIFETIME_SECONDS)\n", name, (int)getpid(), life);
}

/* Waits for signals until the lifetime alarm ends the process. */
static __attribute__((unused)) void stub_idle(void)
{
    for (;;) pause();
}
#endif
