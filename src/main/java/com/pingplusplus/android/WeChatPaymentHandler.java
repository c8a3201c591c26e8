/*
 * Opens a WeChat business webview request for a pre-entrust credential and logs WeChat's
 * responses. startPay reads pre_entrustweb_id and appid, reuses or creates the IWXAPI, and returns
 * whether the request was sent. onResp only logs and reports nothing to the activity.
 */
package com.pingplusplus.android;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeChatPaymentHandler implements IWXAPIEventHandler {
  private Activity activity;
  private IWXAPI wxApi;

  /**
   * Returns false without sending in three cases: either field is empty, WeChat is not installed,
   * or a field is missing, since getString then throws a JSONException that is caught below.
   * Otherwise it returns sendReq's result.
   */
  public final boolean startPay(JSONObject data) {
    Intrinsics.checkParameterIsNotNull(data, "data");
    try {
      String preEntrustwebId = data.getString("pre_entrustweb_id");
      Intrinsics.checkExpressionValueIsNotNull(preEntrustwebId, "preEntrustwebId");
      if (preEntrustwebId.length() == 0) {
        PingppLog.d("credential 不正确，未包含正确的 'pre_entrustweb_id'");
        return false;
      }
      String appId = data.getString("appid");
      Intrinsics.checkExpressionValueIsNotNull(appId, "appId");
      if (appId.length() == 0) {
        PingppLog.d("credential 不正确，未包含正确的 'appid'");
        return false;
      }
      // The API is created on the first call with that call's appid and reused afterwards;
      // registerApp below still runs with the current appid on every call.
      if (wxApi == null) {
        wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), appId);
      }
      var api = wxApi;
      if (api == null) {
        Intrinsics.throwNpe();
      }
      if (!api.isWXAppInstalled()) {
        PingppLog.d("微信客户端未安装");
        return false;
      }
      var api2 = wxApi;
      if (api2 == null) {
        Intrinsics.throwNpe();
      }
      api2.registerApp(appId);
      WXOpenBusinessWebview.Req req = new WXOpenBusinessWebview.Req();
      req.businessType = 12;
      HashMap<String, String> map = new HashMap<>();
      map.put("pre_entrustweb_id", preEntrustwebId);
      // The queryInfo map carries only the pre_entrustweb_id value to the webview request.
      req.queryInfo = map;
      var api3 = wxApi;
      if (api3 == null) {
        Intrinsics.throwNpe();
      }
      return api3.sendReq(req);
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public void onReq(BaseReq req) {
    // Incoming requests from WeChat are accepted and ignored after the null check.
    Intrinsics.checkParameterIsNotNull(req, "req");
  }

  @Override
  public void onResp(BaseResp resp) {
    Intrinsics.checkParameterIsNotNull(resp, "resp");
    PingppLog.d("onResp, resp.errCode: " + resp.errCode + ", resp.errStr: " + resp.errStr);
  }

  public WeChatPaymentHandler(Activity activity) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    this.activity = activity;
  }
}
