/*
 * Reads the telephony device id, builds an underscore-joined string from it and passes that string
 * to PrefsUtils.getValidIds, whose list is the result. DeviceInfo.collectDeviceInfo uses only the
 * first element as the IMEI field.
 */
package com.braranix.hoclib.adlib;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.braranix.hoclib.adlib.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class DeviceIdUtils {

    public static ArrayList<String> getDeviceIds(Context context) {
        String joinedIds = "";

        try {
            Set<String> set = new HashSet<String>();

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = null;
            if (manager != null) {
                imei = manager.getDeviceId();
            }

            if (imei == null) {
                imei = "";
            } else {
                set.add(imei);
            }
            // With an id X the set holds X once, so the joined string becomes X_X. With no id it
            // stays empty, and an exception keeps whatever value joinedIds had already reached.
            joinedIds = imei;
            for (String id : set) {
                joinedIds = joinedIds + "_" + id;
            }

        } catch (Exception e) {

        }

        PrefsUtils prefs = PrefsUtils.getInstance(context);
        return prefs.getValidIds(joinedIds);
    }
}
