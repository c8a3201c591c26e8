/*
 * Runs one payment on a screen that shows a spinner and then closes itself. onCreate reads the
 * buyData extra and picks a path from the usePayGate flag. One path hands a base64-decoded charge
 * to the Ping++ SDK and handles the result in onActivityResult. The other runs an Alipay PayTask
 * on a background thread and posts its result map to a main-looper handler. On success, either
 * path shows a toast and asks EmptyActivity.instance, if set, to refresh user messages.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.calletro.arcsurfvpn.free.R;
import com.pingplusplus.android.Pingpp;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.Map;

public class PingppActivity extends Activity {
    /**
     * Bound to the main looper, so the toast and closing the screen happen on the UI thread.
     * Message 105 carries the result map from payV2. After any message it logs the object and
     * calls super.onBackPressed, so the screen also closes on failure or cancel.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 105: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> payResult = (Map<String, String>) msg.obj;
                    String resultInfo = payResult.get("result");
                    String resultStatus = payResult.get("resultStatus");
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        onPaySuccess();
                    }
                    break;
                }
                default:
                    break;
            }
            Log.i("ALIPAY", msg.obj.toString());
            PingppActivity.super.onBackPressed();
        }

        ;
    };

    /**
     * EmptyActivity.instance may be null, and then the refresh is skipped.
     */
    private void onPaySuccess() {
        Toast.makeText(getApplicationContext(), R.string.pay_success, Toast.LENGTH_LONG).show();
        EmptyActivity activity = EmptyActivity.instance;
        if (activity != null) {
            activity.requestUserMessages();
        }
        onBackPressed();
    }

    /**
     * The charge arrives base64-encoded in buyRes.pingppChargeEncoded and is decoded to text
     * before createPayment. The code expects the outcome in onActivityResult under
     * Pingpp.REQUEST_CODE_PAYMENT.
     */
    public void startPingppPayment(AioPayItem.AiongBuyData obj) {
        String chargeStr = Utils.decodeBase64(obj.buyRes.pingppChargeEncoded);
        Pingpp.createPayment(this, chargeStr);
    }

    /**
     * payV2 blocks until the user finishes, so it runs on a new thread and posts its map with code
     * 105 to uiHandler. A missing platformRes throws here, before any thread starts.
     */
    public void startAlipayPayment(JsonObject json) {
        final String platformRes = json.get("platformRes").getAsString();
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PingppActivity.this);

                Map<String, String> result = alipay.payV2(platformRes, true);
                Log.i("msp", result.toString());
                Message msg = new Message();
                msg.what = 105;
                msg.obj = result;
                uiHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 支付页面返回处理
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT && data != null) {
            String result = data.getExtras().getString("pay_result");
            String errorMsg = data.getExtras().getString("error_msg");
            String extraMsg = data.getExtras().getString("extra_msg");
            Log.d("PINGPP onActivityResult",
                    String.format("result=%s err=%s extra=%s", result, errorMsg, extraMsg));
            // Only a pay_result equal to "success", ignoring case, counts as paid. Other values
            // are just logged.
            if (result != null && !result.isEmpty() && result.equalsIgnoreCase("success")) {
                onPaySuccess();
            }
        }
        // Runs for every request code, so any returned result closes this screen.
        onBackPressed();
    }

    boolean paymentInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pay_proxy);
        TextView tv = this.findViewById(R.id.buy_title);
        tv.setTypeface(TypefaceLoader.load(this));
        TextView tvPrepare = this.findViewById(R.id.prepareText);
        tvPrepare.setTypeface(TypefaceLoader.load(this));
        ProgressWheel progressWheel = findViewById(R.id.progressWheelBuy);
        progressWheel.spin();
        Intent intent = getIntent();
        // Without a buyData extra no payment starts and the spinner keeps turning. If usePayGate
        // is absent it defaults to true, which selects the Alipay path.
        if (null != intent && intent.hasExtra("buyData")) {
            boolean usePayGate = intent.getBooleanExtra("usePayGate", true);
            if (!usePayGate) {
                AioPayItem.AiongBuyData obj = JsonUtils.fromJson(intent.getStringExtra("buyData"),
                        AioPayItem.AiongBuyData.class);
                startPingppPayment(obj);
            } else {
                JsonObject json = JsonUtils.parse(intent.getStringExtra("buyData")).getAsJsonObject();
                startAlipayPayment(json);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
