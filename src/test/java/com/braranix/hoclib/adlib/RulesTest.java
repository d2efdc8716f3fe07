/*
 * Checks small rules of the library one test at a time. These are JSON parsing into Ad and
 * NativeADDataInfo, including bodies that are not JSON; PrefsUtils id filtering; the round trip of
 * AdHelper's tracking-url list; when the storage permission is requested; DownloadUtils saving a
 * served file; and AdConfig defaults. The tests use HostTest's `app`, `activity()`, `file()` and
 * `ads` folder.
 */
package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.braranix.hoclib.adlib.utils.DownloadUtils;
import com.braranix.hoclib.adlib.utils.PrefsUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Parsers, ids, the storage permission, the config defaults. */
public class RulesTest extends HostTest {

    @Test
    public void adResponseParserMapsEachFieldAndSurvivesABrokenBody() {
        // The JSON keys differ from the Ad fields (clickURL gives clickUrl, showFollowURL gives
        // showFollowUrls, msg gives message), so each field is checked on its own.
        Ad ad = (Ad) new AdResponseParser().parse("{\"code\":200,\"msg\":\"ok\",\"adData\":{\"clickURL\":\"http://c\","
                + "\"adType\":2,\"reportType\":12,\"isHtml\":true,\"showType\":\"CP\",\"htmlSnippet\":\" <p/> \","
                + "\"packageName\":\"p\",\"appName\":\"A\",\"adId\":\"7\",\"deepLink\":\"d://x\",\"videoUrl\":\"http://v\","
                + "\"touch\":true,\"showFollowURL\":[\"s\"],\"clickFollowURL\":[\"c\"],\"deepLinkFollowUrl\":[\"dl\"],"
                + "\"downloadStartFollowURL\":[\"ds\"],\"downloadFinishFollowURL\":[\"df\"],\"installStartFollowURL\":[\"is\"],"
                + "\"installFinishFollowURL\":[\"if\"],\"appActiveFinishFollowUrl\":[\"aa\"],\"videoStartUrl\":[\"vs\"],"
                + "\"videoEndUrl\":[\"ve\"]}}");
        assertEquals(200, ad.code);
        assertEquals("http://c", ad.clickUrl);
        assertEquals(2, ad.adType);
        assertEquals(12, ad.reportType);
        // The parser trims the snippet: " <p/> " comes back as "<p/>".
        assertEquals("<p/>", ad.htmlSnippet);
        assertEquals("p", ad.packageName);
        assertEquals("d://x", ad.deepLink);
        assertEquals(true, ad.touch);
        assertEquals(List.of("s"), ad.showFollowUrls);
        assertEquals(List.of("c"), ad.clickFollowUrls);
        assertEquals(List.of("dl"), ad.deepLinkFollowUrls);
        assertEquals(List.of("ds"), ad.downloadStartFollowUrls);
        assertEquals(List.of("df"), ad.downloadFinishFollowUrls);
        assertEquals(List.of("is"), ad.installStartFollowUrls);
        assertEquals(List.of("vs"), ad.videoStartUrls);
        assertEquals(List.of("ve"), ad.videoEndUrls);

        // A body that is not JSON still yields an Ad instead of an exception, and its code is not
        // 200.
        Ad broken = (Ad) new AdResponseParser().parse("<html>502</html>");
        assertNotEquals(200, broken.code);
        // Without adData, code and msg are still read.
        Ad noData = (Ad) new AdResponseParser().parse("{\"code\":404,\"msg\":\"no ad\"}");
        assertEquals(404, noData.code);
        assertEquals("no ad", noData.message);
    }

    @Test
    public void nativeAdParserReadsOnlyCode200AndOnlyDigitSizes() {
        // "w" is "12.5", which has a dot, so it is expected as 0. "h" is "90", which is all
        // digits, so it is expected as 90.
        NativeADDataInfo info = (NativeADDataInfo) new NativeAdParser().parse("{\"code\":200,\"adData\":{"
                + "\"clickURL\":\"http://c\",\"adType\":2,\"w\":\"12.5\",\"h\":\"90\",\"title\":\"T\","
                + "\"clickFollowURL\":[],\"showFollowURL\":[\"s\"]}}");
        assertEquals("http://c", info.getClickURL());
        assertEquals(2, info.getAdType());
        assertEquals(90, info.getH());
        assertEquals(0, info.getW());
        // An empty JSON array gives null here, not an empty list.
        assertNull(info.getClickFollowURL());
        assertEquals(List.of("s"), info.getShowFollowURL());

        NativeADDataInfo other = (NativeADDataInfo) new NativeAdParser().parse("{\"code\":500,\"adData\":{\"title\":\"T\"}}");
        // For a non-200 code, only the code is kept, as the string "500", and fields in adData
        // such as title are not read. A body that is not JSON leaves even the code null.
        assertEquals("500", other.getCode());
        assertNull(other.getTitle());
        assertNull(((NativeADDataInfo) new NativeAdParser().parse("not json")).getCode());
    }

    @Test
    public void validIdsMergeTheStoredOnesAndDropBadOnes() {
        // Gives PrefsUtils its context before the static getValidIds calls. The first call's
        // result is not used.
        PrefsUtils.getInstance(app);
        PrefsUtils.getValidIds("0123456789ABC_");
        // The ids are split on "_". The pieces "A000000000BCD", "12345" and the X/Y/Z run are
        // expected to be dropped, and "0123456789abc" comes back upper-cased. Because the result
        // is wrapped in a HashSet, order and any duplicates are not checked.
        Set<String> ids = new HashSet<>(PrefsUtils.getValidIds("0123456789abc_FEDCBA9876543_A000000000BCD_12345_XYZXYZXYZXYZXYZ"));
        assertEquals(Set.of("0123456789ABC", "FEDCBA9876543"), ids);
    }

    @Test
    public void trackingUrlsJoinAndSplitWithTheirSeparator() {
        // The list is joined into one string and split back into the same two urls. A null string
        // gives an empty list rather than null.
        String joined = AdHelper.joinIds(List.of("http://a/1", "http://a/2"));
        assertEquals(List.of("http://a/1", "http://a/2"), AdHelper.parseIds(joined));
        assertEquals(List.of(), AdHelper.parseIds(null));
    }

    @Test
    public void storagePermissionIsAskedOnlyWhenMissing() {
        Activity activity = activity();
        // With the permissions as HostTest leaves them, nothing is requested.
        AdHelper.requestStoragePermissions(activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Only WRITE is denied, yet the test expects READ and WRITE to be requested together, in
        // that order.
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AdHelper.requestStoragePermissions(activity);
        assertArrayEquals(new String[] {"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void downloadFileSavesTheUrlAndSaysSo() throws Exception {
        // Puts the bytes in the served folder under the path the download url asks for, so the
        // saved file can be compared with them.
        file("media/v.mp4", "video bytes");
        File saved = new File(ads, "saved.mp4");
        assertTrue(DownloadUtils.downloadFile(saved, "http://api.example/media/v.mp4"));
        assertEquals("video bytes", Files.readString(saved.toPath()));
    }

    @Test
    public void configGivesItsDefaults() {
        // getValue returns boxed values: Integer 30 for "time", Boolean false for "switch" and
        // "touch", and "" for any other key.
        assertEquals(30, AdConfig.getValue("time"));
        assertEquals(false, AdConfig.getValue("switch"));
        assertEquals(false, AdConfig.getValue("touch"));
        assertEquals("", AdConfig.getValue("other"));
    }
}
