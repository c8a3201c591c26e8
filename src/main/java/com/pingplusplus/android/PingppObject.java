package com.pingplusplus.android;

/**
 * State shared by the payment screens: the QQ wallet's last error code and its callback scheme
 * (null: "qwallet" plus the app id).
 */
public final class PingppObject {
  public int qpayErrCode;
  public String qpayScheme;

  private PingppObject() {
  }

  public static final class Companion {
    /**
     * One process-wide instance, created on first use of Companion; every payment screen shares
     * its fields.
     */
    private static final PingppObject instance = new PingppObject();

    private Companion() {
    }

    public static PingppObject getInstance() {
      return instance;
    }
  }
}
