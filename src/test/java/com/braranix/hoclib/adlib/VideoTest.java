/*
 * Tests the VideoAd singleton with served ads and records the listener's callbacks in `events`. A
 * video ad is fetched, becomes ready, plays in a VideoAdActivity built from the started intent,
 * shows its end card and closes. A CP ad without a video shows as an overlay, and an ad for a
 * package that is already installed is fetched again until the library gives up.
 */
package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.braranix.hoclib.adlib.widget.VideoPlayerView;
import com.xyz.astatic.R;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

public class VideoTest extends HostTest {
    static final String START = "http://api.example/track/video-start";
    static final String SHOW = "http://api.example/track/show";

    final List<String> events = new ArrayList<>();
    /**
     * Progress may fire many times, so it is recorded only once. That keeps the expected sequence
     * fixed.
     */
    final VideoAdListener listener = new VideoAdListener() {
        @Override
        public void onVideoAdFailed(String error) {
            events.add("failed " + error);
        }

        @Override
        public void onVideoAdReady() {
            events.add("ready");
        }

        @Override
        public void onVideoAdPlayProgress(int currentPosition, int total) {
            if (!events.contains("progress")) {
                events.add("progress");
            }
        }

        @Override
        public void onVideoAdPlayComplete() {
            events.add("complete");
        }

        @Override
        public void onVideoAdPlayFailed(String error) {
            events.add("play failed " + error);
        }

        @Override
        public void onVideoAdClose() {
            events.add("close");
        }
    };

    @Test
    public void playsFromFetchToClose() throws Exception {
        // The package is not installed, so this ad is kept. The htmlSnippet is the end card shown
        // after playback.
        ad("video1", "{\"videoUrl\":\"http://api.example/media/v.mp4\",\"htmlSnippet\":\"<p>end card</p>\","
                + "\"packageName\":\"com.example.game\",\"showFollowURL\":[\"" + SHOW + "\"],"
                + "\"videoStartUrl\":[\"" + START + "\"]}");
        file("media/v.mp4", "a few bytes standing for a video");
        // Fetching also downloads the video from the served file. "ready" is expected only after
        // that.
        VideoAd.getInstance().init(activity(), "video1", listener).fetchedVideoAd();
        await(() -> events.equals(List.of("ready")));
        assertTrue(VideoAd.getInstance().isVideoReady());

        VideoAd.getInstance().playVideoAd();
        // playVideoAd only starts an activity. The test builds VideoAdActivity itself from that
        // intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<VideoAdActivity> controller = Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
        View content = controller.get().getWindow().getDecorView();
        ShadowVideoView player = shadowOf(find(content, VideoPlayerView.class));
        // The video is passed to the player as a content URI from the app's android7.fileprovider
        // authority, not as a file path.
        assertTrue(player.getVideoURIString().startsWith("content://" + app.getPackageName() + ".android7.fileprovider/"));

        // Preparing starts playback. A second of looper time lets progress fire, and the start url
        // is pinged.
        player.getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> asked(START) == 1);
        // Completion brings up the end card: the show url is pinged once, its page is refused
        // location once, and the close button uses ht_close.
        player.getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> asked(SHOW) == 1);
        assertEquals(List.of(false), locationAsked(find(content, AdWebView.class)));
        ImageButton close = find(content, ImageButton.class);
        assertEquals(R.drawable.ht_close, shadowOf(close.getBackground()).getCreatedFromResId());

        // The click finishes the activity. By the time it is destroyed, "close" has been reported
        // and the start url was pinged only once in the whole run.
        close.performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("ready", "progress", "complete", "close"), events);
        assertEquals(1, asked(START));
    }

    @Test
    public void aCpAdWithoutVideoShowsAsAnOverlay() throws Exception {
        // an interstitial shown and closed before it: its callbacks are not the video's
        ad("inter1", "{\"htmlSnippet\":\"<i>ad</i>\"}");
        // The interstitial's listener records only method names, into the same `events` list. The
        // list is cleared afterward, so the video part starts empty.
        Activity activity = activity();
        InterstitialAd interstitial = new InterstitialAd(activity, "inter1");
        interstitial.setInterstitialAdListener((InterstitialAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {InterstitialAdListener.class}, (proxy, method, args) -> events.add(method.getName())));
        interstitial.loadInterstitialAd();
        await(() -> interstitial.frontWebView != null);
        pageLoaded(interstitial.frontWebView);
        interstitial.showInterstitialAd(activity);
        shadowOf(Looper.getMainLooper()).idle();
        overlayCloseButton().performClick();
        assertEquals(List.of("onInterstitialAdReady", "onInterstitialAdShow", "onInterstitialAdClose"), events);
        events.clear();

        // A CP ad with no videoUrl. VideoAd loads its snippet into frontWebView, and "ready" comes
        // only after the page has loaded.
        ad("cp1", "{\"showType\":\"CP\",\"htmlSnippet\":\"<p>cp</p>\",\"showFollowURL\":[\"" + SHOW + "\"]}");
        VideoAd.getInstance().init(activity, "cp1", listener).fetchedVideoAd();
        await(() -> VideoAd.getInstance().frontWebView != null);
        pageLoaded(VideoAd.getInstance().frontWebView);
        assertEquals(List.of("ready"), events);

        // No activity is started here: the ad shows as an overlay. Closing it reports "close" and
        // leaves VideoAd not ready.
        VideoAd.getInstance().playVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> asked(SHOW) == 1);
        overlayCloseButton().performClick();
        assertEquals(List.of("ready", "close"), events);
        assertFalse(VideoAd.getInstance().isVideoReady());
    }

    @Test
    public void anAdForAnInstalledPackageIsFetchedAgainUpToThreeTimes() throws Exception {
        // The ad's package is the host app's own, which is installed. Four getAd requests are
        // expected, the first plus three more, before "Video Ad not found".
        ad("video2", "{\"videoUrl\":\"http://api.example/media/v.mp4\",\"packageName\":\"" + app.getPackageName() + "\"}");
        VideoAd.getInstance().init(activity(), "video2", listener).fetchedVideoAd();
        await(() -> events.equals(List.of("failed Video Ad not found")));
        assertEquals(4, asked("http://api.example/api/getAd"));
    }
}
