/*
 * Turns a raw ad response into an Ad. It reads the top-level status code and message, then the
 * nested ad data object, taking scalar fields such as click URL, type flags, HTML snippet, title
 * and package, and copying a set of tracking-URL arrays into the Ad's lists. Everything runs
 * inside one try block, so the first failure stops parsing and the Ad comes back with only the
 * fields read up to that point.
 */
package com.braranix.hoclib.adlib;

import com.braranix.hoclib.adlib.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdResponseParser extends JsonHelper<Ad> {
    @Override
    public final Object parse(final Object data) {
        // The input is logged before the try, so a null data argument throws here rather than
        // yielding an empty Ad; anything else is converted through String.valueOf and must be JSON
        // object text.
        Logger.log("AdParser", data.toString());
        final Ad ad = new Ad();
        try {
            final JSONObject jsonObj = new JSONObject(String.valueOf(data));
            ad.code = readInt(jsonObj, AdKeys.codeKey);
            ad.message = readString(jsonObj, AdKeys.msgKey);
            JSONObject adDataObj;
            // getJSONObject throws when the ad data key is absent or not an object, so such a
            // response yields an Ad carrying just the code and message.
            adDataObj = jsonObj.getJSONObject(AdKeys.adDataKey);
            ad.clickUrl = readString(adDataObj, AdKeys.clickUrlKey);

            // Each tracking array is optional and checked with has first; when present, its
            // elements are appended in order to the matching list, and a bad element ends parsing
            // with the earlier elements kept.
            if (adDataObj.has(AdKeys.appActiveFinishFollowUrlKey)) {
                final JSONArray array = adDataObj
                        .getJSONArray(AdKeys.appActiveFinishFollowUrlKey);
                for (int i = 0; i < array.length(); i++) {
                    ad.appActiveFinishFollowUrls.add(array.getString(i));
                }
            }
            if (adDataObj.has(AdKeys.downloadFinishFollowUrlKey)) {
                final JSONArray array = adDataObj
                        .getJSONArray(AdKeys.downloadFinishFollowUrlKey);
                for (int i = 0; i < array.length(); i++) {
                    ad.downloadFinishFollowUrls.add(array.getString(i));
                }
            }
            if (adDataObj.has(AdKeys.installStartFollowUrlKey)) {
                final JSONArray array = adDataObj
                        .getJSONArray(AdKeys.installStartFollowUrlKey);
                for (int i = 0; i < array.length(); i++) {
                    ad.installStartFollowUrls.add(array.getString(i));
                }
            }
            if (adDataObj.has(AdKeys.deepLinkFollowUrlKey)) {
                final JSONArray array = adDataObj
                        .getJSONArray(AdKeys.deepLinkFollowUrlKey);
                for (int i = 0; i < array.length(); i++) {
                    ad.deepLinkFollowUrls.add(array.getString(i));
                }
            }
            // These reads are not guarded by has, so a missing key is handled by the JsonHelper
            // read methods.
            ad.reportType = readInt(adDataObj, AdKeys.reportTypeKey);

            ad.adType = readInt(adDataObj, AdKeys.adTypeKey);
            ad.isHtml = readBoolean(adDataObj, AdKeys.isHtmlKey);
            ad.showType = readString(adDataObj, AdKeys.showTypeKey);
            ad.htmlSnippet = readString(adDataObj, AdKeys.htmlSnippetKey);

            ad.title = readString(adDataObj, AdKeys.titleKey);
            ad.iconUrl = readString(adDataObj, AdKeys.iocImgKey);
            ad.packageName = readString(adDataObj, AdKeys.packageNameKey);

            if (adDataObj.has(AdKeys.downloadStartFollowUrlKey)) {
                final JSONArray array = adDataObj
                        .getJSONArray(AdKeys.downloadStartFollowUrlKey);
                for (int i = 0; i < array.length(); i++) {
                    ad.downloadStartFollowUrls.add(array.getString(i));
                }
            }

            // Guarded single values, including touch further down, keep whatever the Ad already
            // holds when the key is absent, instead of going through the read helper's missing-key
            // path.
            if (adDataObj.has(AdKeys.appNameKey)) {
                ad.appName = readString(adDataObj, AdKeys.appNameKey);
            }
            if (adDataObj.has(AdKeys.adIdKey)) {
                ad.adId = readString(adDataObj, AdKeys.adIdKey);
            }
            if (adDataObj.has(AdKeys.deepLinkKey)) {
                ad.deepLink = readString(adDataObj, AdKeys.deepLinkKey);
            }
            if (adDataObj.has(AdKeys.showFollowUrlKey)) {
                final JSONArray array = adDataObj
                        .getJSONArray(AdKeys.showFollowUrlKey);
                for (int i = 0; i < array.length(); i++) {
                    ad.showFollowUrls.add(array.getString(i));
                }
            }

            if (adDataObj.has(AdKeys.installFinishFollowUrlKey)) {
                final JSONArray array = adDataObj
                        .getJSONArray(AdKeys.installFinishFollowUrlKey);
                for (int i = 0; i < array.length(); i++) {
                    ad.installFinishFollowUrls.add(array.getString(i));
                }
            }
            if (adDataObj.has(AdKeys.clickFollowUrlKey)) {
                final JSONArray array = adDataObj
                        .getJSONArray(AdKeys.clickFollowUrlKey);
                for (int i = 0; i < array.length(); i++) {
                    ad.clickFollowUrls.add(array.getString(i));
                }
            }

            if (adDataObj.has(AdKeys.videoUrlKey)) {
                ad.videoUrl = readString(adDataObj, AdKeys.videoUrlKey);
            }
            if (adDataObj.has(AdKeys.touchKey)) {
                ad.touch = readBoolean(adDataObj, AdKeys.touchKey);
            }

            if (adDataObj.has(AdKeys.videoStartUrlKey)) {
                final JSONArray array = adDataObj
                        .getJSONArray(AdKeys.videoStartUrlKey);
                for (int i = 0; i < array.length(); i++) {
                    ad.videoStartUrls.add(array.getString(i));
                }
            }
            if (adDataObj.has(AdKeys.videoEndUrlKey)) {
                final JSONArray array = adDataObj
                        .getJSONArray(AdKeys.videoEndUrlKey);
                for (int i = 0; i < array.length(); i++) {
                    ad.videoEndUrls.add(array.getString(i));
                }
            }
        } catch (Throwable e) {
            // Throwable is caught, so even errors leave a partly filled Ad to return instead of
            // propagating to the caller.
            e.printStackTrace();
        }

        // The Ad is logged and returned on every path past the first log line, including after a
        // failure.
        Logger.log("AdParser", " ad " + ad.toString());
        return ad;
    }
}
