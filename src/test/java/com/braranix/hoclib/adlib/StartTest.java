/*
 * Tests AdInitializer.init and the guard in front of it. init is expected to fill
 * DeviceInfo.deviceInfo, create the video folder and start DownloadService on Wi-Fi. With a GSM
 * phone whose subscriber id throws, the cell fields should still be filled. When
 * PManager.isAttachInited is false, a banner reports an error without collecting device info or
 * making any request.
 */
package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.braranix.hoclib.PManager;
import com.braranix.hoclib.adlib.utils.DownloadUtils;
import com.braranix.hoclib.adlib.utils.Md5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

public class StartTest extends HostTest {

    @Test
    public void initCollectsDeviceInfoMakesTheVideoFolderAndResumesDownloadsOnWifi() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        // The folder is removed first, so the isDirectory check shows that init creates it.
        new File(DownloadUtils.VIDEO_AD_DIR).delete();

        AdInitializer.getInstance().init(app);

        // The device id is stored as the MD5 of ANDROID_ID's bytes. The Wi-Fi network set above is
        // expected to be stored as connection type 2.
        assertEquals(Md5Utils.md5(ANDROID_ID.getBytes()), DeviceInfo.deviceInfo.getString(AdKeys.deIdMd5Key));
        assertEquals(2, DeviceInfo.deviceInfo.getInt(AdKeys.deNetworkConnectionTypeKey));
        assertTrue(new File(DownloadUtils.VIDEO_AD_DIR).isDirectory());
        // On Wi-Fi, init starts DownloadService with the action "e".
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("e", service.getAction());
    }

    /** Android 10 and later keep the subscriber id from an app that holds READ_PHONE_STATE. */
    @Implements(TelephonyManager.class)
    public static class Android10Telephony extends ShadowTelephonyManager {
        /**
         * getSubscriberId throws, so init must get past this exception and still record the cell
         * location set below.
         */
        @Implementation
        protected String getSubscriberId() {
            throw new SecurityException("READ_PRIVILEGED_PHONE_STATE");
        }
    }

    @Test
    @Config(shadows = Android10Telephony.class)
    public void aGsmPhoneOnAndroid10GivesItsCellInAFullDeviceInfo() throws Exception {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // A GSM phone with lac 7 and cid 1234. The cid is expected both as cidKey and as the base
        // station code.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7, 1234);
        phone.setCellLocation(cell);

        AdInitializer.getInstance().init(app);

        assertEquals(1234, DeviceInfo.deviceInfo.getInt(AdKeys.cidKey));
        assertEquals(7, DeviceInfo.deviceInfo.getInt(AdKeys.lacKey));
        assertEquals(1234, DeviceInfo.deviceInfo.getInt(AdKeys.deMobileBaseStationCodeKey));
    }

    @Test
    public void withoutAttachBaseContextABannerRequestEndsInItsErrorCallback() throws Exception {
        // The flag is static, so it stays false for the rest of this test.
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
        // Attaching the view starts the banner load. The error "参数错误" arrives before the
        // assertions, while deviceInfo stays null and the server receives nothing.
        activity().setContentView(adView);

        assertEquals(List.of("参数错误"), errors);
        assertEquals(null, DeviceInfo.deviceInfo);
        assertEquals(0, server.requests().size());
    }
}
