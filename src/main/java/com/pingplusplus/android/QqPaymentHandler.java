/*
 * Drives a payment through the mobile QQ open-pay API and sends the outcome back to a
 * PaymentActivity. The constructor builds the IOpenApi from the application context and records
 * the context as paymentActivity when it is one. startPay fills a PayApi from the credential and
 * executes it, and handleIntent feeds returning intents to the API, which leads to onOpenResponse.
 * A pending activity set through setPendingActivity changes that callback: the pending activity is
 * finished instead of the result being reported to paymentActivity.
 */
package com.pingplusplus.android;

import android.content.Context;
import android.content.Intent;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

import java.util.Locale;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class QqPaymentHandler implements IOpenApiListener, ActivityAwarePaymentChannel {
  private final IOpenApi openApi;
  private String appId;
  private PaymentActivity paymentActivity;
  private PaymentActivity pendingActivity;

  @Override
  public boolean isPaySupported() {
    return openApi.isMobileQQSupportApi("pay");
  }

  @Override
  public boolean isQqInstalled() {
    return openApi.isMobileQQInstalled();
  }

  @Override
  public void onOpenResponse(BaseResponse response) {
    Intrinsics.checkParameterIsNotNull(response, "response");
    // These defaults describe a response that is not a PayResponse: code 0, an empty message and
    // failure.
    int resultCode = 0;
    var resultMsg = "";
    var isSuccess = false;
    var msg = "response is not PayResponse.";

    if (response instanceof PayResponse) {
      PayResponse rsp = (PayResponse) response;
      msg = " apiName:" +
      rsp.apiName +
      " serialnumber:" +
      rsp.serialNumber +
      " isSucess:" +
      rsp.isSuccess() +
      " retCode:" +
      rsp.retCode +
      " retMsg:" +
      rsp.retMsg;
      isSuccess = rsp.isSuccess();
      // retMsg is read from the base response; the check throws if the SDK leaves it null.
      resultMsg = response.retMsg;
      Intrinsics.checkExpressionValueIsNotNull(resultMsg, "payResponse.retMsg");
      resultCode = rsp.retCode;
      // Transaction details are logged only for a successful payment that was not made through
      // WeChat.
      if (rsp.isSuccess() && !rsp.isPayByWeChat()) {
        msg = msg +
        " transactionId:" +
        rsp.transactionId +
        " payTime:" +
        rsp.payTime +
        " callbackUrl:" +
        rsp.callbackUrl +
        " totalFee:" +
        rsp.totalFee +
        " spData:" +
        rsp.spData;
      }
    }
    PingppLog.d(msg);

    // paymentActivity must be set here, and it is set only when the constructor got a
    // PaymentActivity; otherwise throwNpe raises NullPointerException.
    var current = paymentActivity;
    if (current == null) {
      Intrinsics.throwNpe();
    }
    // Resetting qpayRequestState and storing the code in the shared PingppObject happen before
    // either branch, so both branches record the result.
    current.qpayRequestState = 0;
    PingppObject.Companion.getInstance().qpayErrCode = resultCode;
    // A pending activity takes the result in place of paymentActivity: it is finished and cleared,
    // so the next response goes to paymentActivity again.
    if (pendingActivity != null) {
      pendingActivity.finish();
      pendingActivity = null;
    } else {
      var target = paymentActivity;
      if (target == null) {
        Intrinsics.throwNpe();
      }
      target.onQpayResult(isSuccess, resultMsg, resultCode);
    }
  }

  public QqPaymentHandler(Context context, String appId) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(appId, "appId");
    this.appId = appId;
    var api = OpenApiFactory.getInstance(context.getApplicationContext(), this.appId);
    Intrinsics.checkExpressionValueIsNotNull(api, "OpenApiFactory.getInstan\u2026pplicationContext, appId)");
    openApi = api;
    if (context instanceof PaymentActivity) {
      paymentActivity = (PaymentActivity) context;
    }
  }

  @Override
  public void handleIntent(Intent intent) {
    openApi.handleIntent(intent, this);
  }

  private final String generateSerialNumber() {
    Locale locale = Locale.ENGLISH;
    Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.ENGLISH");
    // The serial is the millisecond clock followed directly by a random number drawn with 1000 and
    // 9999 as bounds, e.g. 123 and 4567 give "1234567".
    String serialNumber = String.format(locale, "%d%d", System.currentTimeMillis(), PingppHttpClient.Companion.randomInt(1000, 9999));
    Intrinsics.checkExpressionValueIsNotNull(serialNumber, "java.lang.String.format(locale, format, *args)");
    return serialNumber;
  }

  @Override
  public void startPay(JSONObject credentialData) {
    Intrinsics.checkParameterIsNotNull(credentialData, "credentialData");
    var api = new PayApi();
    api.serialNumber = generateSerialNumber();
    // Without a configured scheme, the callback scheme is "qwallet" plus the app id, e.g.
    // "qwallet100" for app id "100".
    api.callbackScheme = PingppObject.Companion.getInstance().qpayScheme == null ? "qwallet" + appId : PingppObject.Companion.getInstance().qpayScheme;
    api.pubAcc = "";
    api.pubAccHint = "";
    // This is in seconds since the epoch, while the serial number uses milliseconds.
    api.timeStamp = System.currentTimeMillis() / 1000;
    api.sigType = "HMAC-SHA1";
    // optString yields an empty string for a missing key, so absent credential fields reach
    // checkParams as empty values.
    api.bargainorId = credentialData.optString("bargainor_id");
    api.appId = appId;
    api.nonce = credentialData.optString("nonce");
    api.sig = credentialData.optString("sign");
    api.tokenId = credentialData.optString("token_id");
    // When checkParams rejects the request, nothing is executed and no result is reported.
    if (api.checkParams()) {
      openApi.execApi(api);
    }
  }

  @Override
  public void setPendingActivity(PaymentActivity payActivity) {
    Intrinsics.checkParameterIsNotNull(payActivity, "payActivity");
    // Only an activity other than paymentActivity becomes pending; passing paymentActivity itself
    // leaves pendingActivity unchanged.
    if (!Intrinsics.areEqual(payActivity, paymentActivity)) {
      PingppLog.e("payActivity not equals paymentActivity");
      pendingActivity = payActivity;
    }
  }
}
