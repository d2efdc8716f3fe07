/*
 * Runs ad requests and tracking calls on background daemon threads and turns the reply body into a
 * result through the given DataSource. The AdResponse is then delivered to the callback on the
 * main thread. post sends a JSON body with request code 256, and get sends no body and uses the
 * caller's code.
 */
package com.braranix.hoclib.adlib.net;

import android.os.Handler;
import android.os.Looper;

import com.braranix.hoclib.adlib.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.entity.StringEntity;

/**
 * 广告请求与上报: 在后台线程发请求, 在主线程回调
 */
public final class AdHttpClient {
    /**
     * A cached pool makes threads as needed and reuses them; because they are daemons, they do not
     * keep the JVM alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AdHttpClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * 请求广告, 结果的请求码为 256
     */
    public static void post(String url, StringEntity body, DataSource parser, AdResponse.ResponseCallback cb) {
        execute(url, 256, body, parser, cb);
    }

    /**
     * 上报地址
     */
    public static void get(String url, int requestCode, DataSource parser, AdResponse.ResponseCallback cb) {
        execute(url, requestCode, null, parser, cb);
    }

    private static void execute(final String url, final int requestCode, final StringEntity body,
                                final DataSource parser, final AdResponse.ResponseCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The response carries the request code, so one callback can tell its requests
                // apart.
                final AdResponse response = new AdResponse(requestCode);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // 15 seconds each for connecting and for reading, so a silent server ends in
                    // the error path.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (DeviceInfo.userAgent != null) {
                        connection.setRequestProperty("User-Agent", DeviceInfo.userAgent);
                    }
                    // With a body the request is a JSON POST; without one it stays the default
                    // GET.
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        body.writeTo(out);
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    // A non-2xx status becomes an exception, so it reaches the callback as an
                    // error rather than a result.
                    if (status < 200 || status >= 300) {
                        throw new java.io.IOException("HTTP " + status);
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    in.close();
                    // The body is decoded as UTF-8 before parsing. A parser that throws, or a null
                    // parser, also ends in the error path.
                    response.result = parser.parse(bytes.toString("UTF-8"));
                } catch (Exception e) {
                    response.error = new AdResponse.Error(e.toString());
                }
                // With no callback, as for tracking calls, the result is dropped.
                if (cb == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Both callback methods receive the whole AdResponse, and a null error
                        // selects onResult.
                        if (response.error == null) {
                            cb.onResult(response);
                        } else {
                            cb.onError(response);
                        }
                    }
                });
            }
        });
    }
}
