/*
 * Static data-access methods over table_records, each synchronized on the class and each going
 * through the RecordDatabase singleton. insertRecord and findRecord locate a row by pkgName when
 * one is given and by url otherwise. updateFileInfo and updateUrl always match on pkgName and
 * patch a few columns. Each lookup keeps the _id of the last matching row. getTodayRecords lists
 * the current day's rows owned by the calling app. Because RecordDatabase swallows failures,
 * callers here see -1, null, an empty list or no change rather than exceptions.
 */
package com.braranix.hoclib.adlib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.braranix.hoclib.adlib.DeviceInfo;

import java.util.ArrayList;

/**
 * 从本地数据库中查询广告记录相关方法
 */
public final class RecordDao {
    /**
     * 更新广告下载记录
     *
     * @param context  上下文
     * @param rd       广告记录
     * @param pkgName  用于匹配记录 pkgName 列的值
     */
    public static synchronized void updateFileInfo(Context context, Record rd, String pkgName) {
        RecordDatabase rdb = RecordDatabase.getInstance(context);
        ContentValues cv = new ContentValues();
        String where = "pkgName=?";
        String[] selectionArgs = new String[]{pkgName};

        Cursor cursor = rdb.query("table_records",
                new String[]{
                        "_id"
                },
                where,
                selectionArgs
        );

        int id = -1;
        // If several rows share pkgName, the loop leaves id at the last one the cursor returns;
        // with no match, id stays -1.
        while (cursor != null && cursor.moveToNext()) {
            id = cursor.getInt(0);
        }

        // query returns null when the helper is missing or the query throws, so both the loop and
        // the close check for it.
        if (cursor != null) {
            cursor.close();
        }

        // Only filePath, dayOfYear and owner are written; all other columns keep their stored
        // values.
        cv.put("filePath", rd.filePath);
        cv.put("dayOfYear", rd.dayOfYear);
        cv.put("owner", rd.getOwner());
        where = "_id=" + id;
        // With id -1 the where clause matches no row, because autoincrement ids start at 1, so the
        // call changes nothing and reports nothing.
        rdb.update("table_records", cv, where);
    }


    /**
     * 从本地数据库插入一条广告记录，若已存在则更新
     *
     * @param context 上下文
     * @param rd      广告记录
     * @return 已存在记录的 id 或新插入记录的行 id，失败返回 -1
     */
    public static synchronized long insertRecord(Context context, Record rd) {
        RecordDatabase rdb = RecordDatabase.getInstance(context);
        Cursor cursor = null;

        // pkgName is the match key when it is non-empty; otherwise the row is looked up by url.
        if (!TextUtils.isEmpty(rd.pkgName)) {
            String where = "pkgName=?";
            String[] selectionArgs = new String[]{rd.pkgName};

            cursor = rdb.query("table_records",
                    new String[]{
                            "_id"
                    },
                    where,
                    selectionArgs
            );
        } else {
            String where = "url=?";
            String[] selectionArgs = new String[]{rd.url};

            cursor = rdb.query("table_records",
                    new String[]{
                            "_id"
                    },
                    where,
                    selectionArgs
            );
        }

        // A failed query returns -1 without trying to insert.
        if (cursor == null) {
            return -1;
        }

        int id = -1;
        while (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        // An existing row is overwritten column by column and its _id is returned. The update
        // count is only logged.
        if (id != -1) {
            // pkgName and appName are sent only when non-empty, so a blank value never clears a
            // stored one. The status fields and owner are written even when null. filePath is not
            // set here and keeps its stored value.
            ContentValues cv = new ContentValues();
            cv.put("url", rd.url);
            if (!TextUtils.isEmpty(rd.pkgName)) {
                cv.put("pkgName", rd.pkgName);
            }
            if (!TextUtils.isEmpty(rd.appName)) {
                cv.put("appName", rd.appName);
            }
            cv.put("downsucc", rd.downSucc);
            cv.put("downstart", rd.downStart);
            cv.put("installstart", rd.installStart);
            cv.put("installsucc", rd.installSucc);
            cv.put("appactive", rd.appActive);
            cv.put("notify", rd.notify);
            cv.put("owner", rd.getOwner());
            cv.put("dayOfYear", rd.dayOfYear);
            int count = rdb.update("table_records", cv, "_id=" + id);
            Logger.log("DatabaseUtils:insertRecord --> update ",
                    "id " + id + " count " + count + " " + rd.toString());
            return id;
        }

        // No row matched, so a new row is built from the same columns as the update branch.
        ContentValues cv = new ContentValues();
        cv.put("url", rd.url);
        if (!TextUtils.isEmpty(rd.pkgName)) {
            cv.put("pkgName", rd.pkgName);
        }
        if (!TextUtils.isEmpty(rd.appName)) {
            cv.put("appName", rd.appName);
        }
        cv.put("downsucc", rd.downSucc);
        cv.put("installsucc", rd.installSucc);
        cv.put("downstart", rd.downStart);
        cv.put("installstart", rd.installStart);
        cv.put("appactive", rd.appActive);
        cv.put("notify", rd.notify);
        cv.put("owner", rd.getOwner());
        cv.put("dayOfYear", rd.dayOfYear);

        // The table has no unique column besides _id, and _id is not supplied, so replace inserts
        // a new row and returns its row id. A null url breaks the NOT NULL rule on that column and
        // yields -1.
        long retId = rdb.replace("table_records", cv);
        Logger.log("DatabaseUtils:insertRecord --> insert ", "retId " + retId + " " + rd.toString());
        return retId;
    }

    /**
     * 获取今天输入的广告记录
     *
     * @param context 上下文
     */
    public static synchronized ArrayList<Record> getTodayRecords(Context context) {
        RecordDatabase rdb = RecordDatabase.getInstance(context);
        // Only rows stamped with today's day code and owned by this app's package are returned.
        // Rows from other days or other owners are left out.
        String where = "dayOfYear =? and owner =? ";
        // The day code is bound as text. The integer affinity of the dayOfYear column makes SQLite
        // compare it as a number.
        String[] selectionArgs = new String[]{String.valueOf(DeviceInfo.getDateCode()),
                context.getPackageName()};

        // dayOfYear is not in this projection, so the returned records carry 0 in that field.
        Cursor cursor = rdb.query("table_records",
                new String[]{
                        "_id",
                        "url",
                        "pkgName",
                        "appName",
                        "filePath",
                        "downsucc",
                        "installsucc",
                        "appactive",
                        "notify",
                        "owner",
                        "downstart",
                        "installstart"
                },
                where,
                selectionArgs
        );

        ArrayList<Record> records = new ArrayList<>();
        Record record = null;
        while (cursor != null && cursor.moveToNext()) {
            // Rows returned by query always have an _id of 1 or more, so every row is read.
            if (cursor.getLong(0) != -1) {
                Logger.log("getTodayRecords", "id = " + cursor.getLong(0));
                record = new Record();
                record.id = cursor.getLong(0);
                // Indexes 1 to 11 follow the order of the projection array above; reordering that
                // array means changing every read here.
                record.url = cursor.getString(1);
                record.pkgName = cursor.getString(2);
                record.appName = cursor.getString(3);
                record.filePath = cursor.getString(4);
                record.downSucc = cursor.getString(5);
                record.installSucc = cursor.getString(6);
                record.appActive = cursor.getString(7);
                record.notify = cursor.getInt(8);
                record.setOwner(cursor.getString(9));
                record.downStart = cursor.getString(10);
                record.installStart = cursor.getString(11);

                records.add(record);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return records;
    }

    /**
     * 更新广告 URL 链接
     *
     * @param context 上下文
     * @param rd      需要更新的广告记录
     * @param pkgName 用于匹配记录 pkgName 列的值
     */
    public static synchronized void updateUrl(Context context, Record rd, String pkgName) {
        RecordDatabase rdb = RecordDatabase.getInstance(context);
        ContentValues cv = new ContentValues();

        String where = "pkgName=?";
        // Only the url column is changed.
        String[] selectionArgs = new String[]{pkgName};

        Cursor cursor = rdb.query("table_records",
                new String[]{
                        "_id"
                },
                where,
                selectionArgs
        );

        int id = -1;
        // This is the same last-match lookup as updateFileInfo; if no row has pkgName, id stays -1
        // and the update touches nothing.
        while (cursor != null && cursor.moveToNext()) {
            id = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        cv.put("url", rd.url);
        where = "_id=" + id;
        rdb.update("table_records", cv, where);
    }

    /**
     * 根据广告 URL 链接或广告包名查询广告记录
     *
     * @param context 上下文
     * @param url     广告 URL
     * @param pkgName 广告包名
     * @return 返回查询到的广告记录，若查询不到返回 null
     */
    public static synchronized Record findRecord(Context context, String url, String pkgName) {
        RecordDatabase rdb = RecordDatabase.getInstance(context);

        Cursor cursor = null;
        // pkgName takes priority when both are given; url is used only when pkgName is null or
        // empty.
        if (!TextUtils.isEmpty(pkgName)) {
            String where = "pkgName=?";
            String[] selectionArgs = new String[]{pkgName};
            cursor = rdb.query("table_records",
                    new String[]{
                            "_id",
                            "url",
                            "pkgName",
                            "appName",
                            "filePath",
                            "downsucc",
                            "installsucc",
                            "appactive",
                            "notify",
                            "owner",
                            "downstart",
                            "installstart"
                    },
                    where,
                    selectionArgs
            );
        } else {
            String where = "url=?";
            String[] selectionArgs = new String[]{url};
            cursor = rdb.query("table_records",
                    new String[]{
                            "_id",
                            "url",
                            "pkgName",
                            "appName",
                            "filePath",
                            "downsucc",
                            "installsucc",
                            "appactive",
                            "notify",
                            "owner",
                            "downstart",
                            "installstart"
                    },
                    where,
                    selectionArgs
            );
        }

        if (cursor == null) {
            return null;
        }

        Record rd = null;
        // When several rows match, each one replaces rd and the last row returned is kept; with no
        // rows the method returns null.
        while (cursor != null && cursor.moveToNext()) {
            if (cursor.getInt(0) != -1) {
                rd = new Record();
                rd.id = cursor.getLong(0);
                rd.url = cursor.getString(1);
                // A row stored without pkgName gets the MD5 hex of its url in the returned record,
                // for example a 32-character lowercase string. The database row itself is left
                // unchanged.
                if (TextUtils.isEmpty(cursor.getString(2))) {
                    rd.pkgName = Md5Utils.md5(cursor.getString(1).getBytes());
                } else {
                    rd.pkgName = cursor.getString(2);
                }
                rd.appName = cursor.getString(3);
                rd.filePath = cursor.getString(4);
                rd.downSucc = cursor.getString(5);
                rd.installSucc = cursor.getString(6);
                rd.appActive = cursor.getString(7);
                rd.notify = cursor.getInt(8);
                rd.setOwner(cursor.getString(9));
                rd.downStart = cursor.getString(10);
                rd.installStart = cursor.getString(11);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return rd;
    }
}
