/*
 * Sends a file to S3 as one HTTP PUT on the shared OkHttp client and reports the outcome on the
 * main thread. Upload_data builds the object URL from the bucket and key, guesses the content type
 * from the file name, and enqueues the request. The network thread's result goes through deliver,
 * which posts it to the main looper. There, sucess receives the object URL, or error receives a
 * failure text. One instance is shared per process through getInstance.
 */
package com.app.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a file to the S3 bucket with a plain HTTP PUT and answers on the main thread.
 */
public class UploadAmazonS3 {

    public interface Upload_CallBack {
        void sucess(String url);

        void error(String message);
    }

    /**
     * The first getInstance call creates this instance, and later calls return it with the pool id
     * it was first given.
     */
    private static UploadAmazonS3 instance;
    private final String cognitoPoolId;
    /**
     * Bound to the main looper, so results posted here run on the UI thread rather than on
     * OkHttp's worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UploadAmazonS3(String cognitoPoolId) {
        this.cognitoPoolId = cognitoPoolId;
    }

    /**
     * Synchronized so that two threads calling at once cannot both create an instance.
     */
    public static synchronized UploadAmazonS3 getInstance(Context context, String cognitoPoolId) {
        if (instance == null) {
            instance = new UploadAmazonS3(cognitoPoolId);
        }
        return instance;
    }

    public void Upload_data(String bucket, String key, File file, final Upload_CallBack callBack) {
        // This same string is what sucess receives once the upload succeeds.
        final String url = "https://s3-ap-southeast-2.amazonaws.com/" + bucket + "/" + key;
        // The type is guessed from the file extension, for example "photo.jpg" gives "image/jpeg".
        // An unknown extension gives null, and image/png is sent instead.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        Request request = new Request.Builder()
                .url(OkHttp3Connection.serverUrl(url))
                .put(RequestBody.create(MediaType.parse(type == null ? "image/png" : type), file))
                .build();
        Utility.printLog("UploadAmazonS3 PUT " + url);
        // Returns at once; onFailure or onResponse later runs on an OkHttp thread, never the
        // caller's.
        OkHttp3Connection.CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers transport failures such as no connection or a timeout, and the message is
                // the exception's text.
                deliver(callBack, false, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only 2xx counts as success; for example a 403 reply becomes error("HTTP 403").
                boolean ok = response.isSuccessful();
                deliver(callBack, ok, ok ? url : "HTTP " + response.code());
                // The body is never read; closing releases the connection back to the client.
                response.close();
            }
        });
    }

    /**
     * Both outcomes pass through here, so a callback always runs on the main thread. The text is
     * the object URL on success and the failure message otherwise.
     */
    private void deliver(final Upload_CallBack callBack, final boolean ok, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callBack.sucess(text);
                } else {
                    callBack.error(text);
                }
            }
        });
    }
}
