/*
 * Static readers that return a JSON field, or a default when the key is missing or its value
 * cannot be converted: false for booleans, an empty string for strings and -1 for ints. Strings
 * are trimmed, and a stored -1 cannot be told apart from a missing key.
 */
package com.braranix.hoclib.adlib;

import com.braranix.hoclib.adlib.net.DataSource;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonHelper<T> implements DataSource {

    public static boolean readBoolean(JSONObject json, String tag) {
        boolean ret = false;
        try {
            if (json.has(tag)) ret = json.getBoolean(tag);
        } catch (JSONException e) {
        }
        return ret;
    }

    public static String readString(JSONObject json, String tag) {
        String ret = "";
        try {
            if (json.has(tag)) ret = json.getString(tag).trim();
        } catch (JSONException e) {
        }
        return ret;
    }

    public static int readInt(JSONObject json, String tag) {
        int ret = -1;
        try {
            if (json.has(tag)) ret = json.getInt(tag);
        } catch (JSONException e) {
        }
        return ret;
    }
}
