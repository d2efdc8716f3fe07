/*
 * Process-wide wrapper around RecordDbHelper that runs query, replace and update on the writable
 * database. Each of these three is synchronized on the single instance and catches every
 * Throwable, returning a null cursor, -1 or 0 rows instead. If the first getInstance call passes a
 * null context, the helper stays null, and the instance is never rebuilt, so every later call
 * returns those failure values.
 */
package com.braranix.hoclib.adlib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class RecordDatabase {
    private RecordDbHelper dbHelper = null;
    private Context context;
    private static RecordDatabase instance = null;

    private RecordDatabase(Context context) {
        if (context == null)
            return;
        this.context = context.getApplicationContext();
        dbHelper = new RecordDbHelper(this.context);
    }

    public static synchronized RecordDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RecordDatabase(context);
        }
        return instance;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public synchronized Cursor query(String table, String[] columns, String where, String[] selectionArgs) {
        if (dbHelper == null)
            return null;

        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().query(table, columns, where,
                    selectionArgs, null, null,
                    null);
        } catch (Throwable e) {
        }
        return cursor;
    }

    public synchronized long replace(String table, ContentValues cv) {
        if (dbHelper == null)
            return -1l;

        long ret = -1;
        try {
            ret = dbHelper.getWritableDatabase().replace(table, null, cv);
        } catch (Throwable e) {
        }
        return ret;
    }

    public synchronized int update(String table, ContentValues cv, String where) {
        if (dbHelper == null)
            return 0;

        int ret = 0;
        try {
            // No selection arguments are passed, so callers put literal values such as "_id=5"
            // directly into where.
            ret = dbHelper.getWritableDatabase().update(table, cv, where,
                    null);
        } catch (Throwable e) {
        }
        return ret;
    }
}
