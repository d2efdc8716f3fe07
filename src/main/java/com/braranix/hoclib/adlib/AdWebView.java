/*
 * Configures a WebView for ad HTML with JavaScript and DOM storage enabled, and exposes a JsBridge
 * to page script as "ht". onTouchEvent records the last touch-down and touch-up points, and
 * replaceClickCoords substitutes them into placeholders in click and tracking URLs. When page
 * script calls htClick, the bridge notifies listeners and picks a destination: a resolvable deep
 * link, an APK download through DownloadService, the in-app AdActivity, or an external VIEW
 * intent. Click tracking URLs fire afterwards. setAd must be called before the page can click,
 * because the bridge reads the Ad fields directly.
 */
package com.braranix.hoclib.adlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.braranix.hoclib.adlib.net.AdHttpClient;
import com.braranix.hoclib.adlib.utils.AppUtils;
import com.braranix.hoclib.adlib.utils.Logger;
import com.braranix.hoclib.adlib.utils.Record;
import com.braranix.hoclib.adlib.utils.RecordDao;

import java.util.ArrayList;

public class AdWebView extends WebView implements AdWebViewHandle {

    /**
     * Set only through setAd; AdView reads its show-tracking URLs after a page loads.
     */
    public Ad adData;
    @SuppressWarnings("deprecation")
    AdWebView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebSettings webSettings = this.getSettings();
            webSettings.setSafeBrowsingEnabled(false);
        }
        this.setAnimationCacheEnabled(true);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        setAnimationCacheEnabled(true);
        this.setOverScrollMode(AdWebView.OVER_SCROLL_NEVER);
        setHorizontalScrollBarEnabled(false);
        // This later call wins over the earlier setVerticalScrollBarEnabled(false), so vertical
        // scroll bars stay enabled, drawn as an overlay.
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(true);

        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setSaveFormData(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setLightTouchEnabled(true);
        settings.setSupportMultipleWindows(true);
        // 打开时候，进行缩放，自适应
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // 加速渲染
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setBlockNetworkImage(false);
        // hTML5
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below KitKat, the HTML5 database path is set explicitly to the app's own databases
            // directory.
            String dir = "/data/data/" + context.getPackageName()
                    + "/databases/";
            settings.setDatabasePath(dir);
        }
        settings.setAppCacheMaxSize(83886080L);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setScrollBarSize(2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        settings.setPluginState(WebSettings.PluginState.ON);
        // This replaces the LOAD_CACHE_ELSE_NETWORK mode set earlier; the last call wins, so pages
        // are never served from cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        jsBridge = new JsBridge(context);
        // Page script reaches the bridge as window.ht; from API 17 on, only methods annotated with
        // @JavascriptInterface are callable.
        addJavascriptInterface(jsBridge, "ht");
        jsBridge.setWebView(this);
    }

    float clickDownX;
    float clickDownY;
    float clickUpX;
    float clickUpY;

    /**
     * Stores the latest down and up positions in view-local pixels; other actions are ignored. The
     * event always goes to super, so scrolling and link handling still work.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.clickDownX = event.getX();
                this.clickDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                this.clickUpX = event.getX();
                this.clickUpY = event.getY();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * replaceAll treats each placeholder as a regex, and these contain no metacharacters. Floats
     * print like "120.5", and before any touch every value is "0.0".
     */
    String replaceClickCoords(String text) {
        return text.replaceAll("IT_CLK_PNT_DOWN_X", this.clickDownX + "")
                .replaceAll("IT_CLK_PNT_DOWN_Y", this.clickDownY + "")
                .replaceAll("IT_CLK_PNT_UP_X", this.clickUpX + "")
                .replaceAll("IT_CLK_PNT_UP_Y", this.clickUpY + "");
    }

    /**
     * Listener setters only forward to the bridge, which calls the listeners from page script.
     */
    public void setBannerListener(final AdBannerListener listener) {
        if (jsBridge != null) {
            jsBridge.setBannerListener(listener);
        }
    }

    public void setSplashAdListener(SplashAdListener splashAdListener) {
        if (jsBridge != null) {
            jsBridge.setSplashListener(splashAdListener);
        }
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        if (jsBridge != null) {
            jsBridge.setInterstitialListener(interstitialAdListener);
        }
    }

    JsBridge jsBridge;

    /**
     * Updates both the public adData and the bridge's copy, so AdView's show tracking and the
     * bridge's click handling see the same ad.
     */
    public void setAd(Ad ad) {
        if (jsBridge != null) {
            adData = ad;
            jsBridge.setAd(ad);
        }
    }

    /**
     * javascript bridge
     */
    final class JsBridge {
        public final void setWebView(AdWebViewHandle webView) {
            this.webView = webView;
        }

        private AdWebViewHandle webView;
        private Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        private Ad ad;

        private AdBannerListener bannerListener;
        private InterstitialAdListener interstitialListener;
        private SplashAdListener splashListener;

        public void setBannerListener(AdBannerListener listener) {
            bannerListener = listener;
        }

        public void setInterstitialListener(InterstitialAdListener listener) {
            interstitialListener = listener;
        }

        public void setSplashListener(SplashAdListener listener) {
            splashListener = listener;
        }

        public final void setAd(Ad ad) {
            Logger.debug("setAd ", ad.toString());
            this.ad = ad;
        }

        @JavascriptInterface
        public final void closeFirstScreen() {
            if (this.splashListener != null)
                splashListener.onSplashAdDismiss();
        }

        @JavascriptInterface
        public final void jumpFirstScreen() {
            if (this.splashListener != null)
                splashListener.onSplashAdDismiss();
        }

        @JavascriptInterface
        public final void htClick(String message) {
            Logger.debug("AdWebView ==== htClick", message);
            try {
                if (this.bannerListener != null)
                    bannerListener.onAdClick();
                if (this.interstitialListener != null) {
                    interstitialListener.onInterstitialAdClick();
                    AdOverlay.dismiss(false);
                }

                // the click url gets the recorded touch coordinates filled in
                String url = AdWebView.this.replaceClickCoords(this.ad.clickUrl);
                Uri uri = Uri.parse(url);
                // String.valueOf turns a missing scheme into "null", so neither http check
                // matches, and nothing is launched or tracked unless a deep link handles the
                // click.
                String scheme = String.valueOf(uri.getScheme())
                        .toLowerCase();
                // A resolvable deep link wins over everything else. Its tracking fires before
                // launch, click tracking fires after, and the method returns without reaching the
                // http handling.
                if (!TextUtils.isEmpty(ad.deepLink)) {
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse(this.ad.deepLink));
                    if (AppUtils.canResolveIntent(this.context, intent)) {
                        AdWebView.this
                                .trackClicks(this.ad.deepLinkFollowUrls);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startActivity(intent);
                        AdWebView.this
                                .trackClicks(this.ad.clickFollowUrls);
                        return;
                    }
                }

                // Only http and https targets go further; any other scheme is ignored after the
                // listeners have been notified.
                if ((scheme.equals("http")) || (scheme.equals("https"))) {
                    String path = uri.getPath()
                            .toLowerCase();
                    // A path ending in .apk, or adType 2, is treated as a download. The click is
                    // recorded first, then DownloadService receives the URL and package name.
                    if ((path.endsWith(".apk"))
                            || (this.ad.adType == 2)) {
                        reportClick(this.context, this.ad,
                                url);
                        AdHelper.showToast(this.context, "正在下载中...请稍候!");
                        Bundle bundle = new Bundle();
                        bundle.putString(AdKeys.clickUrlKey, url);
                        bundle.putString(AdKeys.packageKey,
                                this.ad.packageName);
                        DownloadService.start(this.context,
                                "b", bundle);
                    } else if ((!TextUtils.isEmpty(url))
                            || (this.ad.adType == 1)) {
                        Intent activityIntent = new Intent(this.context,
                                AdActivity.class);
                        activityIntent.putExtra("url", url);
                        if (!TextUtils.isEmpty(this.ad.packageName)) {
                            reportClick(this.context, this.ad,
                                    url);
                            activityIntent.putExtra(AdKeys.packageKey,
                                    this.ad.packageName);
                        }
                        this.context.startActivity(activityIntent);
                    } else {

                        Intent intent = new Intent("android.intent.action.VIEW",
                                Uri.parse(url));
                        if (AppUtils.canResolveIntent(this.context, intent)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.context.startActivity(intent);
                        } else {
                            Intent fallbackIntent = new Intent(
                                    this.context, AdActivity.class);
                            fallbackIntent.putExtra("url", url);
                            this.context.startActivity(fallbackIntent);
                        }
                    }
                    // Click tracking fires after whichever http branch ran.
                    AdWebView.this.trackClicks(this.ad.clickFollowUrls);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stores one Record per download-style click. It holds the joined tracking ids for each
         * later stage, the ad's app name (or its title if the name is empty), the owner package
         * and DeviceInfo's date code, with notify set to 0. Failures are printed and swallowed.
         */
        private void reportClick(Context context, Ad ad,
                                        String url) {
            try {
                Record record = new Record();
                record.url = url;
                if (!TextUtils.isEmpty(ad.packageName))
                    record.pkgName = ad.packageName;
                record.downSucc = AdHelper
                        .joinIds(ad.downloadFinishFollowUrls);
                record.installSucc = AdHelper
                        .joinIds(ad.installFinishFollowUrls);
                record.appActive = AdHelper
                        .joinIds(ad.appActiveFinishFollowUrls);
                record.notify = 0;
                if (TextUtils.isEmpty(ad.appName))
                    record.appName = ad.title;
                else
                    record.appName = ad.appName;
                record.setOwner(context.getPackageName());
                record.dayOfYear = DeviceInfo.getDateCode();
                record.installStart = AdHelper
                        .joinIds(ad.installStartFollowUrls);
                record.downStart = AdHelper
                        .joinIds(ad.downloadStartFollowUrls);
                RecordDao.insertRecord(context, record);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each URL gets the touch coordinates substituted, then a GET with code 261 and no callback.
     * Failures are caught per URL, so one bad URL does not stop the rest; a null list throws from
     * the size log before the loop.
     */
    public final void trackClicks(ArrayList<String> urls) {
        Logger.debug("onWebViewClick", urls.size() + " size");
        for (String url : urls) {
            url = this.replaceClickCoords(url);
            try {
                Logger.debug("replace " + this.clickDownX + " "
                        + this.clickDownY, url);
                AdHttpClient
                        .get(url, 261, new TrackParser(),
                                null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
