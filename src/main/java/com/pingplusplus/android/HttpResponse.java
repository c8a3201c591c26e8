/*
 * Holds the status code, body and callback of one HTTP exchange; the constructor rejects a null
 * body through the Kotlin parameter check.
 */
package com.pingplusplus.android;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class HttpResponse {
  public int statusCode;
  public String body;
  public HttpCallback callback;

  public HttpResponse(int statusCode, String responseBody, Map<String, ? extends List<String>> responseHeaders, HttpCallback callback) {
    Intrinsics.checkParameterIsNotNull(responseBody, "responseBody");
    this.statusCode = statusCode;
    body = responseBody;
    this.callback = callback;
  }
}
