// Stand-in for the QQ wallet open-pay SDK's factory. The device has no QQ app: it is reported not
// installed and no request goes out, unless a test says the app is there.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public final class OpenApiFactory {
  static final String EXTRA_API_NAME = "openpay.apiName";
  static final String EXTRA_SERIAL_NUMBER = "openpay.serialNumber";
  static final String EXTRA_RET_CODE = "openpay.retCode";
  static final String EXTRA_RET_MSG = "openpay.retMsg";

  /**
   * Set by a test to act as if the QQ app were installed.
   */
  public static boolean mobileQqInstalled;

  /**
   * The installed app's answer to the next request, set by a test; null: -1, left unpaid.
   */
  public static Integer nextRetCode;

  private OpenApiFactory() {
  }

  public static IOpenApi getInstance(Context context, String appId) {
    return new LocalApi(context);
  }

  private static final class LocalApi implements IOpenApi {
    private final Context context;

    LocalApi(Context context) {
      this.context = context;
    }

    @Override
    public boolean isMobileQQSupportApi(String apiName) {
      return mobileQqInstalled && "pay".equals(apiName);
    }

    @Override
    public boolean isMobileQQInstalled() {
      return mobileQqInstalled;
    }

    @Override
    public boolean execApi(PayApi api) {
      if (!mobileQqInstalled || api == null || !api.checkParams()) {
        return false;
      }
      int code = nextRetCode != null ? nextRetCode : -1;
      nextRetCode = null;
      // The app answers through the request's callback scheme, to this app only.
      Intent answer = new Intent(Intent.ACTION_VIEW, Uri.parse(api.callbackScheme + "://openpay"));
      answer.setPackage(context.getPackageName());
      answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      answer.putExtra(EXTRA_API_NAME, "pay");
      answer.putExtra(EXTRA_SERIAL_NUMBER, api.serialNumber);
      answer.putExtra(EXTRA_RET_CODE, code);
      answer.putExtra(EXTRA_RET_MSG, code == 0 ? "paid" : "not paid");
      context.startActivity(answer);
      return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IOpenApiListener listener) {
      if (intent == null || listener == null || !"pay".equals(intent.getStringExtra(EXTRA_API_NAME))) {
        return false;
      }
      PayResponse resp = new PayResponse();
      resp.apiName = "pay";
      resp.serialNumber = intent.getStringExtra(EXTRA_SERIAL_NUMBER);
      resp.retCode = intent.getIntExtra(EXTRA_RET_CODE, -1);
      String msg = intent.getStringExtra(EXTRA_RET_MSG);
      resp.retMsg = msg == null ? "" : msg;
      listener.onOpenResponse(resp);
      return true;
    }
  }
}
