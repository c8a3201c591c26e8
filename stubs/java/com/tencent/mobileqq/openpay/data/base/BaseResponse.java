// Stand-in for the QQ wallet open-pay SDK's answer base.
package com.tencent.mobileqq.openpay.data.base;

public class BaseResponse {
  public String apiName;
  public int retCode;
  public String retMsg;
}
