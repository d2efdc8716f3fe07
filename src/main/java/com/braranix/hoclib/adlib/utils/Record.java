/*
 * Mutable row object for table_records: RecordDao fills it from query cursors and reads it when
 * inserting or updating rows. owner is the only field behind accessors, and toString leaves out
 * id, filePath, dayOfYear, notify and owner.
 */
package com.braranix.hoclib.adlib.utils;

/**
 * 广告记录实体类，储存在本地数据库中
 */
public final class Record {
    // 广告在本地数据库中的 id
    public long id;
    // 广告的 URL
    public String url;
    // 广告应用对应的包名
    public String pkgName;
    // 广告下载到手机本地的路径
    public String filePath;
    // 广告表示成功下载的标志
    public String downSucc;
    // 广告表示成功安装的标志
    public String installSucc;
    // 广告表示开始下载的标志
    public String downStart;
    // 广告表示开始安装的标志
    public String installStart;
    // 广告表示激活应用的标志
    public String appActive;
    // 广告应用名
    public String appName;
    /**
     * getTodayRecords compares the stored column with DeviceInfo.getDateCode(), so this value must
     * use the same day numbering as that method.
     */
    public int dayOfYear; //标志记录在一年中的第几天
    //通知标志
    public int notify;
    //应用包名
    private String owner;

    public final String getOwner() {
        return owner;
    }

    public void setOwner(String pkgName) {
        this.owner = pkgName;
    }

    @Override
    public String toString() {
        return "Record{" +
                "url='" + url + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", downsucc='" + downSucc + '\'' +
                ", installsucc='" + installSucc + '\'' +
                ", downstart='" + downStart + '\'' +
                ", installstart='" + installStart + '\'' +
                ", appactive='" + appActive + '\'' +
                ", appname='" + appName + '\'' +
                '}';
    }
}
