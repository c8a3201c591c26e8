package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

/**
 * Entry point of a payment: createPayment opens PaymentActivity for a charge, and its result
 * comes back to the calling activity's onActivityResult under REQUEST_CODE_PAYMENT.
 */
public final class Pingpp {
  /**
   * Callers match this in onActivityResult, so it must not clash with their own request codes.
   */
  public static final int REQUEST_CODE_PAYMENT = 0x5021;
  /**
   * The only instance, since the constructor is private; it carries the CMB test-environment
   * settings.
   */
  public static final Pingpp INSTANCE = new Pingpp();

  /**
   * Which targets a CMB request carries: the bank app, the H5 page, or both bits.
   */
  public static CmbPayMethod cmbPayMethod = CmbPayMethod.APP_ONLY;

  private boolean cmbEnvTest = false;
  private String cmbEnvTestUrl = null;

  private Pingpp() {
  }

  public boolean getCmbEnvTest() {
    return cmbEnvTest;
  }

  public String getCmbEnvTestUrl() {
    return cmbEnvTestUrl;
  }

  /**
   * charge is the charge object as a JSON string.
   */
  public static void createPayment(Activity activity, String charge) {
    Intent intent = new Intent(activity, PaymentActivity.class);
    intent.putExtra(PaymentActivity.EXTRA_CHARGE, charge);
    // The result comes back to this activity, not to whoever owns it.
    activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
  }

  public enum CmbPayMethod {
    APP_ONLY(1),
    H5_ONLY(2);

    private final int method;

    CmbPayMethod(int method) {
      this.method = method;
    }

    /**
     * The number a CMB request carries: 1 for the app, 2 for H5.
     */
    public int getMethod() {
      return method;
    }
  }
}
