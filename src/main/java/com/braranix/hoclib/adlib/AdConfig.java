package com.braranix.hoclib.adlib;

import org.json.JSONObject;

public final class AdConfig {
    private static JSONObject config = new JSONObject();
    private static String fileName = "config.cfg";

    public static Object getValue(final String key) {
        try {
            if (false == config.has(key)) {
                if (key.equals("time"))
                    return 30;
                if (key.equals("switch"))
                    return false;
                if (key.equals("touch"))
                    return false;
            }
            final JSONObject obj = config;
            if (key.equals("time"))
                return obj.getInt("time");
            if (key.equals("switch"))
                return obj.getBoolean("switch");
            if (key.equals("touch"))
                return obj.getBoolean("touch");
        } catch (final Exception ex) {
        }
        return "";
    }
}
