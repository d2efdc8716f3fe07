/*
 * On success the ad's data arrives as a NativeADDataInfo; a failure carries no reason.
 */
package com.braranix.hoclib.adlib;

/**
 * Callbacks for native ad loading.
 */
public interface HNativeListener {
    void onNativeAdIsReady(NativeADDataInfo info);

    void onLoadNativeAdFail();
}
