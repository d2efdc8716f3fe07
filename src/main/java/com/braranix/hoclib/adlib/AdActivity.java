/*
 * Shows an ad's landing page in a full-screen WebView. Any APK link or download on that page
 * becomes a DownloadService "b" request, after which the page closes itself.
 */
package com.braranix.hoclib.adlib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 广告落地页: 全屏 WebView 打开 "url", 页面里的安装包交给 DownloadService 下载
 */
public class AdActivity extends Activity implements DownloadListener {
    private String pkg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The package name arrives with the intent and is passed on to every APK download this
        // page starts.
        pkg = getIntent().getStringExtra(AdKeys.packageKey);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // String.valueOf turns a missing scheme into "null", so such URLs, like mailto: or
                // market: links, take the default handling.
                String scheme = String.valueOf(uri.getScheme()).toLowerCase();
                if (!scheme.equals("http") && !scheme.equals("https")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                if (String.valueOf(uri.getPath()).toLowerCase().endsWith(".apk")) {
                    downloadApk(url);
                    return true;
                }
                return false;
            }
        });
        webView.setDownloadListener(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        // Either an APK MIME type or an .apk path qualifies; other downloads are ignored.
        if ("application/vnd.android.package-archive".equals(mimetype)
                || String.valueOf(Uri.parse(url).getPath()).toLowerCase().endsWith(".apk")) {
            downloadApk(url);
        }
    }

    private void downloadApk(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(AdKeys.clickUrlKey, url);
        bundle.putString(AdKeys.packageKey, pkg);
        DownloadService.start(this, "b", bundle);
        // The page closes once the download is handed off.
        finish();
    }
}
