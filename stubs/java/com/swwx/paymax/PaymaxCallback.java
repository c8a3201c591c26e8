// Stand-in for the Lakala (Paymax) pay SDK's result callback.
package com.swwx.paymax;

public interface PaymaxCallback {
  void onPayFinished(PayResult payResult);
}
