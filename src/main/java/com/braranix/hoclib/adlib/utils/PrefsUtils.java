/*
 * Reads and writes a stored longitude, latitude and lists of hex ids in one private
 * SharedPreferences file through static methods. The static context is set only inside
 * getInstance, so getInstance must first be called with a non-null context; until then the other
 * public methods throw a NullPointerException. getValidIds uses isValidId to filter the ids it
 * reads and saves.
 */
package com.braranix.hoclib.adlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SharedPreferences 操作类
 */
public final class PrefsUtils {
    private static Context context = null;
    private static PrefsUtils instance = null;

    private PrefsUtils(Context context) {
        PrefsUtils.context = context.getApplicationContext();
    }

    public static synchronized PrefsUtils getInstance(Context context) {
        // A null context leaves instance unset, so this returns null on a first call, or the
        // existing instance if one was already made.
        if (instance == null && context != null) {
            instance = new PrefsUtils(context);
        }
        return instance;
    }

    public static float getLon() {
        // Returns 0 when no longitude has been saved; getLat behaves the same for latitude.
        return context.getSharedPreferences("ShenQiAd", Context.MODE_PRIVATE)
                .getFloat("lon", 0.f);
    }

    public static void setLon(float value) {
        SharedPreferences sp = context.getSharedPreferences("ShenQiAd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("lon", value);
        // commit writes synchronously on the calling thread, and its boolean result is ignored
        // here and in the other setters.
        editor.commit();
    }

    public static float getLat() {
        return context.getSharedPreferences("ShenQiAd", Context.MODE_PRIVATE)
                .getFloat("lat", 0.f);
    }

    public static void setLat(float value) {
        SharedPreferences sp = context.getSharedPreferences("ShenQiAd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("lat", value);
        editor.commit();
    }

    /**
     * Merges ids from the stored value under the upper-cased joinedIds key with ids taken from
     * joinedIds itself. The union is written back and returned. A HashSet drops duplicates and gives
     * no fixed order. For example, stored "0123456789ABC_" and joinedIds
     * "0123456789ABC_FEDCBA9876543" give two ids, which are saved joined with a trailing "_".
     */
    public static ArrayList<String> getValidIds(String joinedIds) {
        // The upper-cased joinedIds is both the preference key and a source of tokens.
        joinedIds = joinedIds.toUpperCase();
        ArrayList<String> list = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences("ShenQiAd", Context.MODE_PRIVATE);
        Set<String> idSet = new HashSet<>();
        // The empty default means a first call for a key starts from only the ids found in
        // joinedIds.
        String storedIds = sp.getString(joinedIds, "");
        // StringTokenizer skips empty tokens, so the trailing "_" written below and doubled
        // separators add no ids.
        StringTokenizer st = new StringTokenizer(storedIds, "_");
        while (st.hasMoreTokens()) {
            String validId = st.nextToken();
            if (isValidId(validId)) {
                idSet.add(validId);
            }
        }

        // Tokens of joinedIds that fail isValidId stay part of the key but never enter the set.
        StringTokenizer st1 = new StringTokenizer(joinedIds, "_");
        while (st1.hasMoreTokens()) {
            String validId = st1.nextToken();
            if (isValidId(validId)) {
                idSet.add(validId);
            }
        }

        storedIds = "";
        for (String id : idSet) {
            list.add(id);
            storedIds += (id + "_");
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(joinedIds, storedIds);
        editor.commit();
        return list;
    }

    private static boolean isValidId(String id) {
        // The pattern needs 13 to 18 hex digits, while the length test below admits 12 to 18, so a
        // 12-character id passes the length test and then fails the pattern.
        Pattern regExp = Pattern.compile("^[0-9A-Fa-f]{13,18}+$");
        if (id == null || id.length() < 12 || id.length() > 18) {
            return false;
        }

        Matcher matcher = regExp.matcher(id);
        // An id with nine of the same decimal digit in a row is rejected: "1234000000000" fails,
        // while "1234000000001A" has only eight zeros and passes. Runs of the letters A to F are
        // not checked.
        if (matcher.matches() && id.indexOf("000000000") == -1 && id.indexOf("111111111") == -1
                && id.indexOf("222222222") == -1 && id.indexOf("333333333") == -1 && id.indexOf("444444444") == -1
                && id.indexOf("555555555") == -1 && id.indexOf("666666666") == -1 && id.indexOf("777777777") == -1
                && id.indexOf("888888888") == -1 && id.indexOf("999999999") == -1) {
            return true;
        }
        return false;
    }
}
