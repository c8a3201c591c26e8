/*
 * Runs a payment through the CMBApi SDK and turns its responses into PaymentActivity results.
 * startPay validates the credential, builds a CMBRequest and stores the CMBApi it creates.
 * handleIntent later passes returning intents to that same CMBApi, with this object as handler,
 * and that leads to onResp. handleIntent returns false until startPay has created the API, so
 * startPay must run first. The explicit credential checks report a "fail" result with reason
 * "invalid_credential" instead of throwing.
 */
package com.pingplusplus.android;

import android.content.Intent;

import cmbapi.CMBApi;
import cmbapi.CMBApiFactory;
import cmbapi.CMBEventHandler;
import cmbapi.CMBRequest;
import cmbapi.CMBResponse;

import java.net.URLEncoder;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class CmbPaymentHandler implements PaymentChannel, CMBEventHandler {
  private CMBApi cmbApi;
  private PaymentActivity activity;

  @Override
  public void startPay(JSONObject credentialData) {
    try {
      Intrinsics.checkParameterIsNotNull(credentialData, "credentialData");
      // Only an absent key gives null here; any other value is compared as text against "2.0"
      // below.
      String version = credentialData.optString("channelVersion", null);
      if (version == null) {
        activity.onPaymentResult("fail", "invalid_credential", "字段 channelVersion 不存在");
        return;
      }
      if (!Intrinsics.areEqual(version, "2.0")) {
        activity.onPaymentResult("fail", "invalid_credential", "仅支持招行 2.0 版本");
        return;
      }
      // getString throws JSONException when the key is missing; that case is not turned into a
      // result but is rethrown by the outer catch.
      String jsonRequestData = credentialData.getString("jsonRequestData");
      JSONObject reqJson;
      try {
        reqJson = new JSONObject(jsonRequestData);
      } catch (JSONException e) {
        activity.onPaymentResult("fail", "invalid_credential", "jsonRequestData 不是 JSON 字符串");
        return;
      }
      if (!reqJson.has("reqData") || !(reqJson.get("reqData")instanceof JSONObject)) {
        activity.onPaymentResult("fail", "invalid_credential", "jsonRequestData[reqData] 不存在或不是 key-value 键值对");
        return;
      }
      var reqData = reqJson.getJSONObject("reqData");
      if (reqData.has("branchNo") && reqData.has("merchantNo")) {
        // The concatenation is the identifier passed to the factory, e.g. branchNo "01" and
        // merchantNo "0002" give "010002"; the created API is kept in cmbApi for handleIntent.
        String branchMerchant = reqData.getString("branchNo") + reqData.getString("merchantNo");
        cmbApi = CMBApiFactory.createCMBAPI(activity, branchMerchant);
        // The raw jsonRequestData string, not the parsed object, is URL-encoded as UTF-8 and sent
        // as a form-style body.
        String encoded = URLEncoder.encode(jsonRequestData, "utf-8");
        CMBRequest request = new CMBRequest();
        request.requestData = "charset=utf-8&jsonRequestData=" + encoded;
        PingppLog.d("Pingpp.cmbPayMethod: " + Pingpp.cmbPayMethod + "; .method: " + Pingpp.cmbPayMethod.getMethod());
        // cmbPayMethod is treated as a bit set, and every bit of a mode must be present; a value
        // holding both the APP_ONLY and the H5_ONLY bits sets both the app jump URL and the H5
        // URL.
        if ((Pingpp.cmbPayMethod.getMethod() & Pingpp.CmbPayMethod.APP_ONLY.getMethod()) == Pingpp.CmbPayMethod.APP_ONLY.getMethod()) {
          request.CMBJumpAppUrl = "cmbmobilebank://CMBLS/FunctionJump?action=gofuncid&funcid=200013&serverid=CMBEUserPay&requesttype=post&cmb_app_trans_parms_start=here";
        }
        if ((Pingpp.cmbPayMethod.getMethod() & Pingpp.CmbPayMethod.H5_ONLY.getMethod()) == Pingpp.CmbPayMethod.H5_ONLY.getMethod()) {
          // Outside the test environment the production H5 endpoint is used; in test, a configured
          // test URL wins over the built-in fallback.
          request.CMBH5Url = !Pingpp.INSTANCE.getCmbEnvTest() ? "https://netpay.cmbchina.com/netpayment/BaseHttp.dll?H5PayJsonSDK" : (Pingpp.INSTANCE.getCmbEnvTestUrl() == null ? "http://121.15.180.66:801/netpayment/BaseHttp.dll?H5PayJsonSDK" : Pingpp.INSTANCE.getCmbEnvTestUrl());
          request.isShowNavigationBar = true;
        }
        request.method = "pay";
        var api = cmbApi;
        if (api == null) {
          // throwNpe raises NullPointerException; cmbApi was assigned just above, so this only
          // guards the read of the nullable field.
          Intrinsics.throwNpe();
        }
        PingppLog.d("CMBApi.sendReq: " + api.sendReq(request));
      } else {
        activity.onPaymentResult("fail", "invalid_credential", "jsonRequestData[reqData] 不包含 branchNo 或 merchantNo 字段");
      }
    } catch (Throwable thrown) {
      // sneakyThrow rethrows the original Throwable unchanged, so JSON and encoding errors leave
      // startPay with their own type even though they are checked.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void onResp(CMBResponse resp) {
    try {
      Intrinsics.checkParameterIsNotNull(resp, "resp");
      JSONObject extraMsg = new JSONObject();
      extraMsg.put("respCode", resp.respCode);
      extraMsg.put("respMsg", resp.respMsg);
      String extraMsgJson = extraMsg.toString();
      Intrinsics.checkExpressionValueIsNotNull(extraMsgJson, "extraMsgObj.toString()");
      int respCode = resp.respCode;
      // Codes map this way: 8 gives cancel, -1 or -2 give fail, 0 gives success, and 9 or any
      // other code gives unknown. Every result carries a JSON string of respCode and respMsg, e.g.
      // {"respCode":0,...}.
      if (respCode != 8) {
        if (respCode != 9) {
          if (respCode != -2 && respCode != -1) {
            if (respCode == 0) {
              activity.onPaymentResult("success", "", extraMsgJson);
            } else {
              activity.onPaymentResult("unknown", "unknown", extraMsgJson);
            }
          } else {
            activity.onPaymentResult("fail", "channel_returns_fail", extraMsgJson);
          }
        } else {
          activity.onPaymentResult("unknown", "unknown", extraMsgJson);
        }
      } else {
        activity.onPaymentResult("cancel", "user_cancelled", extraMsgJson);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public boolean handleIntent(Intent intent) {
    if (intent == null) {
      return false;
    }
    CMBApi api = cmbApi;
    if (api == null) {
      return false;
    }
    // Returns whatever CMBApi.handleIntent reports; the parsed response comes back to this object
    // through onResp.
    return api.handleIntent(intent, this);
  }

  @Override
  public void destroy() {
    // Releases the API through the static factory call rather than through the stored instance.
    CMBApiFactory.destroyCMBAPI();
  }

  public CmbPaymentHandler(PaymentActivity payActivity) {
    Intrinsics.checkParameterIsNotNull(payActivity, "payActivity");
    activity = payActivity;
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
