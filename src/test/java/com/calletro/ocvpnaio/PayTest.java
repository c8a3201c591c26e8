/*
 * Robolectric tests of purchase flows started from the page. Before each test a quiet AppHost
 * starts EmptyActivity, waits for the main page and logs in through webCreated; after each test
 * its backend is stopped. The tests send proceedBuy or proceedBuyPaygate commands and then check
 * the pay screen, the toasts, the "msp" log lines and the host output that follow. One test drives
 * PingppActivity directly, with no page at all.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.calletro.arcsurfvpn.free.R;
import com.cmcc.wallet.openpay.MocamOpenPay;
import com.pingplusplus.android.Pingpp;
import com.todddavies.components.progressbar.ProgressWheel;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * JUnit builds a new instance of the class for each test, so each test gets its own host and
     * backend.
     */
    AppHost host = new AppHost();

    @Before
    public void logIn() {
        // quiet is static, so once it is set here it stays set for later tests in the same JVM.
        AppHost.quiet = true;
        host.start(EmptyActivity.class);
        // The result is not asserted; the wait only lets the main page load before webCreated is
        // sent.
        host.waitFor("msgref", 20);
        host.send("{'cmd':'webCreated'}");
        // loadUser marks the login as done, so every buy below has a user.
        assertTrue(host.waitFor("loadUser", 20));
    }

    @After
    public void stop() {
        // Stops the backend's HTTP server and shuts down its pool of 16 threads, so they don't
        // build up across tests.
        host.backend.stop();
    }

    // job 15: the China Mobile wallet charge, paid by the test's own call
    @Test
    public void proceedBuyPaysThePingppCharge() {
        MocamOpenPay.nextCode = 0;
        // The channel "cmpay" picks the cmpay handler, whose code 0 maps to success, as
        // answerCodesMapToResults in PingppTest checks. proceedBuy carries the charge
        // base64-encoded as pingppChargeEncoded.
        String charge = Utils.encodeBase64("{'channel':'cmpay','credential':{'cmpay':{'orderNo':'1'}}}");
        host.send("{'cmd':'proceedBuy','buyData':{'buyRes':{'code':0,'pingppChargeEncoded':'" + charge + "'}}}");
        // After the handler's success come, in turn, the toast, a refresh of user messages and the
        // closing of PingppActivity.
        assertTrue(host.waitFor("pay_result=success", 10));
        assertTrue(host.waitFor("toast: Payment succeeded", 5));
        assertTrue(host.waitFor("requestUserMessages", 5));
        assertTrue(host.waitFor("finished PingppActivity", 5));
    }

    // job 15: a payment screen that ends with no result intent (finished by the system) closes the pay screen
    @Test
    public void paymentEndedWithoutAResultClosesThePayScreen() {
        PingppActivity pay = Robolectric.buildActivity(PingppActivity.class).setup().get();
        // RESULT_CANCELED with null data is the case where no result intent comes back.
        shadowOf(pay).callOnActivityResult(Pingpp.REQUEST_CODE_PAYMENT, Activity.RESULT_CANCELED, null);
        assertTrue(pay.isFinishing());
    }

    // job 16, Alipay: the SDK without the Alipay app answers 4000, not 9000
    @Test
    public void alipayWithoutItsAppClosesUnpaid() {
        // The output position is kept so that only lines written after this send are searched for
        // a toast.
        int from = AppHost.output.size();
        host.send("{'cmd':'proceedBuyPaygate','buyData':{'paymentPlatformOrg':'alipay','platformRes':'app_id=1&sign=x'}}");
        assertTrue(host.waitFor("finished PingppActivity", 30));
        // The "msp" lines are joined so the check spans all messages and the whole log prints if
        // it fails.
        String msp = ShadowLog.getLogsForTag("msp").stream().map(l -> l.msg).collect(Collectors.joining());
        assertTrue(msp, msp.contains("resultStatus=4000"));
        // Closing unpaid must be silent, with no toast at all.
        assertFalse(AppHost.output.subList(from, AppHost.output.size()).stream().anyMatch(l -> l.contains("toast")));
    }

    // job 16, Google Play: no store here, so the pay screen waits 20 s, tells and closes
    @Test
    public void googlePlayWithoutStoreTimesOut() {
        // metaData is itself a JSON string nested inside the command, hence the escaped quotes.
        host.send("{'cmd':'proceedBuyPaygate','buyData':{'paymentPlatformOrg':'googleIab',"
                + "'metaData':'{\"iapSku\":\"vip\",\"orderNumber\":\"A1\"}'}}");
        // The pump lets the pay screen start before top() is read.
        host.pump(500);
        Activity pay = host.top();
        assertTrue(pay instanceof GoogleIapService);
        TextView title = pay.findViewById(R.id.buy_title);
        // The title must carry a Typeface equal to the one TypefaceLoader.load gives.
        assertEquals(TypefaceLoader.load(pay), title.getTypeface());
        assertTrue(((ProgressWheel) pay.findViewById(R.id.progressWheelBuy)).isSpinning());
        // A wait of 25 leaves 5 beyond the 20-second wait before the screen gives up.
        assertTrue(host.waitFor("toast: Payment could not start", 25));
        assertTrue(host.waitFor("finished GoogleIapService", 5));
    }
}
