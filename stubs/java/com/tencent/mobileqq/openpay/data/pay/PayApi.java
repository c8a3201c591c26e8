// Stand-in for the QQ wallet open-pay SDK's pay request.
package com.tencent.mobileqq.openpay.data.pay;

import android.text.TextUtils;

public class PayApi {
  public String appId;
  public String serialNumber;
  public String callbackScheme;
  public String pubAcc;
  public String pubAccHint;
  public long timeStamp;
  public String sigType;
  public String bargainorId;
  public String nonce;
  public String sig;
  public String tokenId;

  /**
   * Every field but the optional pubAcc and pubAccHint must be set.
   */
  public boolean checkParams() {
    return !TextUtils.isEmpty(appId)
        && !TextUtils.isEmpty(serialNumber)
        && !TextUtils.isEmpty(callbackScheme)
        && timeStamp > 0
        && !TextUtils.isEmpty(sigType)
        && !TextUtils.isEmpty(bargainorId)
        && !TextUtils.isEmpty(nonce)
        && !TextUtils.isEmpty(sig)
        && !TextUtils.isEmpty(tokenId);
  }
}
