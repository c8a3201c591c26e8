/*
 * Robolectric tests of start-up and of the commands the main page exchanges with the app, run
 * through the HostTest base class. Most tests call launch(), send page commands as JSON with
 * expect, and then check for expected text with host.waitFor, along with values stored through
 * Utils. The backend is reached as host.backend, and its settings decide what the app sees: which
 * root answers, maintenance flags, known users. The tests cover root choice in and outside the
 * zh-rCN locale, maintenance, first-user registration, a refused saved login, settings saving, the
 * store-app toast and back handling.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.AppHost;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends HostTest {
    @Test
    public void startKeepsDeviceIdAndLoadsPlanBPageOutsideChina() {
        launch();
        // Start-up must leave some value under the "oaid" key; only its presence is checked, not
        // its form.
        assertNotNull(Utils.getData(app, "oaid"));
        // The chosen API root must be the local backend's base URL, which ends in /aiong.
        assertEquals(host.backend.baseUrl(), ApiConfig.apiBaseUrl);
        // Only the text up to "?t=" is matched, so any value after it passes.
        assertTrue(host.waitFor("page loads " + host.backend.baseUrl() + "/web/msgref/index.html?t=", 1));
    }

    /**
     * The zh-rCN qualifiers put the device in the China locale, which takes the root-probing path
     * instead of the one in the first test.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void inChinaTheFirstRootAnsweringOkIsUsedAndSaved() {
        // A portal is saved before launch on a loopback port where nothing is expected to answer.
        // The backend's /status answers "ok" while statusOk is true, so its root is the first to
        // answer, and it must replace the saved one.
        Utils.saveData(app, "portal", "http://127.0.0.1:9/dead");
        launch();
        assertEquals(host.backend.baseUrl(), Utils.getData(app, "portal"));
        assertEquals(host.backend.baseUrl(), ApiConfig.apiBaseUrl);
    }

    // job 1: the root URL check keeps its own timeout, so a server that never answers is soon given up
    @Test
    public void aRequestKeepsItsOwnTimeout() throws Exception {
        // The socket listens with a backlog of 1 but never accepts or reads. The operating system
        // still completes the connection, so the request only waits for a reply that never comes,
        // and only the read timeout can end it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            long start = System.currentTimeMillis();
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/status";
            // The timed-out request must give null rather than throw, and setTimeout(500) must
            // apply to this request alone.
            assertNull(AiongHttpUtils.request(url).setTimeout(500).executeSync());
            // 5000 ms is ten times the set timeout, which leaves room for slow machines but fails
            // if the request ran on a much longer timeout.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    public void maintenanceShowsToastAndPageInsteadOfTheRoot() {
        // The flags are set between prepare and launch so they are already in place when the app
        // asks for /welcome.json. welcomeCfg builds its answer from these fields on every request.
        host.prepare();
        host.backend.inMaintenance = true;
        host.backend.showMaintenanceToast = true;
        host.backend.showMaintenanceWeb = true;
        // This text feeds both the toast and the body of the backend's /web/maintenance.html.
        host.backend.maintenanceDesc = "back soon";
        host.launch(new android.content.Intent(app, EmptyActivity.class), null, -1);
        assertTrue(host.waitFor("toast: back soon", 30));
        // maintenanceUrl is left null, so welcomeCfg sends the backend's own base URL plus
        // /web/maintenance.html.
        assertTrue(host.waitFor("/web/maintenance.html", 30));
        // msgref is the main page's path, so its absence shows the maintenance page took the
        // root's place.
        assertFalse(host.waitFor("msgref", 1));
    }

    @Test
    public void webCreatedLoadsConfigServersAndRegistersTheFirstUser() {
        launch();
        // The page's IP is sent before webCreated; it must later show up as clientIp in the bench
        // upload.
        expect("{'cmd':'handleWebCfgToClient','webCfgToClient':{'myIp':'203.0.113.9'}}", "page ->");
        expect("{'cmd':'webCreated'}", "setPlatform('android')");
        // Each text must turn up after webCreated; if one fails, the text itself is the assertion
        // message.
        for (String text : new String[]{"loadPlatformCfg", "loadPref", "fetchAndroidProxyProfile", "loadServers",
                "loadSingleServer", "successLogin", "loadUser", "clientInitCfg", "\"msgKey\":\"registerSuccess"}) {
            assertTrue(text, host.waitFor(text, 30));
        }
        assertFalse(host.waitFor("Frankfurt", 1));
        // No user was saved, so the app registers one with autoGen. The backend's register then
        // picks an "aio" name plus six digits and a random password, and answers with
        // autoGenedFlag "1".
        assertTrue(Utils.getPref().user.autoGened);
        assertTrue(Utils.getPref().installTs > 0);
        // The bench upload arrives on its own schedule, so the host is pumped in steps of 100
        // until the backend has recorded one.
        while (host.backend.benchResults().isEmpty()) {
            host.pump(100);
        }
        // benchResult stores each upload parsed from its form field, in arrival order; the first
        // one is checked here.
        JsonObject bench = host.backend.benchResults().get(0);
        assertEquals("203.0.113.9", bench.get("clientIp").getAsString());
        assertEquals(Utils.getPref().user.userName, bench.get("userName").getAsString());
    }

    @Test
    public void savedUserIsLoggedInAndShownTheLoginWhenRefused() {
        // The user exists only on the device. The backend's register finds no name "ghost" and no
        // mail, since the name has no "@" and the mail is empty, so it answers USER_NOT_EXIST.
        saveUser("ghost", "pw", null);
        launch();
        expect("{'cmd':'webCreated'}", "successLogin");
        assertTrue(host.waitFor("\"cmd\":\"showLogin\"", 30));
        // A refused login must lead to showLogin, not to a fresh registration.
        assertFalse(host.waitFor("registerSuccess", 1));
    }

    @Test
    public void savePrefKeepsUserAndIgnoredVersion() {
        saveUser("alice", "pw", null);
        CommonModel.CommonPref pref = Utils.getPref();
        // ignoreVersion is saved before launch so the test can check that a later savePref from
        // the page leaves it alone.
        pref.ignoreVersion = "331";
        Utils.savePref(pref);
        launch();
        // The page sends only socksPort and enableUdp. The asserts below show the saved pref must
        // keep fields the message lacks, such as the user and ignoreVersion.
        expect("{'cmd':'savePref','pref':{'socksPort':1234,'enableUdp':false}}", "settingsSaved");
        assertEquals(1234, Utils.getPref().socksPort);
        assertFalse(Utils.getPref().enableUdp);
        assertEquals("alice", Utils.getPref().user.userName);
        assertEquals("331", Utils.getPref().ignoreVersion);
    }

    @Test
    public void reviewWithoutAMarketShowsTheToast() {
        launch();
        // Robolectric has no store app to open, so the app must fall back to this toast.
        expect("{'cmd':'gotoReview'}", "toast: 无法打开应用市场");
    }

    @Test
    public void firstBackGoesToThePageSecondWithinTheSpanLeaves() {
        launch();
        // The first back press is passed to the page as androidBackPressed and must leave the
        // activity running.
        host.back();
        assertTrue(host.waitFor("androidBackPressed", 10));
        assertFalse(host.top().isFinishing());
        host.back();
        // The second press within the span finishes EmptyActivity, and top() is null once no
        // activity is left.
        assertTrue(host.waitFor("finished EmptyActivity", 10));
        assertNull(host.top());
    }
}
