package com.pingplusplus.android;

/**
 * Receives the response of a PingppHttpClient request on the main thread.
 */
public interface HttpCallback {
  /**
   * Runs on the main thread, so it may touch views directly.
   */
  void onResponse(HttpResponse response);
}
