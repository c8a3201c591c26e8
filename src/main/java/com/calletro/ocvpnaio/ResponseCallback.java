/*
 * Pairs a success listener, which receives the response body text, with an optional failure
 * listener. The one-argument constructor leaves the failure listener null, and AiongHttpUtils
 * checks both listeners for null before calling them.
 */
package com.calletro.ocvpnaio;

public class ResponseCallback {
   public interface SuccessListener {
       void onSuccess(String result);
   }

    public interface FailureListener {
        void onFailure();
    }

    SuccessListener successListener;
    FailureListener failureListener;

    public ResponseCallback(SuccessListener successListener) {
        this.successListener = successListener;
    }

    public ResponseCallback(SuccessListener successListener, FailureListener failureListener) {
        this.successListener = successListener;
        this.failureListener = failureListener;
    }
}
