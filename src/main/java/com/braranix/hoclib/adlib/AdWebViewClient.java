/*
 * Handles navigation inside an ad WebView, forwarding page start and finish to an optional
 * listener and deciding what a clicked link does. A link first tries the ad's deep link. For http
 * or https it then starts an APK download, opens the ad's landing page in AdActivity, or hands the
 * URL to another app. Click trackers fire as GET requests, and download or package clicks store a
 * Record through RecordDao.
 */
package com.braranix.hoclib.adlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braranix.hoclib.adlib.net.AdHttpClient;
import com.braranix.hoclib.adlib.utils.AppUtils;
import com.braranix.hoclib.adlib.utils.Logger;
import com.braranix.hoclib.adlib.utils.Record;
import com.braranix.hoclib.adlib.utils.RecordDao;

import java.util.ArrayList;

final class AdWebViewClient extends WebViewClient {
    /**
     * Must be set through setAdInfo before the page can navigate, since shouldOverrideUrlLoading
     * reads it without a null check.
     */
    private Ad adInfo;
    private Context context;
    public AdLifecycleListener pageListener;

    public final void setAdInfo(final Ad adInfo) {
        this.adInfo = adInfo;
    }

    public AdWebViewClient(final Context context) {
        this.context = context;
    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        if (pageListener != null)
            pageListener.onPageFinished();
    }

    @Override
    public final void onPageStarted(final WebView view, final String url,
                                    final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Loads of about:blank are not reported as page starts, though their finish still reaches
        // the listener.
        if (url.equals("about:blank"))
            return;
        if (pageListener != null)
            pageListener.onPageStarted();
    }

    /**
     * Stores one Record per download-related click, with appName falling back to the ad title when
     * empty; any exception, including one from the database insert, is swallowed so routing
     * continues.
     */
    private static void sendReport(Context context, Ad ad, String url) {
        try {
            Record record = new Record();
            record.url = url;
            if (!TextUtils.isEmpty(ad.packageName)) {
                record.pkgName = ad.packageName;
            }
            record.downSucc = AdHelper.joinIds(ad.downloadFinishFollowUrls);
            record.installSucc = AdHelper.joinIds(ad.installFinishFollowUrls);
            record.appActive = AdHelper.joinIds(ad.appActiveFinishFollowUrls);
            record.notify = 0;
            if (TextUtils.isEmpty(ad.appName)) {
                record.appName = ad.title;
            } else {
                record.appName = ad.appName;
            }
            record.setOwner(context.getPackageName());
            record.dayOfYear = DeviceInfo.getDateCode();
            record.installStart = AdHelper.joinIds(ad.installStartFollowUrls);
            record.downStart = AdHelper.joinIds(ad.downloadStartFollowUrls);
            RecordDao.insertRecord(context, record);
        } catch (Exception e) {
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view,
                                                  final String url) {

        // The overlay is dismissed on every navigation attempt, before the reportType check.
        AdOverlay.dismiss(false);
        // For reportType 12 every navigation is consumed, so nothing is opened or tracked.
        if (adInfo.reportType == 12) {
            return true;
        }
        try {
            Logger.log("AdWebClient --> ", url);
            Uri uri = Uri.parse(url);
            // Uri.getScheme returns null for a URL without a scheme; the resulting exception is
            // caught and the load falls back to the default handling.
            String scheme = uri.getScheme().toLowerCase();

            // The ad's own deep link wins over the clicked URL whenever some app can resolve it;
            // otherwise handling falls through to the clicked URL.
            if (!TextUtils.isEmpty(adInfo.deepLink)) {
                Intent deepLinkIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(adInfo.deepLink));
                if (AppUtils.canResolveIntent(context, deepLinkIntent)) {
                    reportTrackingUrls(adInfo.deepLinkFollowUrls);
                    reportTrackingUrls(adInfo.clickFollowUrls);
                    deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(deepLinkIntent);
                    return true;
                }
            }

            if (scheme.equals("http") || scheme.equals("https")) {
                // Click trackers fire for every http or https link, before the branch is chosen.
                reportTrackingUrls(adInfo.clickFollowUrls);
                String path = uri.getPath();
                // For example, a path ending in /app.APK matches after lowercasing, and any link
                // counts as a download when adType is 2.
                if (path.toLowerCase().endsWith(".apk")
                        || adInfo.adType == 2) {
                    sendReport(context, adInfo, url);
                    AdHelper.showToast(context, "正在下载中...请稍候!");
                    Bundle extra = new Bundle();
                    extra.putString(AdKeys.clickUrlKey, url);
                    extra.putString(AdKeys.packageKey,
                            adInfo.packageName);
                    DownloadService.start(context, "b", extra);
                    Logger.log("AdWebClient", adInfo.toString());
                    return true;
                } else if (!TextUtils.isEmpty(adInfo.clickUrl)
                        || adInfo.adType == 1) {
                    // Reached when clickUrl is set or adType is 1; the landing page is the ad's
                    // clickUrl, not the clicked URL, and a Record is stored only for ads naming a
                    // package.
                    Intent landingIntent = new Intent(context, AdActivity.class);
                    landingIntent.putExtra("url", adInfo.clickUrl);
                    if (!TextUtils.isEmpty(adInfo.packageName)) {
                        sendReport(context, adInfo, url);
                        landingIntent.putExtra(AdKeys.packageKey, adInfo.packageName);
                    }
                    context.startActivity(landingIntent);
                    return true;
                } else {
                    Intent viewIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse(url));
                    // If no app can handle the link, it opens in AdActivity instead.
                    if (AppUtils.canResolveIntent(context, viewIntent)) {
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(viewIntent);
                        return true;
                    } else {
                        Intent intent = new Intent(context, AdActivity.class);
                        intent.putExtra("url", url);
                        context.startActivity(intent);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Non-http schemes and caught exceptions end here, leaving the decision to the base
        // WebViewClient.
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * One try wraps the whole loop, so an exception on one URL skips the rest; each request gets a
     * new TrackParser and a null final argument.
     */
    private static void reportTrackingUrls(ArrayList<String> urls) {
        try {
            for (String url : urls) {
                // URLs still carrying click-position placeholders are skipped
                if (url.contains("IT_CLK_PNT_DOWN_X")
                        && url.contains("IT_CLK_PNT_DOWN_Y"))
                    continue;
                AdHttpClient.get(url, 261,
                        new TrackParser(),
                        null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onLoadResource(final WebView view, final String url) {
        super.onLoadResource(view, url);
    }
}
