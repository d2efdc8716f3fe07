/*
 * Fetches one native ad per fetch call by posting the ad id and device info, stores the parsed
 * NativeADDataInfo when the answer arrives, and reports ready or failed through HNativeListener.
 * After a successful load, the caller drives tracking with handleImp and handleClick, or uses
 * handleClickToWeb, which also fires the click tracking URLs and then opens the ad by deep link,
 * download service, AdActivity or an external viewer. Download clicks first store a Record holding
 * the ad's later-stage tracking URLs. The ad id and listener must be set before fetch, and the
 * click and impression methods do nothing until onResult has stored an ad.
 */
package com.braranix.hoclib.adlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.braranix.hoclib.adlib.net.AdHttpClient;
import com.braranix.hoclib.adlib.net.AdResponse;
import com.braranix.hoclib.adlib.utils.AppUtils;
import com.braranix.hoclib.adlib.utils.RecordDao;
import com.braranix.hoclib.adlib.utils.Record;

import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class PNative implements AdResponse.ResponseCallback {

    /**
     * May stay null, in which case every load outcome is dropped without notice.
     */
    private HNativeListener mHNativeListener;

    /**
     * Assigned only in onResult, even when the response code is not "200"; while null, the click
     * and impression methods return without doing anything.
     */
    private NativeADDataInfo nativeAdData;

    private Context mContext;

    private String mAdId;

    public PNative(Context context) {
        // Only the application context is kept, so every activity started from it needs
        // FLAG_ACTIVITY_NEW_TASK, which the click paths add.
        AdInitializer.getInstance().init(context);
        mContext = context.getApplicationContext();
    }

    /**
     * Returns this so the setters can be chained before fetch.
     */
    public PNative setADId(String adid) {
        this.mAdId = adid;
        return this;
    }

    public PNative setHTNativeListener(HNativeListener mHNativeListener) {
        this.mHNativeListener = mHNativeListener;
        return this;
    }

    public void fetch() {
        // With no ad id nothing is requested and the listener is not told.
        if (TextUtils.isEmpty(mAdId)) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put(AdKeys.adIdKey, mAdId);
            object.put(AdKeys.deviceInfoKey, DeviceInfo.deviceInfo);
            // The length check runs after the JSON is built; a device info shorter than 12
            // characters fails the load before any request, and a null one throws here and is
            // reported as a failure by the catch.
            if (DeviceInfo.deviceInfo.length() < 12) {
                if (mHNativeListener != null) {
                    mHNativeListener.onLoadNativeAdFail();
                }
                return;
            }
            // NativeAdParser turns the reply into the response that reaches onResult or onError on
            // this object.
            AdHttpClient.post("http://ads.example/api/getAd", new StringEntity(object.toString(), "utf-8"),
                    new NativeAdParser(), this);
        } catch (Exception e) {
            if (mHNativeListener != null) {
                mHNativeListener.onLoadNativeAdFail();
            }
        }
    }

    /**
     * Fires every non-empty click tracking URL, then chooses one way to open the ad: a deep link
     * that some app can resolve wins; otherwise, for an http or https click URL, a path ending in
     * .apk (matched after lower-casing, so .APK counts too) or ad type 2 starts a download, and
     * the remaining cases open a page. Click URLs with any other scheme open nothing.
     */
    public void handleClickToWeb() {

        if (nativeAdData != null && nativeAdData.getClickFollowURL() != null
                && !nativeAdData.getClickFollowURL().isEmpty()) {
            for (int i = 0; i < nativeAdData.getClickFollowURL().size(); i++) {
                String url = nativeAdData.getClickFollowURL().get(i);
                if (!TextUtils.isEmpty(url)) {
                    AdHttpClient.get(url, 260, new TrackParser(), this);
                }
            }
        }

        // An empty click URL ends the method here, before the deep-link check, so an ad with a
        // deep link but no click URL opens nothing.
        String clickUrl = nativeAdData == null ? null : nativeAdData.getClickURL();
        if (clickUrl == null || clickUrl.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(clickUrl);
        // String.valueOf turns a missing scheme into the text "null", which matches neither http
        // nor https, so such URLs skip the web branches instead of throwing.
        String scheme = String.valueOf(uri.getScheme());
        scheme = scheme.toLowerCase();


        if (!TextUtils.isEmpty(nativeAdData.getDeepLink())) {
            Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeAdData
                    .getDeepLink()));
            // The deep-link tracking URLs are sent only when the link resolves, just before
            // launch; CLEAR_TASK together with NEW_TASK starts the target in a fresh task.
            if (AppUtils.canResolveIntent(mContext, deepLinkIntent)) {
                sendTrack(nativeAdData.getDeepLinkFollowUrl());
                deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(deepLinkIntent);
                return;
            }
        }
        if (scheme.equals("http") || scheme.equals("https")) {
            if (uri.getPath().toLowerCase().endsWith(".apk") || nativeAdData.getAdType() == 2) {
                // The record is stored before DownloadService starts, so the ad's download and
                // install tracking URLs are already persisted when the bundle with the click URL
                // and package name is handed over.
                insertDownloadRecord(mContext, nativeAdData, clickUrl);
                AdHelper.showToast(mContext, "正在下载中...请稍候!");
                Bundle bundle = new Bundle();
                bundle.putString(AdKeys.clickUrlKey, clickUrl);
                bundle.putString(AdKeys.packageKey, nativeAdData.getPackageName());
                DownloadService.start(mContext, "b", bundle);
            } else if (!TextUtils.isEmpty(nativeAdData.getClickURL())
                    || nativeAdData.getAdType() == 1) {
                // AdActivity gets the click URL; a download record and the package name are added
                // only when the ad names a package.
                Intent intent = new Intent(mContext, AdActivity.class);
                intent.putExtra("url", nativeAdData.getClickURL());
                if (!TextUtils.isEmpty(nativeAdData.getPackageName())) {
                    insertDownloadRecord(mContext, nativeAdData, clickUrl);
                    intent.putExtra(AdKeys.packageKey, nativeAdData.getPackageName());
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));

                // An external viewer is preferred; when none can resolve the URL, AdActivity shows
                // it instead.
                if (AppUtils.canResolveIntent(mContext, intent)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } else {
                    Intent fallbackIntent = new Intent(mContext, AdActivity.class);
                    fallbackIntent.putExtra("url", clickUrl);
                    mContext.startActivity(fallbackIntent);
                }

            }
        }

    }

    /**
     * Fires only the click tracking URLs, the same loop that starts handleClickToWeb, so calling
     * both for one click reports it twice.
     */
    public void handleClick() {
        if (nativeAdData != null && nativeAdData.getClickFollowURL() != null
                && !nativeAdData.getClickFollowURL().isEmpty()) {
            for (int i = 0; i < nativeAdData.getClickFollowURL().size(); i++) {
                String url = nativeAdData.getClickFollowURL().get(i);
                if (!TextUtils.isEmpty(url)) {
                    AdHttpClient.get(url, 260, new TrackParser(), this);
                }
            }
        }
    }

    /**
     * Fires every non-empty impression tracking URL; nothing guards against repeat calls, so each
     * call reports again.
     */
    public void handleImp() {
        if (nativeAdData != null && nativeAdData.getShowFollowURL() != null
                && !nativeAdData.getShowFollowURL().isEmpty()) {
            for (int i = 0; i < nativeAdData.getShowFollowURL().size(); i++) {
                String url = nativeAdData.getShowFollowURL().get(i);
                if (!TextUtils.isEmpty(url)) {
                    AdHttpClient.get(url, 261, new TrackParser(), this);
                }
            }
        }
    }

    /**
     * Builds a Record from the ad's tracking lists, each joined by AdHelper.joinIds, and inserts
     * it through RecordDao. Any exception, including one from a null info, is swallowed, so a
     * failed insert never interrupts the click flow that called it.
     */
    public void insertDownloadRecord(Context context, NativeADDataInfo info, String url) {
        try {
            Record record = new Record();
            record.url = url;
            if (!TextUtils.isEmpty(info.getPackageName())) {
                record.pkgName = info.getPackageName();
            }
            record.downSucc = AdHelper.joinIds(info.getDownloadFinishFollowURL());
            record.installSucc = AdHelper.joinIds(info.getInstallFinishFollowURL());
            record.appActive = AdHelper.joinIds(info.getAppActiveFinishFollowUrl());
            record.notify = 0;
            // The app name falls back to the ad title when the ad has none.
            if (TextUtils.isEmpty(info.getAppName())) {
                record.appName = info.getTitle();
            } else {
                record.appName = info.getAppName();
            }
            record.setOwner(context.getPackageName());
            record.dayOfYear = DeviceInfo.getDateCode();
            record.installStart = AdHelper.joinIds(info.getInstallStartFollowURL());
            record.downStart = AdHelper.joinIds(info.getDownloadStartFollowURL());
            RecordDao.insertRecord(context, record);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Requests are sent without a callback, so their replies are never seen; a null list throws
     * inside the try and is only logged.
     */
    public void sendTrack(List<String> followURLs) {
        try {
            for (String url : followURLs) {
                AdHttpClient.get(url, 261, new TrackParser(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(Object obj) {
        // Only responses with request code 256 are acted on; any other code is ignored.
        AdResponse response = (AdResponse) obj;
        if (response.requestCode == 256) {
            try {
                nativeAdData = (NativeADDataInfo) response.result;
                // The ad is stored before this check, so a non-"200" reply still replaces
                // nativeAdData. A result that is not a NativeADDataInfo, or a null one, throws and
                // is caught below as a failure.
                if (!"200".equals(nativeAdData.getCode())) {
                    if (mHNativeListener != null) {
                        mHNativeListener.onLoadNativeAdFail();
                    }
                } else {
                    if (mHNativeListener != null) {
                        mHNativeListener.onNativeAdIsReady(nativeAdData);
                    }
                }
            } catch (Throwable e) {
                if (mHNativeListener != null) {
                    mHNativeListener.onLoadNativeAdFail();
                }
            }
        }
    }

    @Override
    public void onError(Object obj) {
        // Only a failed request with code 256 is reported; errors for other request codes are
        // ignored.
        AdResponse response = (AdResponse) obj;
        if (response.requestCode == 256) {
            if (mHNativeListener != null) {
                mHNativeListener.onLoadNativeAdFail();
            }
        }
    }




}
