// Stand-in for the QQ wallet open-pay SDK's API (no QQ app on this device).
package com.tencent.mobileqq.openpay.api;

import android.content.Intent;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public interface IOpenApi {
  boolean isMobileQQSupportApi(String apiName);

  boolean isMobileQQInstalled();

  /**
   * Returns whether the intent carried an answer; the answer goes to listener.onOpenResponse.
   */
  boolean handleIntent(Intent intent, IOpenApiListener listener);

  /**
   * Returns whether the request went out to the QQ app.
   */
  boolean execApi(PayApi api);
}
