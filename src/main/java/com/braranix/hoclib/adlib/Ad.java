/*
 * Holds one ad's data as package-private fields: its id, the app name and package, click URL, deep
 * link, HTML snippet or video URL, and one list of tracking URLs per event. The events include
 * show, click, video start and end, download and install start and finish, and app activation. The
 * constructor makes every list non-null and empty. String fields start as null, and numeric and
 * boolean fields start as zero and false.
 */
package com.braranix.hoclib.adlib;

import java.util.ArrayList;

public final class Ad {

  int reportType;
  String adId;
  int code;
  String message;
  String packageName;
  String appName;
  boolean isHtml;
  String htmlSnippet;
  String videoUrl;
  int adType;
  ArrayList<String> videoStartUrls;
  String clickUrl;
  ArrayList<String> deepLinkFollowUrls;
  ArrayList<String> clickFollowUrls;
  ArrayList<String> showFollowUrls;
  ArrayList<String> videoEndUrls;
  ArrayList<String> downloadStartFollowUrls;
  ArrayList<String> appActiveFinishFollowUrls;
  ArrayList<String> downloadFinishFollowUrls;
  ArrayList<String> installStartFollowUrls;
  ArrayList<String> installFinishFollowUrls;
  String deepLink;
  String showType;

  /**
   * Callers can add to any tracking list without a null check; no other field is set here.
   */
  public Ad() {
    videoStartUrls = new ArrayList<>();
    deepLinkFollowUrls = new ArrayList<>();
    clickFollowUrls = new ArrayList<>();
    showFollowUrls = new ArrayList<>();
    videoEndUrls = new ArrayList<>();
    downloadStartFollowUrls = new ArrayList<>();
    appActiveFinishFollowUrls = new ArrayList<>();
    downloadFinishFollowUrls = new ArrayList<>();
    installStartFollowUrls = new ArrayList<>();
    installFinishFollowUrls = new ArrayList<>();
  }

  String title;
  String iconUrl;
  boolean touch;

  /**
   * Prints the code, message, click URL, most tracking lists, type flags, HTML, package, app name,
   * id and deep link. It leaves out videoUrl, videoStartUrls, videoEndUrls, deepLinkFollowUrls,
   * title, iconUrl and touch.
   */
  @Override
  public String toString() {
    return "Ad{"
        + "code="
        + code
        + ", msg='"
        + message
        + '\''
        + ", clickURL='"
        + clickUrl
        + '\''
        + ", appActiveFinishFollowUrl="
        + appActiveFinishFollowUrls
        + ", downloadFinishFollowURL="
        + downloadFinishFollowUrls
        + ", installStartFollowURL="
        + installStartFollowUrls
        + ", reportType="
        + reportType
        + ", adType="
        + adType
        + ", isHtml="
        + isHtml
        + ", showType='"
        + showType
        + '\''
        + ", htmlSnippet='"
        + htmlSnippet
        + '\''
        + ", packageName='"
        + packageName
        + '\''
        + ", downloadStartFollowURL="
        + downloadStartFollowUrls
        + ", appName='"
        + appName
        + '\''
        + ", showFollowURL="
        + showFollowUrls
        + ", installFinishFollowURL="
        + installFinishFollowUrls
        + ", clickFollowURL="
        + clickFollowUrls
        + ", adId='"
        + adId
        + '\''
        + ", deepLink='"
        + deepLink
        + '\''
        + '}';
  }
}
