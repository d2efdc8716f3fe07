/*
 * Exercises AdView banners end to end against AdServerStub. Each test writes the JSON the server
 * answers for an ad id, attaches an AdView to a Robolectric activity, then drives the main looper
 * with await until the library's network threads deliver. The shared listener logs callbacks as
 * strings in events, so tests can compare the exact sequence. Pages never really load under
 * Robolectric, so pageLoaded feeds the WebView clients what a phone would. The tests then check
 * which view the switcher shows, which tracking URLs were requested and how often, and when
 * refreshing stops.
 */
package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.io.File;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

public class BannerTest extends HostTest {
    static final String SHOW = "http://a.adnetwork.example/track/show";

    /**
     * Callback log in arrival order, for example "show" or "error no fill". It starts empty for
     * each test because JUnit builds a new test object per method.
     */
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

    /**
     * Registers the listener before the view joins the window, so every callback asserted on is
     * recorded.
     */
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
        // frontWebView is filled on the main thread once the server's answer is processed, so
        // await idles the looper until it appears.
        await(() -> adView.frontWebView != null);
        assertEquals("<b>hello</b>", shadowOf(adView.frontWebView).getLastLoadDataWithBaseURL().data);

        // Only after the simulated page load does the banner report onAdShow and request
        // showFollowURL, which the asserts below count.
        pageLoaded(adView.frontWebView);
        assertEquals(List.of("show"), events);
        assertSame(adView.frontWebView, adView.viewSwitcher.getCurrentView());
        // The show URL is requested from a background thread, so its count is awaited rather than
        // asserted at once; a count of exactly 1 shows it is sent once.
        await(() -> asked(SHOW) == 1);
        // The first recorded request is the ad request itself, and its body carries the ad id.
        assertTrue(server.requests().get(0).body.contains("\"adId\":\"banner1\""));
        // One answer of false: the banner's page is refused the phone's location.
        assertEquals(List.of(false), locationAsked(adView.frontWebView));
    }

    @Test
    public void anotherCodeFromTheServerGivesOnAdError() throws Exception {
        // An answer with code 500 and no adData; its msg text is what reaches onAdError after
        // "error ".
        file("banner2.json", "{\"code\":500,\"msg\":\"no fill\"}");
        attach("banner2");
        await(() -> events.equals(List.of("error no fill")));
    }

    @Test
    public void anUnreachableServerGivesOnAdError() throws Exception {
        // With the server stopped, the proxy port refuses connections, so the error text is the
        // exception's, starting with its class name.
        server.stop();
        attach("banner1");
        await(() -> events.size() == 1 && events.get(0).startsWith("error java.net.ConnectException"));
    }

    @Test
    public void refreshesOnItsIntervalUntilPaused() throws Exception {
        ad("banner1", "{\"htmlSnippet\":\"x\"}");
        AdView adView = attach("banner1");
        await(() -> adView.frontWebView != null);
        pageLoaded(adView.frontWebView);
        // Two refresh rounds, n = 2 and n = 3; with the first load this gives three show events
        // and three server requests.
        for (int n = 2; n <= 3; n++) {
            String html = "ad " + n;
            ad("banner1", "{\"htmlSnippet\":\"" + html + "\"}");
            // Advancing the main looper's clock 30 seconds fires the next refresh.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // The next ad loads into backWebView; matching on this round's html keeps the previous
            // round's load from satisfying the wait.
            await(() -> adView.backWebView != null && html.equals(shadowOf(adView.backWebView).getLastLoadDataWithBaseURL().data));
            assertNotSame(adView.backWebView, adView.viewSwitcher.getCurrentView()); // the next ad loads out of sight
            pageLoaded(adView.backWebView);
            // Robolectric does not run animations, so the out animation is stepped to its last
            // frame by hand; finishing it completes the switch, after which the new ad is
            // frontWebView and the shown view.
            Animation switchAnimation = adView.viewSwitcher.getOutAnimation(); // the phone plays it to its end
            switchAnimation.setStartTime(0);
            switchAnimation.getTransformation(switchAnimation.getDuration(), new Transformation());
            assertSame(adView.frontWebView, adView.viewSwitcher.getCurrentView());
        }
        assertEquals(List.of("show", "show", "show"), events);
        // After pause, another 60 s of looper time plus a short real wait must bring no fourth
        // request: 1 initial load + 2 refreshes = 3.
        adView.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(200);
        assertEquals(3, server.requests().size());
    }

    @Test
    public void anotherBannerLeavesThisOneRefreshing() throws Exception {
        ad("banner1", "{\"htmlSnippet\":\"x\"}");
        AdView adView = attach("banner1");
        await(() -> adView.frontWebView != null);
        // A second AdView that is created but never attached must not stop the first banner's
        // refresh; the 30 s advance still produces a back view.
        new AdView(activity(), "banner2"); // made, not yet attached
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> adView.backWebView != null);
        // No page load was simulated here, so no show is reported.
        assertEquals(List.of(), events);
    }

    @Test
    public void anAnswerAfterDestoryIsDropped() throws Exception {
        ad("banner1", "{\"htmlSnippet\":\"x\"}");
        AdView adView = attach("banner1");
        // destory runs before the answer arrives; the sleep and idle let that answer reach the
        // main thread, which must still leave frontWebView null.
        adView.destory();
        await(() -> server.requests().size() == 1);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(adView.frontWebView);
    }

    @Test
    public void aLayoutGivesItsAppidAndAdSize() throws Exception {
        // the host's layout, compiled by aapt as the host app's build would
        file("res/layout/banner.xml", "<com.braranix.hoclib.adlib.AdView"
                + " xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " xmlns:app=\"http://schemas.android.com/apk/res/" + app.getPackageName() + "\""
                + " android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\""
                + " app:appid=\" banner 3 \" app:adSize=\"10\"/>");
        // aapt compiles the layout against the library's own resources in src/main/res, so the
        // app: attributes become resource ids as in a real build. The build machine needs aapt and
        // framework-res.apk.
        File apk = new File(ads, "layout.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-S", new File(ads, "res").getPath(), "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        XmlResourceParser layout;
        try (ZipFile zip = new ZipFile(apk)) {
            // XmlBlock parses the compiled binary XML taken from the APK, giving the attribute set
            // a real inflater would pass to the constructor.
            layout = new XmlBlock(zip.getInputStream(zip.getEntry("res/layout/banner.xml")).readAllBytes()).newParser();
        }
        // Moves the parser to the AdView start tag, where its attributes can be read.
        while (layout.next() != XmlPullParser.START_TAG) {
        }
        // The layout's appid is " banner 3 ", while the request body checked below carries
        // "banner3", so the view removes the spaces from it.
        ad("banner3", "{\"htmlSnippet\":\"x\"}");
        Activity activity = activity();
        AdView adView = new AdView(activity, layout);
        // adSize is read straight from app:adSize="10".
        assertEquals(10, adView.adSize);
        activity.setContentView(adView);
        await(() -> server.requests().size() == 1);
        assertTrue(server.requests().get(0).body.contains("\"adId\":\"banner3\""));
    }
}
