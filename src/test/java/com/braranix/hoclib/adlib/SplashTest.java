/*
 * Drives SplashAd against served ads and records every listener callback, in order, in `events`.
 * The tests check show and dismiss in the container, failure when no answer arrives before the
 * timeout, and refusal of a second request made at once.
 */
package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SplashTest extends HostTest {
    static final String SHOW = "http://ads.example/track/splash";

    final List<String> events = new ArrayList<>();
    /**
     * Each callback appends one string, so a test can compare the whole sequence, including the
     * failure reason.
     */
    final SplashAdListener listener = new SplashAdListener() {
        @Override
        public void onSplashAdShow() {
            events.add("show");
        }

        @Override
        public void onSplashAdFailed(String reason) {
            events.add("failed " + reason);
        }

        @Override
        public void onSplashAdDismiss() {
            events.add("dismiss");
        }
    };

    @Test
    public void showsInTheContainerAndIsDismissedByThePage() throws Exception {
        ad("splash1", "{\"htmlSnippet\":\"<p>splash</p>\",\"showFollowURL\":[\"" + SHOW + "\"]}");
        FrameLayout container = new FrameLayout(activity());
        SplashAd splash = new SplashAd(container.getContext(), container, "splash1", listener, 3000);
        // The web view is created asynchronously, so the test polls until it exists.
        await(() -> splash.frontWebView != null);

        // "show" is only reported once the page has loaded. The view is then the container's first
        // child, the show url is pinged once, and the page is expected to ask once for location
        // and be refused.
        pageLoaded(splash.frontWebView);
        assertEquals(List.of("show"), events);
        assertSame(splash.frontWebView, container.getChildAt(0));
        await(() -> asked(SHOW) == 1);
        assertEquals(List.of(false), locationAsked(splash.frontWebView));

        // A call on the page's script bridge is what dismisses the splash.
        bridge(splash.frontWebView).closeFirstScreen();
        assertEquals(List.of("show", "dismiss"), events);
    }

    @Test
    public void noAnswerInTimeFails() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // The proxy points at a socket that accepts but never answers, so the ad request
            // hangs.
            proxyTo(silent.getLocalPort());
            new SplashAd(activity(), new FrameLayout(app), "splash1", listener, 3000);
            // Advancing the main looper by the 3000 ms passed to the constructor fires the
            // timeout. The reason includes that value.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            assertEquals(List.of("failed request >= 3000"), events);
        }
    }

    @Test
    public void aSecondRequestWithinEightSecondsIsBusy() throws Exception {
        ad("splash1", "{\"htmlSnippet\":\"<p>splash</p>\"}");
        // The first splash has no listener, so only the second one's callback is recorded. The
        // assertion runs right after the constructor, so "Request Busy !" is reported
        // synchronously.
        new SplashAd(activity(), new FrameLayout(app), "splash1", null, 3000);
        new SplashAd(activity(), new FrameLayout(app), "splash1", listener, 3000);
        assertEquals(List.of("failed Request Busy !"), events);
    }
}
