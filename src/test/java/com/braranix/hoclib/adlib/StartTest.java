package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.braranix.hoclib.PManager;
import com.braranix.hoclib.adlib.utils.DownloadUtils;
import com.braranix.hoclib.adlib.utils.Md5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends HostTest {

    @Test
    public void initCollectsDeviceInfoMakesTheVideoFolderAndResumesDownloadsOnWifi() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        new File(DownloadUtils.VIDEO_AD_DIR).delete();

        AdInitializer.getInstance().init(app);

        assertEquals(Md5Utils.md5(ANDROID_ID.getBytes()), DeviceInfo.deviceInfo.getString(AdKeys.deIdMd5Key));
        assertEquals(2, DeviceInfo.deviceInfo.getInt(AdKeys.deNetworkConnectionTypeKey));
        assertTrue(new File(DownloadUtils.VIDEO_AD_DIR).isDirectory());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("e", service.getAction());
    }

    @Test
    public void withoutAttachBaseContextABannerRequestEndsInItsErrorCallback() throws Exception {
        PManager.isAttachInited = false;
        final List<String> errors = new ArrayList<>();
        AdView adView = new AdView(activity(), "banner1");
        adView.setAdBannerListener(new AdBannerListener() {
            @Override
            public void onAdShow(AdView adView) {
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdError(String error) {
                errors.add(error);
            }
        });
        activity().setContentView(adView);

        assertEquals(List.of("参数错误"), errors);
        assertEquals(null, DeviceInfo.deviceInfo);
        assertEquals(0, server.requests().size());
    }
}
