/*
 * Covers DownloadService in three cases: a click on an app ad, a resume of unfinished downloads,
 * and a failed fetch. Records are created by the click or written directly through insert. The
 * service runs through Robolectric's buildService. Results are read back from RecordDao, from the
 * started installer activity and from URL counts on AdServerStub.
 */
package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.braranix.hoclib.adlib.utils.Record;
import com.braranix.hoclib.adlib.utils.RecordDao;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadTest extends HostTest {
    static final String APK = "http://a.adnetwork.example/app/game";

    /**
     * Runs onCreate, then onStartCommand with flags 0 and start id 1. The fetch continues on other
     * threads, so callers wait for its effects.
     */
    void runService(Intent intent) {
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void anAppAdClickDownloadsRecordsTracksAndOpensTheInstaller() throws Exception {
        file("app/game", "apk bytes");
        // adType 2 with a clickURL and packageName makes htClick start the download service rather
        // than a landing page.
        ad("banner1", "{\"htmlSnippet\":\"x\",\"adType\":2,\"clickURL\":\"" + APK + "\","
                + "\"packageName\":\"com.example.game\",\"appName\":\"Game\","
                + "\"downloadStartFollowURL\":[\"http://a.adnetwork.example/track/ds\"],"
                + "\"downloadFinishFollowURL\":[\"http://a.adnetwork.example/track/df\"],"
                + "\"installStartFollowURL\":[\"http://a.adnetwork.example/track/is\"]}");
        Activity activity = activity();
        AdView adView = new AdView(activity, "banner1");
        activity.setContentView(adView);
        await(() -> adView.frontWebView != null);
        pageLoaded(adView.frontWebView);
        bridge(adView.frontWebView).htClick("");

        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("b", download.getAction());
        runService(download);
        // A one-element array lets the lambda keep the intent it sees, since
        // getNextStartedActivity removes it from the queue.
        Intent[] installer = new Intent[1];
        await(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);

        Record record = RecordDao.findRecord(app, null, "com.example.game");
        assertEquals("apk bytes", new String(Files.readAllBytes(new File(record.filePath).toPath())));
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The installer gets a content URI under the app's FileProvider authority rather than a
        // file path.
        assertTrue(installer[0].getDataString().startsWith("content://" + app.getPackageName() + ".android7.fileprovider/"));
        await(() -> asked("http://a.adnetwork.example/track/ds") == 1 && asked("http://a.adnetwork.example/track/df") == 1
                && asked("http://a.adnetwork.example/track/is") == 1);
        // The APK itself is fetched exactly once.
        assertEquals(1, asked(APK));
    }

    @Test
    public void resumingDownloadsOnlyFetchesTodaysUnfinishedRecords() throws Exception {
        file("app/a.apk", "a");
        file("app/c.apk", "c");
        // Record a is today's, has a package and has no file, so it is resumed. Record b already
        // has a file and is skipped. Record c has no package and is still fetched.
        insert("http://ads.example/app/a.apk", "com.example.a", null);
        insert("http://ads.example/app/b.apk", "com.example.b", "/sdcard/b.apk");
        insert("http://ads.example/app/c.apk", null, null); // an apk with no package

        runService(new Intent(app, DownloadService.class).setAction("e"));
        int[] installers = new int[1];
        // Each poll removes at most one started activity and adds it to the count; the wait ends
        // when two installers have started, one for a.apk and one for c.apk.
        await(() -> (installers[0] += shadowOf(app).getNextStartedActivity() != null ? 1 : 0) == 2);
        assertTrue(RecordDao.findRecord(app, null, "com.example.a").filePath != null);
        assertEquals(1, asked("http://ads.example/app/c.apk"));
        assertEquals(1, asked("http://ads.example/app/a.apk"));
        assertEquals(0, asked("http://ads.example/app/b.apk"));
    }

    @Test
    public void aFailedDownloadLeavesTheRecordAsItWas() throws Exception {
        // The fetch fails with the server stopped. After a wait and an idle, the record's filePath
        // is still null and no installer has started.
        insert("http://ads.example/app/a.apk", "com.example.a", null);
        server.stop();

        runService(new Intent(app, DownloadService.class).setAction("b")
                .putExtra(AdKeys.clickUrlKey, "http://ads.example/app/a.apk").putExtra(AdKeys.packageKey, "com.example.a"));
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, RecordDao.findRecord(app, null, "com.example.a").filePath);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * Builds a record dated today and owned by the host package. When a filePath is given, it is
     * set afterwards through updateFileInfo.
     */
    void insert(String url, String pkg, String filePath) {
        Record record = new Record();
        record.url = url;
        record.pkgName = pkg;
        // Today's date code, so a resume run with action "e" treats these records as today's.
        record.dayOfYear = DeviceInfo.getDateCode();
        record.setOwner(app.getPackageName());
        RecordDao.insertRecord(app, record);
        if (filePath != null) {
            record.filePath = filePath;
            RecordDao.updateFileInfo(app, record, pkg);
        }
    }
}
