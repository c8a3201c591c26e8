/*
 * Maps the result code from the MocamOpenPayListener callback onto a PaymentActivity result.
 */
package com.pingplusplus.android;

import com.cmcc.wallet.openpay.MocamOpenPayListener;

import kotlin.jvm.internal.Intrinsics;

public final class MocamPayResponseListener implements MocamOpenPayListener {
  private final PaymentActivity activity;

  public MocamPayResponseListener(PaymentActivity paymentActivity) {
    Intrinsics.checkParameterIsNotNull(paymentActivity, "paymentActivity");
    this.activity = paymentActivity;
  }

  @Override
  public void onMocamPayResponse(int code, String message, String data) {
    Intrinsics.checkParameterIsNotNull(message, "message");
    Intrinsics.checkParameterIsNotNull(data, "data");
    PaymentActivity target;
    String status;
    // Code 0 is success, -1 is cancel, -2 and -3 are fail with distinct reasons, and anything else
    // is unknown. Every case but -3 returns inside the switch; -3 alone falls out to the shared
    // call below, with status and target set.
    switch (code) {
      case 0:
      activity.onPaymentResult("success");
      return;

      default:
      activity.onPaymentResult("unknown", "", data);
      return;
      case -1:
      activity.onPaymentResult("cancel", "user_cancelled");
      return;
      case -2:
      activity.onPaymentResult("fail", "cmpay_app_not_installed", data);
      return;
      case -3:
      status = "cmpay_app_need_upgrade";
      target = activity;
    }
    target.onPaymentResult("fail", status, data);
  }
}
