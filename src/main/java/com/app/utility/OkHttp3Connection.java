/*
 * Sends a JSON body by POST through one shared OkHttpClient and reports the reply text to a
 * callback. Requests run on okhttp's dispatcher threads, and results are handed to the main
 * looper, so callbacks may touch views. Non-2xx codes, body read errors and network failures all
 * end in onError, and only 2xx replies reach onSuccess. serverUrl and pubnubOrigin let the
 * citycabs.server system property redirect both REST calls and the PubNub origin.
 */
package com.app.utility;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON bodies to the backend on okhttp's threads and answers on the main thread.
 * The system property citycabs.server, when set, redirects every request to that origin.
 */
public class OkHttp3Connection {

    public enum Request_type {POST}

    public interface OkHttp3RequestCallback {
        void onSuccess(String result);

        void onError(String error);
    }

    private static final String SERVER_PROPERTY = "citycabs.server";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client for all calls, so connections and threads are pooled. Its timeouts are 30 s to
     * connect and 60 s each to read and write.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    public static void doOkHttp3Connection(String url, Request_type type, JSONObject body, final OkHttp3RequestCallback callback) {
        // The url is rewritten first, so citycabs.server applies to every request, and the body is
        // posted as UTF-8 JSON text.
        Request request = new Request.Builder()
                .url(serverUrl(url))
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, false, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status is checked. On a non-2xx reply the text
                    // is discarded and only the code is reported, such as "HTTP 500".
                    String result = response.body().string();
                    if (response.isSuccessful()) {
                        deliver(callback, true, result);
                    } else {
                        deliver(callback, false, "HTTP " + response.code());
                    }
                } catch (IOException e) {
                    deliver(callback, false, e.toString());
                } finally {
                    // Closing in finally releases the connection even when reading the body
                    // throws.
                    response.close();
                }
            }
        });
    }

    private static void deliver(final OkHttp3RequestCallback callback, final boolean ok, final String text) {
        // Posting to the main looper means onSuccess and onError never run on okhttp's threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onSuccess(text);
                } else {
                    callback.onError(text);
                }
            }
        });
    }

    /** url with its scheme, host and port replaced by those of citycabs.server (when set). */
    public static String serverUrl(String url) {
        HttpUrl server = server();
        HttpUrl original = HttpUrl.parse(url);
        // If the property is unset or the url cannot be parsed, the url is returned unchanged.
        if (server == null || original == null) {
            return url;
        }
        return original.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build().toString();
    }

    /** host:port of citycabs.server, or null when it is not set. */
    public static String pubnubOrigin() {
        HttpUrl server = server();
        return server == null ? null : server.host() + ":" + server.port();
    }

    private static HttpUrl server() {
        String value = System.getProperty(SERVER_PROPERTY);
        // The property is read on every call, so a change applies to the next request; a value
        // HttpUrl cannot parse gives null and turns the redirect off.
        return value == null || value.isEmpty() ? null : HttpUrl.parse(value);
    }
}
