/*
 * Holds one native ad's data. Display fields such as title, text, images and size have public
 * getters for the app; links, tracking lists, ids and install details have protected getters.
 * Every setter is protected, so only this package or subclasses fill it in. Nothing is checked or
 * copied: setters store the reference given and getters return it. Unset fields read as null, 0 or
 * false, and toString prints every field.
 */
package com.braranix.hoclib.adlib;

import java.util.List;

public class NativeADDataInfo
{
    /**
     * 下载开始跟踪链接数组
     */
    private List<String> downloadStartFollowURL;
    /**
     * 下载结束跟踪链接数组
     */
    private List<String> downloadFinishFollowURL;
    /**
     * 激活跟踪链接数组
     */
    private List<String> appActiveFinishFollowUrl;
    /**
     * 安装开始跟踪链接数组
     */
    private List<String> installStartFollowURL;
    /**
     * 安装结束跟踪链接数组
     */
    private List<String> installFinishFollowURL;
    /**
     * 广告中图片
     */
    private List<String> imgs;
    /**
     * 广告展示跟踪链接
     */
    private List<String> showFollowURL;
    /**
     * 广告点击跟踪链接
     */
    private List<String> clickFollowURL;
    /**
     * 广告 id
     */
    private String adId;
    /**
     * 广告类型
     */
    private int adType;
    /**
     * 广告标题
     */
    private String title;
    /**
     * 广告详情
     */
    private String adInfo;
    /**
     * 广告图标
     */
    private String iocImg;
    /**
     * 广告中主要图片
     */
    private String mainImg;
    /**
     * 广告点击链接
     */
    private String clickURL;
    /**
     * 广告 deepLink
     */
    private String deepLink;
    /**
     * 深度链接跟踪链接
     */
    private List<String> deepLinkFollowUrl;

    /**
     * Kept as text, unlike the int code that InterstitialAd compares on Ad.
     */
    private String code;
    /**
     * 广告下载链接
     */
    private String downloadURL;
    /**
     * 广告宽度
     */
    private int w;
    /**
     * 广告高度
     */
    private int h;
    /**
     * 广告显示的模式
     */
    private String showType;
    /**
     * 是否为 HTML 格式
     */
    private boolean isHtml;

    /**
     * Stored as given; nothing here checks it against isHtml.
     */
    private String htmlSnippet;
    /**
     * 广告的应用名字
     */
    private String appName;
    /**
     * 广告的应用包名
     */
    private String packageName;

    protected String getCode()

    {
        return code;
    }

    protected void setCode(String code)
    {
        this.code = code;
    }

    protected List<String> getDeepLinkFollowUrl()
    {
        return deepLinkFollowUrl;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show through here.
     */
    protected void setDeepLinkFollowUrl(List<String> deepLinkFollowUrl)
    {
        this.deepLinkFollowUrl = deepLinkFollowUrl;
    }

    /**
     * Like every list getter here, this returns the stored list itself, or null if it was never
     * set.
     */
    protected List<String> getDownloadStartFollowURL()
    {
        return downloadStartFollowURL;
    }

    protected void setDownloadStartFollowURL(List<String> downloadStartFollowURL)
    {
        this.downloadStartFollowURL = downloadStartFollowURL;
    }

    protected List<String> getDownloadFinishFollowURL()
    {
        return downloadFinishFollowURL;
    }

    protected void setDownloadFinishFollowURL(List<String> downloadFinishFollowURL)
    {
        this.downloadFinishFollowURL = downloadFinishFollowURL;
    }

    protected List<String> getAppActiveFinishFollowUrl()
    {
        return appActiveFinishFollowUrl;
    }

    protected void setAppActiveFinishFollowUrl(List<String> appActiveFinishFollowUrl)
    {
        this.appActiveFinishFollowUrl = appActiveFinishFollowUrl;
    }

    protected List<String> getInstallStartFollowURL()
    {
        return installStartFollowURL;
    }

    protected void setInstallStartFollowURL(List<String> installStartFollowURL)
    {
        this.installStartFollowURL = installStartFollowURL;
    }

    protected List<String> getInstallFinishFollowURL()
    {
        return installFinishFollowURL;
    }

    protected void setInstallFinishFollowURL(List<String> installFinishFollowURL)
    {
        this.installFinishFollowURL = installFinishFollowURL;
    }

    /**
     * One of the few public getters; a caller that changes the returned list changes this ad's
     * images.
     */
    public List<String> getImgs()
    {
        return imgs;
    }

    protected void setImgs(List<String> imgs)
    {
        this.imgs = imgs;
    }

    /**
     * Protected like the other tracking lists, so code outside the package and subclasses cannot
     * read them.
     */
    protected List<String> getShowFollowURL()
    {
        return showFollowURL;
    }

    protected void setShowFollowURL(List<String> showFollowURL)
    {
        this.showFollowURL = showFollowURL;
    }

    protected List<String> getClickFollowURL()
    {
        return clickFollowURL;
    }

    protected void setClickFollowURL(List<String> clickFollowURL)
    {
        this.clickFollowURL = clickFollowURL;
    }

    protected String getAdId()
    {
        return adId;
    }

    protected void setAdId(String adId)
    {
        this.adId = adId;
    }

    /**
     * A plain int with no named values here; it is 0 until set.
     */
    protected int getAdType()
    {
        return adType;
    }

    protected void setAdType(int adType)
    {
        this.adType = adType;
    }

    public String getTitle()
    {
        return title;
    }

    protected void setTitle(String title)
    {
        this.title = title;
    }

    public String getAdInfo()
    {
        return adInfo;
    }

    protected void setAdInfo(String adInfo)
    {
        this.adInfo = adInfo;
    }

    public String getIocImg()
    {
        return iocImg;
    }

    protected void setIocImg(String iocImg)
    {
        this.iocImg = iocImg;
    }

    public String getMainImg()
    {
        return mainImg;
    }

    protected void setMainImg(String mainImg)
    {
        this.mainImg = mainImg;
    }

    protected String getClickURL()
    {
        return clickURL;
    }

    protected void setClickURL(String clickURL)
    {
        this.clickURL = clickURL;
    }

    protected String getDeepLink()
    {
        return deepLink;
    }

    protected void setDeepLink(String deepLink)
    {
        this.deepLink = deepLink;
    }

    protected String getDownloadURL()
    {
        return downloadURL;
    }

    protected void setDownloadURL(String downloadURL)
    {
        this.downloadURL = downloadURL;
    }

    /**
     * Width and height are plain ints, 0 until set, and no unit is fixed in this class.
     */
    public int getW()
    {
        return w;
    }

    protected void setW(int w)
    {
        this.w = w;
    }

    public int getH()
    {
        return h;
    }

    protected void setH(int h)
    {
        this.h = h;
    }

    protected String getShowType()
    {
        return showType;
    }

    protected void setShowType(String showType)
    {
        this.showType = showType;
    }

    protected boolean isHtml()
    {
        return isHtml;
    }

    /**
     * The setter is named setHtml while the getter is isHtml, both over the isHtml field.
     */
    protected void setHtml(boolean html)
    {
        isHtml = html;
    }

    protected String getHtmlSnippet()
    {
        return htmlSnippet;
    }

    protected void setHtmlSnippet(String htmlSnippet)
    {
        this.htmlSnippet = htmlSnippet;
    }

    protected String getAppName()
    {
        return appName;
    }

    protected void setAppName(String appName)
    {
        this.appName = appName;
    }

    protected String getPackageName()
    {
        return packageName;
    }

    protected void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    /**
     * Lists print through their own toString and unset fields print as null. adType is quoted
     * although it is an int, and htmlSnippet is printed in full, so the result can be long.
     */
    @Override
    public String toString()
    {
        return "NativeADDataInfo{" +
                "downloadStartFollowURL=" + downloadStartFollowURL +
                ", downloadFinishFollowURL=" + downloadFinishFollowURL +
                ", appActiveFinishFollowUrl=" + appActiveFinishFollowUrl +
                ", installStartFollowURL=" + installStartFollowURL +
                ", installFinishFollowURL=" + installFinishFollowURL +
                ", imgs=" + imgs +
                ", showFollowURL=" + showFollowURL +
                ", clickFollowURL=" + clickFollowURL +
                ", adId='" + adId + '\'' +
                ", adType='" + adType + '\'' +
                ", title='" + title + '\'' +
                ", adInfo='" + adInfo + '\'' +
                ", iocImg='" + iocImg + '\'' +
                ", mainImg='" + mainImg + '\'' +
                ", clickURL='" + clickURL + '\'' +
                ", deepLink='" + deepLink + '\'' +
                ", downloadURL='" + downloadURL + '\'' +
                ", w=" + w +
                ", h=" + h +
                ", showType='" + showType + '\'' +
                ", isHtml=" + isHtml +
                ", htmlSnippet='" + htmlSnippet + '\'' +
                ", appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }
}
