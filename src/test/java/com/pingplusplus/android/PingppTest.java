/*
 * Robolectric tests of the Pingpp PaymentActivity, of the handlers that turn each channel's answer
 * into a result, and of PingppHttpClient. pay builds and sets up a PaymentActivity with the charge
 * JSON as EXTRA_CHARGE and idles the main looper. If the activity started another one, pay
 * delivers that intent back as a new intent, then reads the result intent as "pay_result
 * error_msg". The handler tests reuse the activity left in the field a and call each handler's
 * callback directly, comparing the same string. The last test posts to a local HttpServer that
 * echoes what it receives.
 */
package com.pingplusplus.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cmbapi.CMBApiFactory;
import cmbapi.CMBResponse;

import com.calletro.ocvpnaio.EmptyActivity;
import com.calletro.ocvpnaio.Utils;
import com.sun.net.httpserver.HttpServer;
import com.swwx.paymax.PayResult;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PingppTest {
    /**
     * The credential has channelVersion 2.0 and a jsonRequestData holding both branchNo and
     * merchantNo. cmbCredentialIsChecked shows that version 1.0 or a missing merchantNo gives
     * invalid_credential, and that a missing jsonRequestData gives invalid_charge.
     */
    static final String CMB = "{'channelVersion':'2.0','jsonRequestData':'{\"reqData\":{\"branchNo\":\"0755\",\"merchantNo\":\"01\"}}'}";
    /**
     * This holds the activity from the last pay call; result() and the handler tests read it, so
     * pay must run first.
     */
    PaymentActivity a;

    /**
     * The credential is keyed by the channel name. For example, charge("qpay", "{'app_id':'1'}")
     * gives {'channel':'qpay','credential':{'qpay':{'app_id':'1'}}}.
     */
    static String charge(String channel, String credential) {
        return "{'channel':'" + channel + "','credential':{'" + channel + "':" + credential + "}}";
    }

    /** Opens a PaymentActivity for the charge and hands it the wallet's answer, if one was sent. */
    String pay(String charge) {
        ActivityController<PaymentActivity> c = Robolectric.buildActivity(PaymentActivity.class,
                new Intent().putExtra(PaymentActivity.EXTRA_CHARGE, charge)).setup();
        a = c.get();
        // Idling runs the work posted during setup before the test looks for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next started activity off the application's queue; it is null when the charge
        // was settled without starting one.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (answer != null) {
            // The intent goes to the same activity through onNewIntent, the way an answer from
            // another app would arrive.
            c.newIntent(answer);
        }
        return result();
    }

    String result() {
        Intent data = shadowOf(a).getResultIntent();
        // A success with an empty error_msg reads "success ", while an absent extra would read
        // "success null".
        return data.getStringExtra("pay_result") + " " + data.getStringExtra("error_msg");
    }

    void expect(String want, Runnable answer) {
        answer.run();
        assertEquals(want, result());
    }

    // job 23: a CMB charge from the page, paid by the test's own call; the bank's answer comes
    // back to PaymentActivity as an intent
    @Test
    public void cmbChargeFromThePageIsPaid() {
        // quiet is set before the host is built so the host starts quiet.
        AppHost.quiet = true;
        AppHost host = new AppHost();
        host.start(EmptyActivity.class);
        host.waitFor("msgref", 20);
        // Response code 0 is the one CmbPaymentHandler turns into success, as
        // answerCodesMapToResults checks.
        CMBApiFactory.nextRespCode = 0;
        host.send("{'cmd':'proceedBuy','buyData':{'buyRes':{'pingppChargeEncoded':'"
                + Utils.encodeBase64(charge("cmb_wallet", CMB)) + "'}}}");
        assertTrue(host.waitFor("new intent to PaymentActivity", 10));
        assertTrue(host.waitFor("extra_msg={\"respCode\":0", 5));
        assertTrue(host.waitFor("toast: Payment succeeded", 5));
        host.backend.stop();
    }

    @Test
    public void chargeChannelPicksItsHandler() {
        // With H5_ONLY, the cmb_wallet charge comes back "cancel user_cancelled". cmbPayMethod is
        // static and is left at APP_ONLY, which carries over to later tests in the same JVM.
        Pingpp.cmbPayMethod = Pingpp.CmbPayMethod.H5_ONLY;
        assertEquals("cancel user_cancelled", pay(charge("cmb_wallet", CMB)));
        Pingpp.cmbPayMethod = Pingpp.CmbPayMethod.APP_ONLY;
        // With mobileQqInstalled false, even a minimal qpay credential fails as not installed.
        assertEquals("fail qpay_app_not_installed", pay(charge("qpay", "{'app_id':'1'}")));
        // With the flag true and return code 0, a qpay charge with the full credential succeeds;
        // the flag is then cleared for the wx case.
        OpenApiFactory.mobileQqInstalled = true;
        OpenApiFactory.nextRetCode = 0;
        String qpay = "{'app_id':'1','bargainor_id':'b','nonce':'n','sign':'s','token_id':'t'}";
        assertEquals("success ", pay(charge("qpay", qpay)));
        OpenApiFactory.mobileQqInstalled = false;
        assertEquals("fail wx_app_not_installed", pay(charge("wx", "{'pre_entrustweb_id':'p','appid':'wx1'}")));
        // An empty lakala credential still reaches that handler, which reports cancel with code
        // 4004.
        assertEquals("cancel 4004", pay(charge("lakala", "{}")));
        // A charge with no credential, or an alipay charge with an empty one, fails as
        // invalid_charge.
        assertEquals("fail invalid_charge", pay("{'channel':'wx'}"));
        assertEquals("fail invalid_charge", pay(charge("alipay", "{}")));
    }

    @Test
    public void cmbCredentialIsChecked() {
        assertEquals("fail invalid_credential", pay(charge("cmb_wallet", "{'channelVersion':'1.0'}")));
        assertEquals("fail invalid_credential", pay(charge("cmb_wallet",
                "{'channelVersion':'2.0','jsonRequestData':'{\"reqData\":{\"branchNo\":\"0755\"}}'}")));
        assertEquals("fail invalid_charge", pay(charge("cmb_wallet", "{'channelVersion':'2.0'}")));
    }

    @Test
    public void answerCodesMapToResults() {
        // The "none" charge only creates the activity a for the handlers below; its own result is
        // ignored.
        pay(charge("none", "{}"));
        CmbPaymentHandler cmb = new CmbPaymentHandler(a);
        // The two arrays pair up by index: 0 is success, 8 is cancel, -1 and -2 are fail, and 9
        // and 3 are unknown.
        String[] cmbWant = {"success ", "cancel user_cancelled", "fail channel_returns_fail",
            "fail channel_returns_fail", "unknown unknown", "unknown unknown"};
        int[] cmbCodes = {0, 8, -1, -2, 9, 3};
        for (int i = 0; i < cmbCodes.length; i++) {
            CMBResponse resp = new CMBResponse();
            resp.respCode = cmbCodes[i];
            // resp is a fresh local each time round the loop, so the lambda captures that
            // iteration's response.
            expect(cmbWant[i], () -> cmb.onResp(resp));
        }
        LakalaPayCallback lakala = new LakalaPayCallback(a);
        expect("fail 4301", () -> lakala.onPayFinished(new PayResult(4301, "")));
        expect("cancel 4004", () -> lakala.onPayFinished(new PayResult(4004, "")));
        expect("unknown 0", () -> lakala.onPayFinished(new PayResult(0, "")));
        // A null result from lakala is unknown, with its own error message.
        expect("unknown result from lakala is null", () -> lakala.onPayFinished(null));
        MocamPayResponseListener cmpay = new MocamPayResponseListener(a);
        expect("success ", () -> cmpay.onMocamPayResponse(0, "", ""));
        expect("cancel user_cancelled", () -> cmpay.onMocamPayResponse(-1, "", ""));
        expect("fail cmpay_app_not_installed", () -> cmpay.onMocamPayResponse(-2, "", ""));
        expect("fail cmpay_app_need_upgrade", () -> cmpay.onMocamPayResponse(-3, "", ""));
        // An unlisted cmpay code such as 5 is unknown, with an empty error_msg.
        expect("unknown ", () -> cmpay.onMocamPayResponse(5, "", ""));
        QqPaymentHandler qq = new QqPaymentHandler(a, "1");
        PayResponse paid = new PayResponse();
        paid.retMsg = "";
        // A new PayResponse has retCode 0, which maps to success. Setting it to -1 fails, and a
        // plain BaseResponse that is not a PayResponse also fails.
        expect("success ", () -> qq.onOpenResponse(paid));
        paid.retCode = -1;
        expect("fail channel_returns_fail", () -> qq.onOpenResponse(paid));
        expect("fail channel_returns_fail", () -> qq.onOpenResponse(new BaseResponse()));
    }

    static HttpResponse post(String url) throws InterruptedException {
        // A one-element array lets the callback lambda store the response it gets.
        HttpResponse[] got = new HttpResponse[1];
        // The headers go in as a mutable HashMap, not as the unmodifiable Map.of result.
        Map<String, String> headers = new HashMap<>(Map.of("X-Key", "k1"));
        new PingppHttpClient(null).post(url, Map.of("a", 1), headers, r -> got[0] = r);
        // The loop polls up to 250 times, 20 ms apart, so about 5 s, idling the main looper each
        // time so a callback posted there can run. It returns null if none came.
        for (int i = 0; i < 250 && got[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got[0];
    }

    // job 24: the JSON body and headers go to the URL; the answer, also an error status's and
    // one without a body, reaches the callback on the main looper
    @Test
    public void postSendsJsonAndHeaders() throws Exception {
        // Port 0 binds any free port; the real one is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // A path that is only digits, such as /204 or /500, answers with that status and no
            // body (length -1).
            if (path.matches("/\\d+")) {
                ex.sendResponseHeaders(Integer.parseInt(path.substring(1)), -1);
                ex.close();
                return;
            }
            // The echo holds the X-Key header, the Content-Type header and the raw body, so the
            // test sees exactly what post sent.
            byte[] body = (ex.getRequestHeaders().getFirst("X-Key") + " " + ex.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 400, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String path : new String[] {"/ok", "/bad"}) {
            HttpResponse got = post(url + path);
            assertEquals(path.equals("/ok") ? 200 : 400, got.statusCode);
            // {"a":1} is the JSON of the map {a=1}. The same echo is expected for /bad, so a 400
            // answer's body must reach the callback too.
            assertEquals("k1 application/json; charset=utf-8 {\"a\":1}", got.body);
        }
        for (int code : new int[] {204, 500}) {
            HttpResponse got = post(url + "/" + code);
            assertEquals(code, got.statusCode);
            // With no body, the callback must get an empty string, not null.
            assertEquals("", got.body);
        }
        server.stop(0);
    }
}
