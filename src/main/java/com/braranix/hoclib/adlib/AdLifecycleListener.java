/*
 * Neither event carries the page or its URL, only that the event happened.
 */
package com.braranix.hoclib.adlib;

/**
 * Page events that AdWebViewClient reports to the ad that owns the page.
 */
public interface AdLifecycleListener {
    void onPageFinished();

    void onPageStarted();
}
