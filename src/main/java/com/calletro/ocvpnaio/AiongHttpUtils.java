/*
 * Wraps OkHttp in two fluent builders. RequestBuilder sends GET requests with query parameters and
 * returns the body either synchronously as a string or asynchronously to a ResponseCallback.
 * PostBuilder sends a JSON or form body with POST, PUT or DELETE and returns the body string. Both
 * use the shared redirect-following client unless given their own, and RequestBuilder builds a
 * private client only after a timeout is set.
 */
package com.calletro.ocvpnaio;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 封装 HTTP 请求，提供更方便的调用接口
 *
 */
public abstract class AiongHttpUtils {
    /**
     * Shared by every builder without its own client or timeouts, so connections are pooled across
     * calls. OkHttp's default timeouts apply to it.
     */
    static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .followRedirects(true)
            .build();
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Accumulates parameters and timeouts without sending anything. executeAsync and executeSync
     * each call prepare again, so changes made to the builder apply to the next call.
     */
    public static class RequestBuilder {
        Map<String, String> queryParams;

        /**
         * Stores value.toString(), with null turned into an empty string. So addParam("page", 2)
         * sends page=2 and addParam("q", null) sends q= with no value. A repeated name overwrites
         * the earlier value.
         */
        public RequestBuilder addParam(String name, Object value) {
            Object objValue = value;
            if (value == null)
                objValue = "";
            queryParams.put(name, objValue.toString());
            return this;
        }

        Map<String, String> headers = new HashMap<>();
        OkHttpClient client;
        public Integer readTimeoutMs;
        public Integer writeTimeoutMs;
        public Integer connectTimeoutMs;

        public RequestBuilder setTimeout(int milliSeconds) {
            return setAllTimeouts(milliSeconds);
        }

        /**
         * Gives connect, write and read the same value and flags the builder to build its own
         * client, because an OkHttpClient cannot be changed per request.
         */
        public RequestBuilder setAllTimeouts(int milliSeconds) {
            connectTimeoutMs = writeTimeoutMs = readTimeoutMs = milliSeconds;
            customClient = true;
            return this;
        }

        boolean customClient = false;

        public RequestBuilder(String baseUrl) {
            queryParams = new HashMap<>();
            this.baseUrl = baseUrl;
        }

        /**
         * Without custom timeouts the shared client is reused. Otherwise a fresh client is built
         * on every prepare, with only the non-null timeouts set and OkHttp defaults for the rest.
         */
        private void buildClient() {
            if (!customClient) {
                client = httpClient;
                return;
            }
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (null != connectTimeoutMs) {
                builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
            }
            if (null != readTimeoutMs) {
                builder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
            }
            if (null != writeTimeoutMs) {
                builder.writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);
            }
            client = builder.build();
        }

        /**
         * HttpUrl.get throws IllegalArgumentException for a malformed baseUrl. Parameters are
         * appended in HashMap iteration order, not insertion order, and are percent-encoded, so a
         * value of a&b is sent as a%26b.
         */
        private void buildUrl() {
            HttpUrl.Builder url = HttpUrl.get(baseUrl).newBuilder();
            if (null != queryParams) {
                Set<Map.Entry<String, String>> entries = queryParams.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    url.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            this.url = url.build();
        }

        private void buildRequest() {
            Request.Builder requestBuilder = new Request.Builder().url(url).get();
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
            request = requestBuilder.build();
        }

        /**
         * The order is required: buildRequest reads the url field that buildUrl sets.
         */
        public void prepare() {
            buildClient();
            buildUrl();
            buildRequest();
        }

        String baseUrl;
        HttpUrl url;
        Request request;

        /**
         * The callback runs on OkHttp's dispatcher thread, not the main thread. A network
         * IOException goes straight to failureListener. Any received response goes through
         * handleResponse, which also closes it.
         */
        public void executeAsync(ResponseCallback callback) {
            prepare();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != callback.failureListener) {
                        callback.failureListener.onFailure();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    handleResponse(response, callback);
                }
            });
        }

        /**
         * Blocks the caller and returns the body text for any HTTP status, so a 404 page comes
         * back as a string. Only an IOException yields null. Android rejects network I/O on the
         * main thread, so this must be called from another thread.
         */
        public String executeSync() {
            prepare();
            try {
                return client.newCall(request).execute()
                        .body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The finally block closes the response even if a listener throws, which releases its
         * connection.
         */
        public void handleResponse(Response response, ResponseCallback callback) {
            try {
                parseResponse(response, callback);
            } finally {
                response.close();
            }
        }

        /**
         * Treats only status 200 as success, so a 201 or 204 also reaches failureListener. A body
         * read error fails the same way. On success the listener gets the whole body as one
         * string.
         */
        public void parseResponse(Response response, ResponseCallback callback) {
            if (response.code() != 200) {
                if (null != callback.failureListener) {
                    callback.failureListener.onFailure();
                }
                return;
            }
            String result;
            try {
                result = response.body().string();
            } catch (IOException e) {
                Log.e("AioHttp", "IOException err", e);
                if (null != callback.failureListener) {
                    callback.failureListener.onFailure();
                }
                return;
            }
            if (null != callback.successListener) {
                callback.successListener.onSuccess(result);
            }
        }

        int backoffMs;
        int pollIntervalMs = 1000;

        public RequestBuilder setRetryParams(int backoffMs, int pollIntervalMs) {
            this.backoffMs = backoffMs;
            this.pollIntervalMs = pollIntervalMs;
            return this;
        }

        public RequestBuilder configureRetry(int backoffMs, int pollIntervalMs) {
            return setRetryParams(backoffMs, pollIntervalMs);
        }
    }

    public static RequestBuilder request(String baseUrl) {
        return new RequestBuilder(baseUrl);
    }

    public static PostBuilder newPost(String baseUrl) {
        return newPostWithClient(baseUrl, null);
    }

    public static PostBuilder newPostWithClient(String baseUrl, OkHttpClient client) {
        PostBuilder r = new PostBuilder(client);
        r.url = baseUrl;
        return r;
    }

    /**
     * Callers set the public fields method, contentJson and authorization directly before calling
     * execute.
     */
    public static class PostBuilder {
        public String method = "POST";
        OkHttpClient client;
        String url;
        public String contentJson;
        Map<String, String> headers;
        FormBody.Builder formBuilder;
        public String authorization;

        public PostBuilder(OkHttpClient client) {
            formBuilder = new FormBody.Builder();
            headers = new HashMap<>();
            if (client == null)
                this.client = httpClient;
            else
                this.client = client;
        }

        /**
         * When contentJson is set, any parameters added with addParam are ignored. method is
         * compared case-sensitively, so "post" matches no branch and the request stays OkHttp's
         * default GET with no body. Authorization is added before the map headers, and addHeader
         * keeps duplicates instead of replacing them.
         */
        private Request buildRequest() {
            RequestBody rb;
            if (null != contentJson)
                rb = RequestBody.create(JSON_MEDIA_TYPE, contentJson);
            else {
                rb = formBuilder.build();
            }
            Request.Builder post = new Request.Builder().url(this.url);
            if (this.method.equals("POST"))
                post = post.post(rb);
            else if (this.method.equals("DELETE"))
                post = post.delete(rb);
            else if (this.method.equals("PUT"))
                post = post.put(rb);
            if (null != authorization) {
                post.addHeader("Authorization", authorization);
            }
            Set<Map.Entry<String, String>> entries = this.headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                post.addHeader(entry.getKey(), entry.getValue());
            }
            return post.build();
        }

        public PostBuilder addParam(String name, String value) {
            formBuilder.add(name, value);
            return this;
        }

        /**
         * Like executeSync, this returns the body for any status. It returns null on any
         * exception, including the IllegalArgumentException that Request.Builder.url throws for a
         * malformed url.
         */
        public String execute() {
            try {
                return client.newCall(buildRequest()).execute().body().string();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
