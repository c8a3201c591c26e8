package com.pingplusplus.android;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A channel whose answer comes back to the payment screen as an intent.
 */
public interface PaymentChannel {
  void startPay(JSONObject credentialData);

  /**
   * Returns whether the intent carried the channel's answer.
   */
  boolean handleIntent(Intent intent);

  void destroy();
}
