// Stand-in for the China Mobile wallet open-pay SDK's pay call. The device has no wallet app, so
// a charge is answered -2, not installed.
package com.cmcc.wallet.openpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class MocamOpenPay {
  /**
   * The result code of the next pay call, set by a test; null: -2, the wallet app is not
   * installed.
   */
  public static Integer nextCode;

  private MocamOpenPay() {
  }

  /**
   * The result reaches the listener on the main thread, after this call returns.
   */
  public static void pay(Activity activity, String credential, MocamOpenPayListener listener) {
    final int code;
    final String message;
    if (nextCode != null) {
      code = nextCode;
      message = "code " + code;
      nextCode = null;
    } else {
      code = -2;
      message = "wallet app not installed";
    }
    new Handler(Looper.getMainLooper()).post(() -> listener.onMocamPayResponse(code, message, ""));
  }
}
