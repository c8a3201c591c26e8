/*
 * Parses the charge from the start intent, hands its credential to the handler for its channel,
 * and turns what comes back into a result that finishes the screen. Handlers that answer later
 * through a new intent are kept in fields, so onNewIntent can forward the intent to them;
 * onDestroy releases the cmb_wallet one. Parse errors, unknown channels, thrown exceptions,
 * refused qpay checks, qpay answers and back presses all end in the three-argument
 * onPaymentResult, which sets the result and finishes.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cmcc.wallet.openpay.MocamOpenPay;
import com.swwx.paymax.PaymaxSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one charge. Pingpp.createPayment puts the charge (a JSON string) in the intent; its
 * "channel" picks the handler, which gets the credential under credential.<channel>. The result
 * goes back to the caller as pay_result, error_msg and extra_msg, always with RESULT_OK.
 */
public class PaymentActivity extends Activity {
  /**
   * Key under which Pingpp.createPayment stores the charge JSON; being package-private, only this
   * package can use it.
   */
  static final String EXTRA_CHARGE = "com.pingplusplus.android.charge";

  /**
   * 1 while a QQ wallet request is out; the handler sets it back to 0 when the answer comes.
   */
  public int qpayRequestState;

  private PaymentChannel cmbChannel;
  private ActivityAwarePaymentChannel qpayChannel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startPayment(getIntent().getStringExtra(EXTRA_CHARGE));
  }

  private void startPayment(String chargeJson) {
    String channel;
    JSONObject credential;
    try {
      // A missing channel key, or a credential object with no entry named after the channel,
      // throws here, so the screen finishes with invalid_charge before any handler is made.
      JSONObject charge = new JSONObject(chargeJson);
      channel = charge.getString("channel");
      credential = charge.getJSONObject("credential").getJSONObject(channel);
    } catch (JSONException e) {
      PingppLog.w(e);
      // String.valueOf keeps a null exception message from going into the intent as null; it
      // becomes the text "null".
      onPaymentResult("fail", "invalid_charge", String.valueOf(e.getMessage()));
      return;
    }
    PingppLog.d("channel: " + channel);
    try {
      switch (channel) {
        case "cmb_wallet":
        // Kept in a field so onNewIntent can pass the bank's answer to it and onDestroy can
        // release it.
        cmbChannel = new CmbPaymentHandler(this);
        cmbChannel.startPay(credential);
        break;
        case "qpay":
        startQpay(credential);
        break;
        case "wx":
        // When startPay returns false the payment ends at once; on true nothing finishes here, and
        // the screen stays open for the wallet's answer.
        if (!new WeChatPaymentHandler(this).startPay(credential)) {
          onPaymentResult("fail", "wx_app_not_installed", "WeChat is not installed or the credential lacks pre_entrustweb_id or appid");
        }
        break;
        case "lakala":
        // The credential is passed as its JSON text, and the callback object is given this screen.
        PaymaxSDK.pay(this, credential.toString(), new LakalaPayCallback(this));
        break;
        case "cmpay":
        MocamOpenPay.pay(this, credential.toString(), new MocamPayResponseListener(this));
        break;

        default:
        onPaymentResult("fail", "invalid_charge", "channel not supported: " + channel);
        break;
      }
    } catch (Exception e) {
      // A handler that throws (CMB on a credential without jsonRequestData) ends the payment.
      PingppLog.w(e);
      onPaymentResult("fail", "invalid_charge", String.valueOf(e));
    }
  }

  private void startQpay(JSONObject credential) {
    // optString yields an empty string when the credential has no app_id. The install check runs
    // before the version check, so a device without the app gets qpay_app_not_installed rather
    // than qpay_app_need_upgrade.
    QqPaymentHandler handler = new QqPaymentHandler(this, credential.optString("app_id"));
    if (!handler.isQqInstalled()) {
      onPaymentResult("fail", "qpay_app_not_installed");
      return;
    }
    if (!handler.isPaySupported()) {
      onPaymentResult("fail", "qpay_app_need_upgrade");
      return;
    }
    // The handler is stored and the request flag is raised only after both checks pass, so a
    // failed check leaves onNewIntent with nothing to forward to.
    qpayChannel = handler;
    qpayRequestState = 1;
    // The answer comes as an intent to onNewIntent.
    handler.startPay(credential);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Both stored handlers get the intent. A null field means that channel was never started on
    // this screen.
    if (cmbChannel != null) {
      cmbChannel.handleIntent(intent);
    }
    if (qpayChannel != null) {
      qpayChannel.handleIntent(intent);
    }
  }

  @Override
  public void onBackPressed() {
    // Back finishes with cancel instead of a bare close, so the caller still receives a result.
    onPaymentResult("cancel", "user_cancelled");
  }

  @Override
  protected void onDestroy() {
    // Only the cmb_wallet handler is released, since ActivityAwarePaymentChannel has no destroy
    // method.
    if (cmbChannel != null) {
      cmbChannel.destroy();
    }
    super.onDestroy();
  }

  public void onQpayResult(boolean success, String msg, int code) {
    // Builds the JSON by hand: quote escapes the message and adds its quotes, so code 0 with
    // message ok gives {"retCode":0,"retMsg":"ok"}.
    String extra = "{\"retCode\":" + code + ",\"retMsg\":" + JSONObject.quote(msg) + "}";
    if (success) {
      onPaymentResult("success", "", extra);
    } else {
      onPaymentResult("fail", "channel_returns_fail", extra);
    }
  }

  /**
   * The shorter overloads fill in empty strings, not null, for the error and the extra.
   */
  public void onPaymentResult(String status) {
    onPaymentResult(status, "", "");
  }

  public void onPaymentResult(String status, String error) {
    onPaymentResult(status, error, "");
  }

  public void onPaymentResult(String status, String error, String extra) {
    PingppLog.d("pay_result: " + status + ", error_msg: " + error + ", extra_msg: " + extra);
    Intent data = new Intent();
    data.putExtra("pay_result", status);
    data.putExtra("error_msg", error);
    data.putExtra("extra_msg", extra);
    // RESULT_OK is set on fail and cancel too, so the caller has to read pay_result to learn the
    // outcome.
    setResult(RESULT_OK, data);
    finish();
  }
}
