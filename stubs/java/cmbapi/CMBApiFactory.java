// Stand-in for the China Merchants Bank pay SDK's factory. The device has no bank app and no H5
// page can be paid here, so every request is answered unpaid, through an intent to the activity.
package cmbapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

public final class CMBApiFactory {
  static final String EXTRA_RESP_CODE = "cmbapi.respCode";
  static final String EXTRA_RESP_MSG = "cmbapi.respMsg";

  /**
   * The answer to the next request, set by a test; null gives the answer of a device without the
   * bank app: -1 for the app target, 8 (left unpaid) when the request has an H5 page.
   */
  public static Integer nextRespCode;

  private static LocalApi current;

  private CMBApiFactory() {
  }

  public static CMBApi createCMBAPI(Activity activity, String appId) {
    current = new LocalApi(activity);
    return current;
  }

  public static void destroyCMBAPI() {
    if (current != null) {
      current.activity = null;
      current = null;
    }
  }

  private static final class LocalApi implements CMBApi {
    private Activity activity;

    LocalApi(Activity activity) {
      this.activity = activity;
    }

    @Override
    public int sendReq(CMBRequest request) {
      if (activity == null || request == null || TextUtils.isEmpty(request.requestData)
          || (TextUtils.isEmpty(request.CMBJumpAppUrl) && TextUtils.isEmpty(request.CMBH5Url))) {
        return -1;
      }
      int code;
      String msg;
      if (nextRespCode != null) {
        code = nextRespCode;
        msg = "respCode " + code;
        nextRespCode = null;
      } else if (!TextUtils.isEmpty(request.CMBH5Url)) {
        code = 8;
        msg = "H5 page closed without payment";
      } else {
        code = -1;
        msg = "bank app not installed";
      }
      // The answer comes back to the paying activity, as the bank app's would.
      Intent answer = new Intent(activity, activity.getClass());
      answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      answer.putExtra(EXTRA_RESP_CODE, code);
      answer.putExtra(EXTRA_RESP_MSG, msg);
      activity.startActivity(answer);
      return 0;
    }

    @Override
    public boolean handleIntent(Intent intent, CMBEventHandler handler) {
      if (intent == null || handler == null || !intent.hasExtra(EXTRA_RESP_CODE)) {
        return false;
      }
      CMBResponse resp = new CMBResponse();
      resp.respCode = intent.getIntExtra(EXTRA_RESP_CODE, -1);
      resp.respMsg = intent.getStringExtra(EXTRA_RESP_MSG);
      handler.onResp(resp);
      return true;
    }
  }
}
