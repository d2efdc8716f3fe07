package com.braranix.hoclib.adlib;

import android.support.v4.content.FileProvider;

/**
 * 为视频与安装包提供 content:// 地址 (Android 7.0 及以上)
 */
public class AdFileProvider extends FileProvider {
}
