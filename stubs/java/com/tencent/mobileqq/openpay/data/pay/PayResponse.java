// Stand-in for the QQ wallet open-pay SDK's pay answer.
package com.tencent.mobileqq.openpay.data.pay;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

public class PayResponse extends BaseResponse {
  public String serialNumber;
  public String transactionId;
  public String payTime;
  public String callbackUrl;
  public String totalFee;
  public String spData;

  public boolean isSuccess() {
    return retCode == 0;
  }

  /**
   * The stand-in's answers never come from a payment made through WeChat.
   */
  public boolean isPayByWeChat() {
    return false;
  }
}
