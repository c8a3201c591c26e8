package com.pingplusplus.android;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A channel backed by a wallet app, whose answer may arrive in another payment screen than the one
 * that started it.
 */
public interface ActivityAwarePaymentChannel {
  /**
   * startQpay checks isQqInstalled first, then this, before startPay; either false ends the
   * payment.
   */
  boolean isPaySupported();

  boolean isQqInstalled();

  void handleIntent(Intent intent);

  void startPay(JSONObject credentialData);

  /**
   * Points the channel at the screen that should get the answer.
   */
  void setPendingActivity(PaymentActivity payActivity);
}
