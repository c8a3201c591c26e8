package com.calletro.ocvpnaio;

import a4.a0_2;
import a4.c0_2;
import a4.d0_2;
import a4.e0_2;
import a4.e_2;
import a4.f_2;
import a4.u_2;
import a4.x_2;
import a4.z_2;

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
public abstract class AioHttp {
    static final a0_2 httpClient = new a0_2.a_2()
            .e(true)
            .a();
    public static final z_2 JSON_MEDIA_TYPE = z_2.f("application/json; charset=utf-8");

    public static class RequestBuilder {
        Map queryParams;

        public RequestBuilder addQueryParam(String name, Object value) {
            Object objValue = value;
            if (value == null)
                objValue = "";
            queryParams.put(name, objValue.toString());
            return this;
        }

        Map headers = new HashMap<>();
        a0_2 client;
        public Integer readTimeoutMs;
        public Integer writeTimeoutMs;
        public Integer connectTimeoutMs;

        public RequestBuilder setTimeout(int milliSeconds) {
            return setAllTimeouts(milliSeconds);
        }

        public RequestBuilder setAllTimeouts(int milliSeconds) {
            connectTimeoutMs = writeTimeoutMs = readTimeoutMs = milliSeconds;
            return this;
        }

        boolean customClient = false;

        public RequestBuilder(String baseUrl) {
            queryParams = new HashMap<>();
            this.baseUrl = baseUrl;
        }

        private void buildClient() {
            if (!customClient) {
                client = httpClient;
                return;
            }
            a0_2.a_2 builder = new a0_2.a_2();
            if (null != connectTimeoutMs) {
                builder.d(connectTimeoutMs, TimeUnit.MILLISECONDS);
            }
            if (null != readTimeoutMs) {
                builder.K(readTimeoutMs, TimeUnit.MILLISECONDS);
            }
            if (null != writeTimeoutMs) {
                builder.M(writeTimeoutMs, TimeUnit.MILLISECONDS);
            }
            client = builder.a();
        }

        private void buildUrl() {
            x_2.a_2 url = x_2.l(baseUrl).j();
            if (null != queryParams) {
                Set<Map.Entry<String, String>> entries = queryParams.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    url.a(entry.getKey(), entry.getValue());
                }
            }
            this.url = url.b();
        }

        private void buildRequest() {
            c0_2.a_2 requestBuilder = new c0_2.a_2().k(url).d();
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                requestBuilder.a(entry.getKey(), entry.getValue());
            }
            request = requestBuilder.b();
        }

        public void prepare() {
            buildClient();
            buildUrl();
            buildRequest();
        }

        String baseUrl;
        x_2 url;
        c0_2 request;

        public void executeAsync(ResponseCallback callback) {
            prepare();
            client.u(request).n(new f_2() {
                @Override
                public void b(e_2 call, IOException e) {
                    if (null != callback.failureListener) {
                        callback.failureListener.onFailure();
                    }
                }

                @Override
                public void a(e_2 call, e0_2 response) {
                    handleResponse(response, callback);
                }
            });
        }

        public String executeSync() {
            prepare();
            try {
                String responseStr = client.u(request).T()
                        .a().n();
                return responseStr;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void handleResponse(e0_2 response, ResponseCallback callback) {
            try {
                parseResponse(response, callback);
            } finally {
                response.close();
            }
        }

        public void parseResponse(e0_2 response, ResponseCallback callback) {
            if (response.g() != 200) {
                if (null != callback.failureListener) {
                    callback.failureListener.onFailure();
                }
                return;
            }
            String result;
            try {
                result = response.a().n();
            } catch (IOException e) {
                Log.e("AioHttp", "IOException err", e);
                result = null;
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

    public static PostBuilder newPostWithClient(String baseUrl, a0_2 client) {
        PostBuilder r = new PostBuilder(client);
        r.url = baseUrl;
        return r;
    }

    public static class PostBuilder {
        public String method = "POST";
        a0_2 client;
        String url;
        public String contentJson;
        Map params;
        u_2.a_2 headerBuilder;
        public String authorization;

        public PostBuilder(a0_2 ep) {
            headerBuilder = new u_2.a_2();
            params = new HashMap();
            if (ep == null)
                this.client = httpClient;
            else
                this.client = ep;
        }

        private c0_2 buildRequest() {
            d0_2 rb;
            if (null != contentJson)
                rb = d0_2.c(JSON_MEDIA_TYPE, contentJson);
            else {
                rb = headerBuilder.b();
            }
            c0_2.a_2 post = new c0_2.a_2().l(this.url);
            if (this.method.equals("POST"))
                post = post.h(rb);
            else if (this.method.equals("DELETE"))
                post = post.c(rb);
            else if (this.method.equals("PUT"))
                post = post.i(rb);
            if (null != authorization) {
                post.a("Authorization", authorization);
            }
            Set<Map.Entry> entries = this.params.entrySet();
            for (Map.Entry entry : entries) {
                post.a((String) entry.getKey(), (String) entry.getValue());
            }
            c0_2 requestc = post.b();
            return requestc;
        }

        public PostBuilder addHeader(String name, String value) {
            headerBuilder.a(name, value);
            return this;
        }

        public String execute() {
            c0_2 requestc = buildRequest();
            try {
                return client.u(requestc).T().a().n();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
