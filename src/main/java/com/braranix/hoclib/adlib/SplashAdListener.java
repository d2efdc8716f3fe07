/*
 * Callbacks a SplashAd uses to report that its splash ad was shown, failed with a reason, or was
 * dismissed.
 */
package com.braranix.hoclib.adlib;

public interface SplashAdListener {

    /**
     * ad is display
     */
    public void onSplashAdShow();

    /**
     * ad load failed
     */
    public void onSplashAdFailed(String reason);

    /**
     * ad dismissed
     */
    public void onSplashAdDismiss();
}
