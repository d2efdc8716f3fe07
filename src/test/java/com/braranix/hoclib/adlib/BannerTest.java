package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BannerTest extends HostTest {
    static final String SHOW = "http://a.adnetwork.example/track/show";

    final List<String> events = new ArrayList<>();
    final AdBannerListener listener = new AdBannerListener() {
        @Override
        public void onAdShow(AdView adView) {
            events.add("show");
        }

        @Override
        public void onAdClick() {
            events.add("click");
        }

        @Override
        public void onAdError(String error) {
            events.add("error " + error);
        }
    };

    AdView attach(String id) {
        Activity activity = activity();
        AdView adView = new AdView(activity, id);
        adView.setAdBannerListener(listener);
        activity.setContentView(adView);
        return adView;
    }

    @Test
    public void showsTheServersAdAndSendsItsShowUrlsOnce() throws Exception {
        ad("banner1", "{\"htmlSnippet\":\"<b>hello</b>\",\"showFollowURL\":[\"" + SHOW + "\"]}");
        AdView adView = attach("banner1");
        await(() -> adView.frontWebView != null);
        assertEquals("<b>hello</b>", shadowOf(adView.frontWebView).getLastLoadDataWithBaseURL().data);

        pageLoaded(adView.frontWebView);
        assertEquals(List.of("show"), events);
        assertSame(adView.frontWebView, adView.viewSwitcher.getCurrentView());
        await(() -> asked(SHOW) == 1);
        assertTrue(server.requests().get(0).body.contains("\"adId\":\"banner1\""));
    }

    @Test
    public void anotherCodeFromTheServerGivesOnAdError() throws Exception {
        file("banner2.json", "{\"code\":500,\"msg\":\"no fill\"}");
        attach("banner2");
        await(() -> events.equals(List.of("error no fill")));
    }

    @Test
    public void anUnreachableServerGivesOnAdError() throws Exception {
        server.stop();
        attach("banner1");
        await(() -> events.size() == 1 && events.get(0).startsWith("error java.net.ConnectException"));
    }

    @Test
    public void refreshesOnItsIntervalUntilPaused() throws Exception {
        ad("banner1", "{\"htmlSnippet\":\"x\"}");
        AdView adView = attach("banner1");
        await(() -> adView.frontWebView != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> server.requests().size() == 2);
        adView.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(200);
        assertEquals(2, server.requests().size());
    }
}
