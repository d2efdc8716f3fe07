/*
 * Maps the keys time, switch and touch to typed values held in a static JSON object, substituting
 * fixed defaults when a key is missing.
 */
package com.braranix.hoclib.adlib;

import org.json.JSONObject;

public final class AdConfig {
    private static JSONObject config = new JSONObject();
    private static String fileName = "config.cfg";

    /**
     * Callers get an Integer for time and a Boolean for switch or touch, so they must cast;
     * unknown keys, or a stored value the getter rejects, yield an empty string.
     */
    public static Object getValue(final String key) {
        try {
            if (!config.has(key)) {
                if (key.equals("time"))
                    return 30;
                if (key.equals("switch"))
                    return false;
                if (key.equals("touch"))
                    return false;
            }
            if (key.equals("time"))
                return config.getInt("time");
            if (key.equals("switch"))
                return config.getBoolean("switch");
            if (key.equals("touch"))
                return config.getBoolean("touch");
        } catch (final Exception ex) {
        }
        return "";
    }
}
