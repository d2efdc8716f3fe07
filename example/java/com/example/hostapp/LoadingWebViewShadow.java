/*
 * Replaces WebView behaviour under Robolectric. After the normal shadow records a
 * loadDataWithBaseURL call, it queues on the main looper the page-load callbacks a real engine
 * would fire.
 */
package com.example.hostapp;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's web engine, as far as the example needs it: Robolectric runs no web engine, so a page of
 * data finishes loading here as it does on a phone (about:blank, progress 100).
 */
@Implements(WebView.class)
public class LoadingWebViewShadow extends ShadowWebView {
    @RealObject
    WebView webView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // Posting, rather than calling directly, delivers the callbacks after loadDataWithBaseURL
        // returns, on a later looper idle, as an asynchronous engine would.
        new Handler(Looper.getMainLooper()).post(() -> {
            getWebViewClient().onPageStarted(webView, "about:blank", null);
            // The chrome client is optional, but a WebViewClient must be set before the load,
            // since it is called without a check.
            if (getWebChromeClient() != null) {
                getWebChromeClient().onProgressChanged(webView, 100);
            }
            getWebViewClient().onPageFinished(webView, "about:blank");
        });
    }
}
