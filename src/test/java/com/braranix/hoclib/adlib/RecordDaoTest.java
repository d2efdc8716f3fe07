/*
 * Tests RecordDao against the database that HostTest prepares for `app`. The tests cover how an
 * insert merges with an existing row, lookup by package or by url, the daily list filtered by
 * owner and date, and updates when RecordDatabase has no helper. Every record comes from the
 * `record` builder, so the fields a test does not set keep the same known values.
 */
package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;

import com.braranix.hoclib.adlib.utils.Md5Utils;
import com.braranix.hoclib.adlib.utils.Record;
import com.braranix.hoclib.adlib.utils.RecordDao;
import com.braranix.hoclib.adlib.utils.RecordDatabase;

import java.util.ArrayList;

import org.junit.Test;

public class RecordDaoTest extends HostTest {

    /**
     * Builds a record with a fixed appName "App" and a fixed downStart, so later lookups can show
     * which stored values an update kept. The owner is set through setOwner rather than a field.
     */
    Record record(String url, String pkg, String owner, int day) {
        Record record = new Record();
        record.url = url;
        record.pkgName = pkg;
        record.appName = "App";
        record.downStart = "http://ads.example/ds@@";
        record.setOwner(owner);
        record.dayOfYear = day;
        return record;
    }

    @Test
    public void insertsFindsAndUpdatesInPlace() {
        // The day code the DAO is expected to compare dayOfYear with when it picks today's
        // records.
        int today = DeviceInfo.getDateCode();
        long id = RecordDao.insertRecord(app, record("http://ads.example/a.apk", "com.example.a", app.getPackageName(), today));
        Record again = record("http://ads.example/a2.apk", "com.example.a", app.getPackageName(), today);
        again.appName = "";
        assertEquals(id, RecordDao.insertRecord(app, again));

        Record found = RecordDao.findRecord(app, null, "com.example.a");
        assertEquals(id, found.id);
        assertEquals("http://ads.example/a2.apk", found.url);
        assertEquals("App", found.appName);
        assertEquals("http://ads.example/ds@@", found.downStart);

        found.filePath = "/sdcard/a.apk";
        // The row is matched by the package name given here. The fresh findRecord call shows that
        // filePath was written to the database, not only to `found`.
        RecordDao.updateFileInfo(app, found, "com.example.a");
        assertEquals("/sdcard/a.apk", RecordDao.findRecord(app, null, "com.example.a").filePath);
    }

    @Test
    public void findsARecordWithoutPackageByUrl() {
        // The record has no package name.
        RecordDao.insertRecord(app, record("http://ads.example/b.apk", null, app.getPackageName(), 1));
        Record found = RecordDao.findRecord(app, "http://ads.example/b.apk", null);
        // When a record has no package, its pkgName is expected to be stored as the MD5 of the
        // url's bytes. A url that was never inserted gives null rather than an empty record.
        assertEquals(Md5Utils.md5("http://ads.example/b.apk".getBytes()), found.pkgName);
        assertEquals(null, RecordDao.findRecord(app, "http://ads.example/other.apk", null));
    }

    @Test
    public void listsOnlyTodaysRecordsOfTheCallingPackage() {
        int today = DeviceInfo.getDateCode();
        RecordDao.insertRecord(app, record("http://ads.example/a.apk", "com.example.a", app.getPackageName(), today));
        // Same day but a different owner, so it is expected to be left out.
        RecordDao.insertRecord(app, record("http://ads.example/b.apk", "com.example.b", "com.other.host", today));
        // Right owner but the day before, so it is also left out. Only the record for
        // com.example.a remains.
        RecordDao.insertRecord(app, record("http://ads.example/c.apk", "com.example.c", app.getPackageName(), today - 1));

        ArrayList<Record> records = RecordDao.getTodayRecords(app);
        assertEquals(1, records.size());
        assertEquals("com.example.a", records.get(0).pkgName);
    }

    @Test
    public void updatesWithoutADatabaseChangeNothing() {
        RecordDatabase.getInstance(null); // no helper: every query answers null
        Record record = record("http://ads.example/a.apk", "com.example.a", app.getPackageName(), 1);
        // Neither update may throw once no helper is present. The lookup after them still gives
        // null, so nothing was written.
        RecordDao.updateFileInfo(app, record, "com.example.a");
        RecordDao.updateUrl(app, record, "com.example.a");
        assertEquals(null, RecordDao.findRecord(app, null, "com.example.a"));
    }
}
