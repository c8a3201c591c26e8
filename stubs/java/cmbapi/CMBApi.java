// Stand-in for the China Merchants Bank pay SDK's API (no bank app on this device).
package cmbapi;

import android.content.Intent;

public interface CMBApi {
  /**
   * Returns 0 when the request went out, -1 when it lacks its data or a target.
   */
  int sendReq(CMBRequest request);

  /**
   * Returns whether the intent carried an answer; the answer goes to handler.onResp.
   */
  boolean handleIntent(Intent intent, CMBEventHandler handler);
}
