/*
 * Thin wrappers over android.util.Log under one tag. String.valueOf turns a null message or
 * throwable into the text "null" instead of passing null to Log.
 */
package com.pingplusplus.android;

import android.util.Log;

/**
 * Logs of the payment package, all under one tag.
 */
public final class PingppLog {
  private static final String TAG = "PING++";

  private PingppLog() {
  }

  public static void w(Throwable thrown) {
    Log.w(TAG, String.valueOf(thrown), thrown);
  }

  public static void i(String msg) {
    Log.i(TAG, String.valueOf(msg));
  }

  public static void d(String msg) {
    Log.d(TAG, String.valueOf(msg));
  }

  public static void e(String msg) {
    Log.e(TAG, String.valueOf(msg));
  }
}
