// Stand-in for the Lakala (Paymax) pay SDK's pay call. No payment can be made on this device, so
// a charge ends unpaid: 4004, cancelled.
package com.swwx.paymax;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class PaymaxSDK {
  /**
   * The result code of the next pay call, set by a test; null: 4004, cancelled.
   */
  public static Integer nextCode;

  private PaymaxSDK() {
  }

  /**
   * The result reaches the callback on the main thread, after this call returns.
   */
  public static void pay(Activity activity, String charge, PaymaxCallback callback) {
    final int code;
    final String msg;
    if (nextCode != null) {
      code = nextCode;
      msg = "code " + code;
      nextCode = null;
    } else {
      code = 4004;
      msg = "cancelled without payment";
    }
    new Handler(Looper.getMainLooper()).post(() -> callback.onPayFinished(new PayResult(code, msg)));
  }
}
