/*
 * InterstitialAd calls ready and failed itself and hands this listener to its web view and
 * overlay.
 */
package com.braranix.hoclib.adlib;

/**
 * Callbacks for interstitial ad events.
 */
public interface InterstitialAdListener
{
    void onInterstitialAdReady();

    void onInterstitialAdShow();

    void onInterstitialAdClick();

    void onInterstitialAdFailed(String errorCode);

    void onInterstitialAdClose();
}
