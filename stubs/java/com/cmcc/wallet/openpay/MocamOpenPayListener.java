// Stand-in for the China Mobile wallet open-pay SDK's result callback.
package com.cmcc.wallet.openpay;

public interface MocamOpenPayListener {
  void onMocamPayResponse(int code, String message, String data);
}
