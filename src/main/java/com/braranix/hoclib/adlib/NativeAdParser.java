/*
 * Turns an ad server response into a NativeADDataInfo. The input's string form is parsed as JSON
 * and its code copied. Only when the code is "200" are the fields inside adData copied one by one,
 * each only if its key is present. URL-list fields come from JSON arrays through parseUrlList. Any
 * exception is printed and swallowed, so the caller always gets an info object, which may be
 * filled only up to the field that failed.
 */
package com.braranix.hoclib.adlib;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信息流广告数据解析
 */
public final class NativeAdParser extends JsonHelper<NativeADDataInfo> {

  @Override public final Object parse(Object obj) {
    NativeADDataInfo info = new NativeADDataInfo();
    try {
      // A null input becomes the text "null", which fails to parse, so the result carries no code
      // and no fields.
      JSONObject jsonObject = new JSONObject(String.valueOf(obj));
      String code = readString(jsonObject, AdKeys.codeKey);
      info.setCode(code);

      // If getCode() returns null, this call throws and ends up in the catch below like any other
      // failure.
      if (info.getCode().equals("200")) {
        // Throws if adData is absent or is not an object. The info then keeps only its code.
        jsonObject = jsonObject.getJSONObject(AdKeys.adDataKey);
        // Some keys here are literals and others are AdKeys constants, but they hold the same
        // text, for example "clickURL" equals clickUrlKey.
        if (jsonObject.has("clickURL")) {
          info.setClickURL(jsonObject.getString("clickURL"));
        }

        if (jsonObject.has(AdKeys.appActiveFinishFollowUrlKey)) {
          info.setAppActiveFinishFollowUrl(parseUrlList(jsonObject, AdKeys.appActiveFinishFollowUrlKey));
        }

        if (jsonObject.has(AdKeys.downloadFinishFollowUrlKey)) {
          info.setDownloadFinishFollowURL(parseUrlList(jsonObject, AdKeys.downloadFinishFollowUrlKey));
        }

        if (jsonObject.has(AdKeys.installStartFollowUrlKey)) {
          info.setInstallStartFollowURL(parseUrlList(jsonObject, AdKeys.installStartFollowUrlKey));
        }

        if (jsonObject.has(AdKeys.deepLinkFollowUrlKey)) {
          info.setDeepLinkFollowUrl(parseUrlList(jsonObject, AdKeys.deepLinkFollowUrlKey));
        }

        if (jsonObject.has("adType")) {
          // org.json getInt accepts a number or a numeric string. Anything else throws and stops
          // every field after this one.
          info.setAdType(jsonObject.getInt("adType"));
        }

        if (jsonObject.has("showType")) {
          info.setShowType(jsonObject.getString("showType"));
        }

        // getString also returns a JSON number as text, so "h": 250 and "h": "250" both give 250.
        // A value like "25px" or "-1" fails isDigitsOnly and is skipped without error. A
        // digits-only value too big for an int, such as "99999999999", makes parseInt throw and
        // stops the rest.
        if (jsonObject.has("h") && !TextUtils.isEmpty(jsonObject.getString("h")) && TextUtils.isDigitsOnly(
                jsonObject.getString("h"))) {
          info.setH(Integer.parseInt(jsonObject.getString("h")));
        }

        if (jsonObject.has("w") && !TextUtils.isEmpty(jsonObject.getString("w")) && TextUtils.isDigitsOnly(
                jsonObject.getString("w"))) {
          info.setW(Integer.parseInt(jsonObject.getString("w")));
        }

        if (jsonObject.has("title")) {
          info.setTitle(jsonObject.getString("title"));
        }

        if (jsonObject.has("mainImg")) {
          info.setMainImg(jsonObject.getString("mainImg"));
        }

        if (jsonObject.has("downloadURL")) {
          info.setDownloadURL(jsonObject.getString("downloadURL"));
        }

        if (jsonObject.has("iocImg")) {
          info.setIocImg(jsonObject.getString("iocImg"));
        }

        if (jsonObject.has("adInfo")) {
          info.setAdInfo(jsonObject.getString("adInfo"));
        }

        if (jsonObject.has(AdKeys.downloadStartFollowUrlKey)) {
          info.setDownloadStartFollowURL(parseUrlList(jsonObject, AdKeys.downloadStartFollowUrlKey));
        }

        if (jsonObject.has(AdKeys.adIdKey)) {
          info.setAdId(readString(jsonObject, AdKeys.adIdKey));
        }

        if (jsonObject.has(AdKeys.showFollowUrlKey)) {
          info.setShowFollowURL(parseUrlList(jsonObject, AdKeys.showFollowUrlKey));
        }

        if (jsonObject.has(AdKeys.installFinishFollowUrlKey)) {
          info.setInstallFinishFollowURL(parseUrlList(jsonObject, AdKeys.installFinishFollowUrlKey));
        }

        if (jsonObject.has(AdKeys.clickFollowUrlKey)) {
          info.setClickFollowURL(parseUrlList(jsonObject, AdKeys.clickFollowUrlKey));
        }

        if (jsonObject.has(AdKeys.deepLinkKey)) {
          info.setDeepLink(readString(jsonObject, AdKeys.deepLinkKey));
        }

        if (jsonObject.has(AdKeys.packageNameKey)) {
          info.setPackageName(readString(jsonObject, AdKeys.packageNameKey));
        }

        if (jsonObject.has(AdKeys.appNameKey)) {
          info.setAppName(readString(jsonObject, AdKeys.appNameKey));
        }

        if (jsonObject.has(AdKeys.imgsKey)) {
          info.setImgs(parseUrlList(jsonObject, AdKeys.imgsKey));
        }
      }
    } catch (Throwable e) {
      // Fields are copied in source order, so a failure leaves every later field unset.
      e.printStackTrace();
    }

    return info;
  }

  /**
   * A missing key and an empty array both give null, not an empty list. A value that is not an
   * array makes getJSONArray throw. getString turns a non-string element such as 5 into "5".
   */
  private static List<String> parseUrlList(JSONObject jsonObject, String jsonKey) throws JSONException {
    if (!jsonObject.has(jsonKey)) return null;
    JSONArray jsonArray = jsonObject.getJSONArray(jsonKey);
    if (jsonArray == null || jsonArray.length() == 0) return null;
    List<String> urlList = new ArrayList<>();
    for (int i = 0; i < jsonArray.length(); i++) {
      urlList.add(jsonArray.getString(i));
    }
    return urlList;
  }
}
