/*
 * Runs the whole app in the host and checks the VPN flow end to end. Page messages start
 * connections, speed tests and smart connect. The test then reads the host's printed output, the
 * backend's recorded connections, the running service and the routes and app rules that
 * HostVpnBuilder captured. start waits for the page before each test, and stop disconnects and
 * stops the backend after it, so one test's tunnel and helpers are ended before the next begins.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import host.AppHost;
import host.HostVpnBuilder;

/** Connect, the tunnel, disconnect, speed test and smart connect (JOBS.md 5-9). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * The app's own package name. The per-app test shows it dropped from an allow list and added
     * to a deny list.
     */
    static final String OWN = "com.calletro.arcsurfvpn.free";
    final AppHost host = new AppHost();

    @Before
    public void start() {
        AppHost.quiet = true;
        host.start(EmptyActivity.class);
        assertTrue(host.waitFor("msgref", 20));
    }

    @After
    public void stop() {
        // Disconnect runs even when a test never connected. It asserts allDisconnected, so a test
        // that leaves the app unable to answer fails here too.
        disconnect();
        host.backend.stop();
    }

    void ready() {
        // The app answers webCreated with loadUser, and the tests wait for that before sending
        // connect commands.
        host.send("{'cmd':'webCreated'}");
        assertTrue(host.waitFor("loadUser", 20));
    }

    void connect(String address) {
        host.send("{'cmd':'connectServer','protocol':'aiong','server':{'address':'" + address + "'}}");
    }

    void disconnect() {
        host.send("{'cmd':'disconnect'}");
        assertTrue(host.waitFor("allDisconnected", 20));
    }

    /** Starts the tunnel service as Android does, for a server at the address; its routes. */
    List<String> tunnel(String address) {
        // Cleared first, so the loop below notices the routes from this start and not from an
        // earlier one.
        HostVpnBuilder.routes = null;
        // The extra is the connection config as JSON written with single quotes; userPass holds a
        // base64 value, like saved passwords.
        host.startService(new Intent(RuntimeEnvironment.getApplication(), AioVpnService.class).putExtra("localConnCfg",
                "{'server':{'address':'" + address + "'},'user':{'userName':'u','userPass':'cA=='},'aiongConnCfg':{'sec':'s'}}"));
        // Pumps the host up to 100 times 100 ms, about ten seconds, and returns null if the
        // builder never ran.
        for (int i = 0; i < 100 && HostVpnBuilder.routes == null; i++) {
            host.pump(100);
        }
        return HostVpnBuilder.routes;
    }

    @Test
    public void connectServerStartsTheVpnServiceWithItsConnection() {
        ready();
        connect("127.0.0.2");
        assertTrue(host.waitFor("Connected to Tokyo", 20));
        assertTrue(host.waitFor("service started AioVpnService", 20));
        AioVpnService service = host.service(AioVpnService.class);
        assertEquals("127.0.0.2", service.localConnCfg.server.address);
        // The service's sec must equal the one the backend handed out for the first connection,
        // which shows the config came from the backend.
        assertEquals(host.backend.connections().get(0).get("sec").getAsString(), service.localConnCfg.aiongConnCfg.sec);
        // The running state reaches the page as an mKey/mValue message.
        assertTrue(host.waitFor("{\"mKey\":\"vpnServiceRunning\",\"mValue\":true}", 5));
    }

    @Test
    public void tunnelStartsTheHelpersAndHandsTheDescriptorToTun2socks() throws Exception {
        ready();
        connect("127.0.0.2");
        // The proxy client gets the server address and -l 27007, and that port appears again in
        // ov-config.json as the SOCKS5 address.
        assertTrue(host.waitFor("process started: libttngclient.so --username", 20));
        assertTrue(host.waitFor("-s 127.0.0.2 -l 27007", 1));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(host.waitFor("process started: liboverture.so -c " + new File(files, "ov-config.json"), 20));
        assertTrue(FileUtils.readFileToString(new File(files, "ov-config.json"), StandardCharsets.UTF_8)
                .contains("\"SOCKS5Address\": \"127.0.0.1:27007\""));
        assertTrue(new File(files, "ip_network_primary_sample").exists());
        assertTrue(host.waitFor("vpn established", 20));
        assertTrue(host.waitFor("process started: libtun2socks.so", 20));
        // tun2socks is handed the VPN descriptor over the local socket npvfd, as one byte with the
        // descriptor attached.
        assertTrue(host.waitFor("local socket npvfd: sent byte 42 with a descriptor", 20));
    }

    @Test
    public void disconnectKillsTheHelpersAndClosesTheService() {
        ready();
        connect("127.0.0.2");
        assertTrue(host.waitFor("process started: libtun2socks.so", 20));
        disconnect();
        // The service stop and the false running state must come within a second of
        // allDisconnected, and the helpers' ends within five seconds.
        assertTrue(host.waitFor("service stopped AioVpnService", 1));
        assertTrue(host.waitFor("{\"mKey\":\"vpnServiceRunning\",\"mValue\":false}", 1));
        assertTrue(host.waitFor("process ended: libttngclient.so", 5));
        assertTrue(host.waitFor("process ended: libtun2socks.so", 5));
        // host.service gives null once the service is gone.
        assertNull(host.service(AioVpnService.class));
    }

    @Test
    public void doTestMeasuresEachServerThroughTheProxyClient() {
        ready();
        // Output from before this command is skipped, so the indexOf checks below see only this
        // run.
        int from = AppHost.output.size();
        host.send("{'cmd':'doTest','protocol':'aiong','servers':['127.0.0.2','127.0.0.3']}");
        assertTrue(host.waitFor("speedTestDone", 60));
        String out = String.join("\n", AppHost.output.subList(from, AppHost.output.size()));
        // Order check: speedTestStart comes first, then a message with mValue "1", then one with
        // "0".
        assertTrue(out.indexOf("speedTestStart") < out.indexOf("\"mValue\":\"1\""));
        assertTrue(out.indexOf("\"mValue\":\"1\"") < out.indexOf("\"mValue\":\"0\""));
        // Speeds are stored per protocol and per server id, and both ids must have a positive
        // download speed.
        CommonModel.ServerStats stats = Utils.getData(RuntimeEnvironment.getApplication(), CommonModel.ServerStats.class);
        assertTrue(stats.protocolStats.get("aiong").servers.get("jp-tyo-1").downloadSpeedBps > 0);
        assertTrue(stats.protocolStats.get("aiong").servers.get("sg-sin-1").downloadSpeedBps > 0);
    }

    @Test
    public void stopTestEndsTheLoopAfterTheServerUnderTest() {
        ready();
        host.send("{'cmd':'doTest','protocol':'aiong','servers':['127.0.0.2','127.0.0.3','127.0.0.4']}");
        // Waiting for benchingAiong makes stopTest arrive while the first server is under test.
        assertTrue(host.waitFor("\"benchingAiong\":true", 30));
        host.send("{'cmd':'stopTest'}");
        assertTrue(host.waitFor("testToStop", 5));
        assertTrue(host.waitFor("speedTestDone", 30));
        // Only one connection reached the backend, so the loop stopped after the first of the
        // three servers.
        assertEquals(1, host.backend.connections().size());
    }

    @Test
    public void smartConnectConnectsTheFirstFastEnoughCandidate() {
        ready();
        host.send("{'cmd':'smartConnect','protocol':'aiong'}");
        assertTrue(host.waitFor("smartConnectDone", 60));
        // The descriptor hand-over shows the tunnel is up, so the service exists for the check
        // below.
        assertTrue(host.waitFor("with a descriptor", 20));
        // The candidates are the first backend connection's serverTuples, and the service must
        // hold the address of the first tuple.
        String first = host.backend.connections().get(0).getAsJsonArray("serverTuples").get(0).getAsJsonObject()
                .get("address").getAsString();
        assertEquals(first, host.service(AioVpnService.class).localConnCfg.server.address);
    }

    @Test
    public void refusalsComeBackAsInfo() {
        ready();
        connect("127.0.0.5");
        assertTrue(host.waitFor("{\"msg\":\"Server Frankfurt is offline\",\"type\":\"info\"}", 20));
        // No measured speed can reach Integer.MAX_VALUE, so smart connect finds no valid server.
        host.backend.minSpeedTestBps = Integer.MAX_VALUE;
        host.send("{'cmd':'smartConnect','protocol':'aiong'}");
        assertTrue(host.waitFor("smartConnectNoFoundValid", 90));
        // the password was changed elsewhere: the backend refuses the saved one
        host.backend.addUser(Utils.getPref().user.userName, "b3RoZXI=", null);
        host.send("{'cmd':'smartConnect','protocol':'aiong'}");
        assertTrue(host.waitFor("{\"msg\":\"Wrong password, please log in again\",\"type\":\"info\"}", 20));
        // After these refusals no service is running.
        assertNull(host.service(AioVpnService.class));
    }

    @Test
    public void routesSplitTheServersBlockAndLeaveSiteLocalOut() {
        List<String> routes = tunnel("172.20.1.1");
        assertTrue(routes.containsAll(Arrays.asList("1.0.0.0/8", "171.0.0.0/8", "172.15.0.0/16", "172.32.0.0/16",
                "192.0.0.0/16", "192.167.0.0/16", "192.169.0.0/16", "223.0.0.0/8", "8.8.8.8/32", "1.1.1.1/32")));
        for (String r : Arrays.asList("10.0.0.0/8", "127.0.0.0/8", "172.0.0.0/8", "172.16.0.0/16", "172.20.0.0/16",
                "172.31.0.0/16", "192.0.0.0/8", "192.168.0.0/16", "224.0.0.0/8")) {
            assertFalse(r, routes.contains(r));
        }
        // The sum fits the lists above: 219 /8 blocks (1 to 223 without 10, 127, 172 and 192), 240
        // /16 blocks in 172 without 172.16 to 172.31, 255 in 192 without 192.168, and the two /32
        // hosts.
        assertEquals(219 + 240 + 255 + 2, routes.size());
        disconnect();
        // A server address that is not IPv4 gets the default route plus the two hosts.
        assertEquals(Arrays.asList("0.0.0.0/0", "8.8.8.8/32", "1.1.1.1/32"), tunnel("::1"));
    }

    @Test
    public void appRulesKeepTheAppItselfOutOfTheTunnel() {
        host.send("{'cmd':'saveAndAppSet','perProxySettings':{'currentProfileId':'a','profiles':[{'id':'a',"
                + "'isWhiteListMode':true,'whiteList':['com.example.mail','" + OWN + "']}]}}");
        assertTrue(host.waitFor("perAppProxySaved", 10));
        tunnel("127.0.0.2");
        // In allow-list mode the app's own package is left out of the allowed list, and the
        // builder gets only that list.
        assertEquals(Arrays.asList("com.example.mail"), HostVpnBuilder.config.allowedApplications);
        assertNull(HostVpnBuilder.config.disallowedApplications);
        disconnect();
        host.send("{'cmd':'saveAndAppSet','perProxySettings':{'currentProfileId':'b','profiles':[{'id':'b',"
                + "'isWhiteListMode':false,'blackList':['com.example.game']}]}}");
        assertTrue(host.waitFor("perAppProxySaved", 10));
        tunnel("127.0.0.2");
        // In deny-list mode the app's own package is appended to the disallowed list, so either
        // way the app stays outside the tunnel.
        assertEquals(Arrays.asList("com.example.game", OWN), HostVpnBuilder.config.disallowedApplications);
        assertNull(HostVpnBuilder.config.allowedApplications);
    }

    @Test
    public void aStartWithNoConnectionToResumeStopsTheService() {
        host.startService(new Intent(RuntimeEnvironment.getApplication(), AioVpnService.class));
        // Started without a localConnCfg extra, the service stops itself.
        assertTrue(host.waitFor("service stopped AioVpnService", 5));
    }

    @Test
    public void aSecondStartReplacesTheRunningTunnel() {
        tunnel("127.0.0.2");
        tunnel("127.0.0.3");
        Application app = RuntimeEnvironment.getApplication();
        // One receiver for ocvpnaio.close after two starts shows that replacing the tunnel
        // unregistered the first tunnel's receiver.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("ocvpnaio.close")).size());
    }

    @Test
    public void aTunnelThatTun2socksNeverTakesIsStopped() {
        Application app = RuntimeEnvironment.getApplication();
        // no helpers there, so tun2socks never listens
        app.getApplicationInfo().nativeLibraryDir = app.getFilesDir().getPath();
        tunnel("127.0.0.2");
        assertTrue(host.waitFor("service stopped AioVpnService", 10));
    }

    /** The helpers' runs: output reaches the caller, a command that can't start fails, a read error ends the reader. */
    @Test
    public void runScriptGivesOutputAndFailuresAndItsReaderEnds() throws Exception {
        StringBuilder out = new StringBuilder();
        // runScript returns 0 for a clean run and appends the command's output, trailing newline
        // included, to the builder.
        assertEquals(0, Utils.runScript(RuntimeEnvironment.getApplication(), "echo tunnel", out, 5000));
        assertEquals("tunnel\n", out.toString());
        // Without an output builder, a program that can't be run still gives a non-zero result.
        assertNotEquals(0, Utils.runScript(RuntimeEnvironment.getApplication(), "/nonexistent/libtun2socks.so"));
        // A closed BufferedInputStream throws on read, so the reader thread has to end rather than
        // loop; join waits up to two seconds for that.
        InputStream closed = new BufferedInputStream(new ByteArrayInputStream(new byte[0]));
        closed.close();
        Utils.StreamReader reader = new Utils.StreamReader(closed, new StringBuilder());
        // As a daemon, a reader that did hang could not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        reader.join(2000);
        assertFalse(reader.isAlive());
    }
}
