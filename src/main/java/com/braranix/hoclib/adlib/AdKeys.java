/*
 * Holds the JSON field names used when building device, app and request data, ad tracking URLs, ad
 * content and report payloads, each as a public static String grouped by topic. NativeAdParser
 * reads codeKey and adDataKey from here, along with the tracking URL keys and some content keys.
 * The same idea can appear under different spellings, such as deIdfaKey "deIdfa" and idfaKey
 * "idfa", packageNameKey "packageName" and packageKey "package", or adTypeKey "adType" and
 * adTypeSnakeKey "ad_type", so the constant a caller picks decides the exact name written or read.
 * The fields are not final, so assigning one anywhere changes the name that every later reader
 * uses.
 */
package com.braranix.hoclib.adlib;

/**
 * Json Key
 */
public final class AdKeys {


  //设备相关内容
  public static String
          deIdKey = "deId",//设备ID
          deIdMd5Key = "deIdMd5",//设备ID md5
          deImeiKey = "deImei",//IMEI
          deImeiMd5Key = "deImeiMd5",//IMEI md5
          deImsiKey = "deImsi",//IMSI
          deJbKey = "deJb",
          deNetworkConnectionTypeKey = "deNetworkConnectionType",//网络连接类型
          deNetworkConnectionTypeCKey = "deNetworkConnectionTypeC",
          deIpKey = "deIp",// ip
          deMacKey = "deMac",// mac
          deOsKey = "deOs", // 设备系统
          deVersionKey = "deVersion", // 系统版本号
          deMakeKey = "deMake", // 设备制造商
          deBrandKey = "deBrand", // 设备品牌
          deModelKey = "deModel", // 设备型号
          deLongitudeKey = "deLongitude", // 经度
          deLatitudeKey = "deLatitude", // 纬度
          deMccKey = "deMcc",
          deIsoKey = "deIso",
          deMncKey = "deMnc",
          deCnKey = "deCn",
          deMobileBaseStationCodeKey = "deMobileBaseStationCode",
          deWifiMacKey = "deWifiMac",
          deWifiSsidKey = "deWifiSsid",
          deIdfaKey = "deIdfa",
          deIdfvKey = "deIdfv",
          deScreenStateKey = "deScreenState", // 屏幕状态
          deScreenResolutionKey = "deScreenResolution",
          deWidthKey = "deWidth",
          deHeightKey = "deHeight",
          deDensityKey = "deDensity";

  //APP相关信息
  public static String
          packageNameKey = "packageName",
          appVersionKey = "appVersion",
          versionCodeKey = "versionCode",
          sdkVersionKey = "sdkVersion",
          cidKey = "cid",
          lacKey = "lac",
          deTypeKey = "deType",
          buildSerialKey = "build_serial",

  romKey = "rom";//romId

  //request 字段key
  public static String
          magicKeyKey = "magic_key";

  //json keys

  //广告行为上报地址key
  public static String showFollowUrlKey = "showFollowURL",
          clickUrlKey = "clickURL",
          deepLinkKey = "deepLink",
          deepLinkFollowUrlKey = "deepLinkFollowUrl",
          adIdKey = "adId",
          clickFollowUrlKey = "clickFollowURL",
          downloadStartFollowUrlKey = "downloadStartFollowURL";

  public static String defaultKey = "default";

  //广告基本信息key
  public static String adTypeKey = "adType",
          titleKey = "title",
          adInfoKey = "adInfo",
          iocImgKey = "iocImg",
          mainImgKey = "mainImg",
          imgsKey = "imgs",
          videoUrlKey = "videoUrl",
          touchKey = "touch",
          videoStartUrlKey = "videoStartUrl",
          videoEndUrlKey = "videoEndUrl",
          widthKey = "w",
          heightKey = "h",
          showTypeKey = "showType";
  public static String isHtmlKey = "isHtml",
          htmlSnippetKey = "htmlSnippet";
  //应用相关信息key
  public static String reportTypeKey = "reportType",
          appNameKey = "appName",
          packageKey = "package",
          appVersionCodeKey = "app_vc",
          appVersionNameKey = "app_vn",
          appNameLegacyKey = "app_name";

  //设备相关内容key
  public static String idfaKey = "idfa",
          imeiKey = "imei",
          imei2Key = "imei2",
          imsiKey = "imsi",
          simSerialKey = "simsn",
          macKey = "mac",
          modelKey = "model",
          brandKey = "brand",
          netOperatorKey = "net_op",
          netTypeKey = "net_type",
          deviceSnKey = "device_sn",
          androidIdKey = "android_id",
          uaKey = "ua",
          bssidKey = "bssid",
          ssidKey = "ssid",
          idfvKey = "idfv";

  // 系统相关
  public static String osKey = "os",
          osVersionCodeKey = "os_vc",
          osVersionNameKey = "os_vn",
          serialKey = "serial";

  //屏幕相关
  public static String deviceWidthKey = "device_width",
          deviceHeightKey = "device_height",
          dpiKey = "dpi",// 屏幕DPI
          adTypeSnakeKey = "ad_type";

  /**
   * codeKey and adDataKey set the shape NativeAdParser expects: a top-level "code", and an
   * "adData" object that is read only when the code is "200". The appActiveFinish, downloadFinish,
   * installStart and installFinish follow keys each name an array of URL strings, not a single
   * string. The widthKey and heightKey above are the single letters "w" and "h", and the parser
   * reads those same letters as literals.
   */
  public static String adKey = "ad",
          deviceKey = "device",
          codeKey = "code",
          msgKey = "msg",
          adDataKey = "adData",
          appActiveFinishFollowUrlKey = "appActiveFinishFollowUrl",
          downloadFinishFollowUrlKey = "downloadFinishFollowURL",
          installStartFollowUrlKey = "installStartFollowURL",
          installFinishFollowUrlKey = "installFinishFollowURL",
          videoLoadedKey = "videoloaded",//视频加载完成
          prefetchKey = "prefetch", //视频预加载
          errorKey = "error";

  public static String deviceInfoKey = "deviceInfo";

}
