/*
 * MainActivity implements all three callbacks and only logs them.
 */
package com.braranix.hoclib.adlib;

/**
 * Callbacks for banner ad events.
 */
public interface AdBannerListener {
    void onAdShow(AdView adView);

    void onAdClick();

    void onAdError(String error);
}
