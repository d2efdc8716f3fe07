/*
 * The getFix methods return size codes, and getAdWidth and getAdHeight map a code to dp. Width has
 * no case for 20, so a splash gets 320 from the default, and an unknown code such as 5 gives
 * 320x50.
 */
package com.braranix.hoclib.adlib;

/**
 * 广告尺寸代码与其 dp 大小: 1 横幅 320x50, 10 插屏 300x250, 20 开屏 320x480, 其余按横幅
 */
public final class AdSize {
    public static int getFixAdBanner() {
        return 1;
    }

    public static int getFixInterstitial() {
        return 10;
    }

    public static int getFixSplash() {
        return 20;
    }

    public static int getAdWidth(int adSize) {
        switch (adSize) {
            case 10:
                return 300;
            default:
                return 320;
        }
    }

    public static int getAdHeight(int adSize) {
        switch (adSize) {
            case 10:
                return 250;
            case 20:
                return 480;
            default:
                return 50;
        }
    }
}
