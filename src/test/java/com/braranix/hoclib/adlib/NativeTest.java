/*
 * Tests PNative, which fetches a native ad for an id and passes the parsed NativeADDataInfo to
 * onNativeAdIsReady. Afterwards handleImp, handleClick and handleClickToWeb send the tracking URLs
 * and open the deep link. Failures go to onLoadNativeAdFail, which is counted in failed.
 */
package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NativeTest extends HostTest {
    static final String SHOW = "http://ads.example/track/native-show";
    static final String CLICK = "http://ads.example/track/native-click";
    static final String DEEP_LINK = "http://ads.example/track/native-deeplink";

    final List<NativeADDataInfo> ready = new ArrayList<>();
    final List<String> failed = new ArrayList<>();
    final HNativeListener listener = new HNativeListener() {
        @Override
        public void onNativeAdIsReady(NativeADDataInfo info) {
            ready.add(info);
        }

        @Override
        public void onLoadNativeAdFail() {
            failed.add("fail");
        }
    };

    @Test
    public void isReadyWithTheParsedAdAndSendsImpressionAndClickUrls() throws Exception {
        // w and h arrive as JSON strings and come back from the info as the ints 320 and 50.
        ad("native1", "{\"title\":\"Game\",\"mainImg\":\"http://ads.example/m.png\",\"iocImg\":\"http://ads.example/i.png\","
                + "\"w\":\"320\",\"h\":\"50\",\"showFollowURL\":[\"" + SHOW + "\"],\"clickFollowURL\":[\"" + CLICK + "\"],"
                + "\"clickURL\":\"http://ads.example/landing\",\"deepLink\":\"game://open\",\"deepLinkFollowUrl\":[\"" + DEEP_LINK + "\"],"
                + "\"packageName\":\"com.example.game\",\"appName\":\"Game app\",\"imgs\":[\"http://ads.example/1.png\"]}");
        PNative pNative = new PNative(activity()).setADId("native1").setHTNativeListener(listener);
        pNative.fetch();
        await(() -> ready.size() == 1);
        NativeADDataInfo info = ready.get(0);
        assertEquals("Game", info.getTitle());
        assertEquals("http://ads.example/m.png", info.getMainImg());
        assertEquals("http://ads.example/i.png", info.getIocImg());
        assertEquals(320, info.getW());
        assertEquals(50, info.getH());
        assertEquals("com.example.game", info.getPackageName());
        assertEquals("Game app", info.getAppName());
        assertEquals(List.of("http://ads.example/1.png"), info.getImgs());

        // Each handler sends its URLs on another thread, so the counts are awaited.
        pNative.handleImp();
        await(() -> asked(SHOW) == 1);
        pNative.handleClick();
        await(() -> asked(CLICK) == 1);

        installAppFor("game://open");
        // With the deep link resolvable, handleClickToWeb opens it and sends both
        // deepLinkFollowUrl and clickFollowURL, which brings the click count to 2.
        pNative.handleClickToWeb();
        assertEquals("game://open", shadowOf(app).getNextStartedActivity().getDataString());
        await(() -> asked(DEEP_LINK) == 1 && asked(CLICK) == 2);
        assertEquals(List.of(), failed);
    }

    @Test
    public void anUnknownAdIdFails() throws Exception {
        PNative pNative = new PNative(activity()).setADId("unknown").setHTNativeListener(listener);
        // A click before any ad has arrived must neither throw nor report a failure; only the
        // failure from fetch is counted.
        pNative.handleClickToWeb(); // a click before any ad came
        pNative.fetch();
        await(() -> failed.size() == 1);
        assertEquals(List.of(), ready);
    }
}
