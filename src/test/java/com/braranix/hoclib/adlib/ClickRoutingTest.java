/*
 * Checks where a tap on a shown banner leads, through htClick on the page's JavaScript interface.
 * With an installed app it opens the deep link; otherwise it opens AdActivity with the landing
 * URL, and that page hands any APK download to DownloadService. shownBanner builds a banner, loads
 * its page and counts onAdClick calls in clicks. The tests then read started activities and
 * services from the application shadow and count tracking requests on AdServerStub.
 */
package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.braranix.hoclib.adlib.utils.Record;
import com.braranix.hoclib.adlib.utils.RecordDao;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ClickRoutingTest extends HostTest {
    static final String LANDING = "http://a.adnetwork.example/landing";
    static final String CLICK = "http://a.adnetwork.example/track/click";

    /**
     * Number of onAdClick calls for the banner built by shownBanner.
     */
    int clicks;

    AdView shownBanner(String adData) throws Exception {
        ad("banner1", adData);
        Activity activity = activity();
        AdView adView = new AdView(activity, "banner1");
        adView.setAdBannerListener(new AdBannerListener() {
            @Override
            public void onAdShow(AdView adView) {
            }

            @Override
            public void onAdClick() {
                clicks++;
            }

            @Override
            public void onAdError(String error) {
            }
        });
        activity.setContentView(adView);
        await(() -> adView.frontWebView != null);
        pageLoaded(adView.frontWebView);
        return adView;
    }

    @Test
    public void aResolvableDeepLinkOpensAndSendsTheDeepLinkUrls() throws Exception {
        installAppFor("game://open");
        String deepLinkUrl = "http://a.adnetwork.example/track/deeplink";
        AdView adView = shownBanner("{\"htmlSnippet\":\"x\",\"clickURL\":\"" + LANDING + "\",\"deepLink\":\"game://open\","
                + "\"deepLinkFollowUrl\":[\"" + deepLinkUrl + "\"],\"clickFollowURL\":[\"" + CLICK + "\"]}");

        // Called directly on the test thread, as the page's script would call it.
        bridge(adView.frontWebView).htClick("");

        // With a handler installed, the started activity carries the deep link rather than the
        // landing URL. Both deepLinkFollowUrl and clickFollowURL are then requested once.
        assertEquals("game://open", shadowOf(app).getNextStartedActivity().getDataString());
        await(() -> asked(deepLinkUrl) == 1 && asked(CLICK) == 1);
    }

    @Test
    public void aPlainPageOpensInAdActivityWhoseApkGoesToDownloadService() throws Exception {
        AdView adView = shownBanner("{\"htmlSnippet\":\"x\",\"clickURL\":\"" + LANDING + "\","
                + "\"packageName\":\"com.example.game\",\"clickFollowURL\":[\"" + CLICK + "\"]}");

        bridge(adView.frontWebView).htClick("");

        assertEquals(1, clicks);
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(LANDING, landing.getStringExtra("url"));
        // The click stores a record for the landing URL and package before anything is downloaded.
        assertEquals(LANDING, RecordDao.findRecord(app, LANDING, "com.example.game").url);
        await(() -> asked(CLICK) == 1);

        // Building AdActivity from the same intent loads its "url" extra into its WebView.
        AdActivity page = Robolectric.buildActivity(AdActivity.class, landing).setup().get();
        WebView webView = find(page.getWindow().getDecorView(), WebView.class);
        assertEquals(LANDING, shadowOf(webView).getLastLoadedUrl());
        String apk = "http://a.adnetwork.example/files/game.bin";
        // A download of the APK MIME type from the landing page is forwarded to DownloadService
        // with action "b", the APK URL and the ad's package, and the activity then finishes.
        page.onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 100);

        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("b", download.getAction());
        assertEquals(apk, download.getStringExtra(AdKeys.clickUrlKey));
        assertEquals("com.example.game", download.getStringExtra(AdKeys.packageKey));
        assertTrue(page.isFinishing());

        // the service fetches the apk, not the landing page of the ad's record
        file("files/game.bin", "apk bytes");
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // The installer activity starting marks the end of the download. The package's record then
        // holds the APK URL and a file with the served bytes.
        await(() -> shadowOf(app).getNextStartedActivity() != null);
        Record record = RecordDao.findRecord(app, null, "com.example.game");
        assertEquals(apk, record.url);
        assertEquals("apk bytes", new String(Files.readAllBytes(new File(record.filePath).toPath())));
    }
}
