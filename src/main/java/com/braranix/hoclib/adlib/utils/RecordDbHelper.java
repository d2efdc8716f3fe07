/*
 * Opens the ht.db SQLite file at version 1 and, when the file is first created, builds
 * table_records, whose column names RecordDao uses as literal strings. onUpgrade does nothing, so
 * raising the version leaves the existing table as it is.
 */
package com.braranix.hoclib.adlib.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class RecordDbHelper extends SQLiteOpenHelper {
    public RecordDbHelper(Context context) {
        super(context, "ht.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Besides _id, url is the only column marked NOT NULL. AUTOINCREMENT makes ids start at 1
        // and never reuses them.
        String sql = " create table "
                + " table_records(_id integer primary key autoincrement, "
                + "url text not null, "
                + "pkgName text, "
                + "appName text, "
                + "filePath text, "
                + "downsucc text, "
                + "downstart text, "
                + "installstart text, "
                + "installsucc text, "
                + "appactive text, "
                + "owner text, "
                + "notify integer, "
                + "dayOfYear integer"
                + ");";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
