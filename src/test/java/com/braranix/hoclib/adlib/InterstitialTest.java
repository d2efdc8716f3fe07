/*
 * Tests InterstitialAd as it loads an ad, reports ready once its page loads, shows it as an
 * overlay window with a close button over the activity, and reports show, click, close and
 * failure. The listener logs each call in events, so the tests can compare the order of calls.
 */
package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageButton;

import com.xyz.astatic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class InterstitialTest extends HostTest {
    static final String SHOW = "http://a.adserver.example/track/show";

    final List<String> events = new ArrayList<>();
    final InterstitialAdListener listener = new InterstitialAdListener() {
        @Override
        public void onInterstitialAdReady() {
            events.add("ready");
        }

        @Override
        public void onInterstitialAdShow() {
            events.add("show");
        }

        @Override
        public void onInterstitialAdClick() {
            events.add("click");
        }

        @Override
        public void onInterstitialAdFailed(String errorCode) {
            events.add("failed " + errorCode);
        }

        @Override
        public void onInterstitialAdClose() {
            events.add("close");
        }
    };

    /**
     * The listener is set before loadInterstitialAd, so even an early failure is recorded.
     */
    InterstitialAd load(Activity activity, String id) throws Exception {
        InterstitialAd ad = new InterstitialAd(activity, id);
        ad.setInterstitialAdListener(listener);
        ad.loadInterstitialAd();
        return ad;
    }

    @Test
    public void loadsShowsOverTheWindowAndCloses() throws Exception {
        ad("inter1", "{\"htmlSnippet\":\"<i>ad</i>\",\"showFollowURL\":[\"" + SHOW + "\"]}");
        Activity activity = activity();
        InterstitialAd ad = load(activity, "inter1");
        await(() -> ad.frontWebView != null);
        pageLoaded(ad.frontWebView);
        // ready comes only after the simulated page load, not when the server's answer arrives.
        assertEquals(List.of("ready"), events);
        assertTrue(ad.isInterstitialAdReady());

        // The overlay is added through the main looper, so it is idled before show is checked.
        ad.showInterstitialAd(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ready", "show"), events);
        ImageButton close = overlayCloseButton();
        // The close button's background is the library's ht_close drawable.
        assertEquals(R.drawable.ht_close, shadowOf(close.getBackground()).getCreatedFromResId());
        await(() -> asked(SHOW) == 1);

        // Clicking close reports close and removes the overlay window.
        close.performClick();
        assertEquals(List.of("ready", "show", "close"), events);
        assertEquals(null, overlayCloseButton());
    }

    @Test
    public void aClickInThePageIsReported() throws Exception {
        ad("inter1", "{\"htmlSnippet\":\"<i>ad</i>\",\"clickURL\":\"http://a.adserver.example/landing\"}");
        Activity activity = activity();
        InterstitialAd ad = load(activity, "inter1");
        await(() -> ad.frontWebView != null);
        pageLoaded(ad.frontWebView);
        ad.showInterstitialAd(activity);
        shadowOf(Looper.getMainLooper()).idle();

        // A click in the page reports click and removes the overlay without any close event.
        bridge(ad.frontWebView).htClick("");
        assertEquals(List.of("ready", "show", "click"), events);
        assertEquals(null, overlayCloseButton());
    }

    @Test
    public void aLoadAfterAnOfflineStartOrAShortDeviceInfoStillRuns() throws Exception {
        ad("inter1", "{\"htmlSnippet\":\"<i>ad</i>\"}");
        // The library is initialized and the ad created while no network is active, then the
        // network comes back; later loads must still run.
        AdInitializer.getInstance().init(app); // an earlier ad of the host's started the library
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        InterstitialAd ad = new InterstitialAd(activity(), "inter1");
        ad.setInterstitialAdListener(listener);
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");

        JSONObject collected = DeviceInfo.deviceInfo;
        // With an empty deviceInfo the first load fails with the library's message. Restoring the
        // collected object lets the second load succeed, so the log is exactly failed, then ready.
        DeviceInfo.deviceInfo = new JSONObject();
        ad.loadInterstitialAd();
        DeviceInfo.deviceInfo = collected;
        ad.loadInterstitialAd();
        await(() -> ad.frontWebView != null);
        pageLoaded(ad.frontWebView);
        assertEquals(List.of("failed 参数错误", "ready"), events);
    }

    @Test
    public void aFailureCodeGivesOnInterstitialAdFailed() throws Exception {
        // No answer file was written for "unknown", so the load fails with the message asserted
        // and the ad is never ready.
        InterstitialAd ad = load(activity(), "unknown");
        await(() -> events.equals(List.of("failed error msg no ad")));
        assertFalse(ad.isInterstitialAdReady());
    }
}
