/*
 * Holds one shared instance whose three setup calls ignore their arguments and each only raise a
 * public static flag. Other code can read isAttachInited, isCreateInited and isSetInited to see
 * which setup steps have run.
 */
package com.braranix.hoclib;

import android.content.Context;

/**
 * 宿主应用的接入入口: Application 中依次调用 attachBaseContext、onCreate 和 setChannel
 */
public final class PManager {
    public static boolean isAttachInited;
    public static boolean isCreateInited;
    public static boolean isSetInited;

    private static final PManager instance = new PManager();

    public static PManager getInstance() {
        return instance;
    }

    public void attachBaseContext(Context base) {
        isAttachInited = true;
    }

    public void onCreate(Context context) {
        isCreateInited = true;
    }

    public void setChannel(Context context, String channel) {
        isSetInited = true;
    }
}
