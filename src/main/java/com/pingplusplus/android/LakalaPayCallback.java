/*
 * Translates the PayResult delivered to PaymaxCallback into a PaymentActivity result. The status
 * is chosen from the result code, and the code and the result's text are passed along.
 */
package com.pingplusplus.android;

import com.swwx.paymax.PayResult;
import com.swwx.paymax.PaymaxCallback;

import kotlin.jvm.internal.Intrinsics;

public final class LakalaPayCallback implements PaymaxCallback {
  private PaymentActivity activity;

  public LakalaPayCallback(PaymentActivity activity) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    this.activity = activity;
  }

  /**
   * With a result, its code becomes the error code and its toString the extra message; with null,
   * the two-argument overload reports the status with a fixed note.
   */
  private final void notifyResult(String defaultStatus, PayResult payResult) {
    if (payResult != null) {
      activity.onPaymentResult(defaultStatus, String.valueOf(payResult.getCode()), payResult.toString());
    } else {
      activity.onPaymentResult(defaultStatus, "result from lakala is null");
    }
  }

  @Override
  public void onPayFinished(PayResult payResult) {
    if (payResult == null) {
      notifyResult("unknown", null);
    } else {
      PingppLog.d(payResult.toString());
      String defaultStatus = "unknown";
      // Codes 4001, 4002, 4003, 4005, 4202 and 4301 map to fail and 4004 maps to cancel; any other
      // code stays unknown.
      switch (payResult.getCode()) {
        case 4001:
        case 4002:
        case 4003:
        case 4202:
        case 4301:
        case 4005:
        defaultStatus = "fail";
        break;
        case 4004:
        defaultStatus = "cancel";
        break;

        default:
        break;
      }
      notifyResult(defaultStatus, payResult);
    }
  }
}
