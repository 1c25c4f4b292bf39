/*
 * Keeps analytics events and SDK state in one SQLite file behind a process-wide singleton. New
 * events enter the events table with a NULL metrics_id. assignMetricsId tags every untagged event
 * with a batch id, readAllEvents joins those events with head_metrics rows into one string, and
 * clearEvents drops tagged events and all head rows. Each read first deletes tagged events already
 * read three times, then raises the read count of the rest. A one-row information table holds
 * counters, flags, keys and JSON; getters read its first row and setters update the whole table.
 */
package com.netease.mobidroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.mobidroid.util.Logger;

import java.io.File;

public class EventDatabase {
    private static final String TAG = "DADatabase";
    private static final int MAX_UPLOAD_TIMES = 3;//每条已上传数据的最大上传次数，达到后删除此条数据
    /**
     * Volatile so that an instance set inside the lock is seen by threads that read it outside the
     * lock.
     */
    private static volatile EventDatabase instance;
    /**
     * One writable connection shared by every method; it is opened in the constructor and closed
     * only by deleteDatabase.
     */
    private SQLiteDatabase database;

    private EventDatabase(Context context) {
        database = new DatabaseOpenHelper(context).getWritableDatabase();
    }

    /**
     * Builds the instance from the given context on the first call. Later calls ignore their
     * context and return the same object until deleteDatabase clears it.
     */
    public static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (EventDatabase.class) {
                if (instance == null) {
                    instance = new EventDatabase(context);
                }
            }
        }
        return instance;
    }

    /**
     * Counts one more read for each event already tagged with a metrics_id. Untagged events keep
     * their count, so only rows sent in a batch age toward the limit.
     */
    private void incrementUploadTimes() {
        database.beginTransaction();
        try {
            database.execSQL("UPDATE events SET upload_times = (upload_times + 1) WHERE metrics_id IS NOT NULL");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes tagged events read MAX_UPLOAD_TIMES or more times, for example a row whose
     * upload_times is 3.
     */
    private void deleteFailedEvents() {
        database.beginTransaction();
        try {
            database.delete("events", "metrics_id IS NOT NULL AND upload_times >= " + MAX_UPLOAD_TIMES, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Tags every event whose metrics_id is still NULL with the given id, so events saved
     * afterwards are left for a later batch. The result is true whenever update reports zero or
     * more changed rows.
     */
    boolean assignMetricsId(long metricsId) {
        ContentValues values = new ContentValues();
        values.put("metrics_id", metricsId);
        return database.update("events", values, "metrics_id is NULL", null) >= 0L;
    }

    /**
     * Only tagged events are dropped, so events saved after the last assignMetricsId survive,
     * while all head_metrics rows go. If a delete throws, endTransaction runs without the success
     * mark, both deletes roll back, and the exception propagates instead of returning false.
     */
    boolean clearEvents() {
        beginTransaction();
        try {
            database.delete("events", "metrics_id IS NOT NULL", null);
            database.delete("head_metrics", null, null);
            commitTransaction();
            return true;
        } finally {
            endTransaction();
        }
    }

    /**
     * The singleton is cleared and its connection closed first, so the next getInstance builds a
     * new instance on a new file.
     */
    boolean deleteDatabase(Context context) {
        synchronized (EventDatabase.class) {
            instance = null;
            database.close();
            return context.deleteDatabase("mobidroid.sqlite");
        }
    }

    /**
     * These three wrap the connection's thread-bound transaction and must be called in the order
     * begin, commit, end, with end in a finally. commitTransaction only marks success; the changes
     * are applied by endTransaction.
     */
    void beginTransaction() {
        database.beginTransaction();
    }

    void commitTransaction() {
        database.setTransactionSuccessful();
    }

    void endTransaction() {
        database.endTransaction();
    }

    /**
     * Size in bytes of the database file; File.length gives 0 if the file does not exist.
     */
    long getDatabaseSize() {
        return new File(database.getPath()).length();
    }

    /**
     * Counts all event rows, tagged or not, whereas getUnsentEventCount counts only untagged ones.
     */
    long getEventCount() {
        return DatabaseUtils.queryNumEntries(database, "events");
    }

    /**
     * Reads the first information row and returns 0 if there is none.
     */
    long getLastSessionStart() {
        long value = 0;
        Cursor cursor = database.query("information", new String[]{"last_session_start"}, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                value = cursor.getLong(0);
            cursor.close();
        }
        return value;
    }

    /**
     * True only if an information row was changed. With no where clause every row is updated, and
     * onCreate inserts exactly one.
     */
    boolean setLastSessionStart(long start) {
        ContentValues values = new ContentValues();
        values.put("last_session_start", start);
        return database.update("information", values, null, null) > 0L;
    }

    /**
     * Read-once: after reading, the stored value is set to NULL whether or not one was found. A
     * second call therefore returns null until setLastCloseEventJson stores a new value.
     */
    String getLastCloseEventJson() {
        Cursor cursor = database.query("information", new String[]{"last_close_event_json"}, null, null, null, null, null);
        String json = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                json = cursor.getString(0);
            }
            cursor.close();
        }
        setLastCloseEventJson(null);
        return json;
    }

    boolean setLastCloseEventJson(String json) {
        ContentValues values = new ContentValues();
        values.put("last_close_event_json", json);
        return database.update("information", values, null, null) > 0;
    }

    /**
     * Seconds since the epoch at database creation, as written by onCreate; 0 if there is no row.
     */
    long getPersistedTime() {
        Cursor cursor = database.query("information", new String[]{"persisted_time"}, null, null, null, null, null);
        long value = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getLong(0);
            }
            cursor.close();
        }
        return value;
    }

    /**
     * The steps run in this order: purge events at the read limit, read, then count this read.
     * Rows sort by metrics_id and then by source flag, so each head_metrics row comes directly
     * before the events tagged with its id. Untagged events have NULL ids, which SQLite sorts
     * first. The JSON strings are joined with no separator. Example: a tagged event read with
     * upload_times 0, 1 and 2 reaches 3 after the third read, so the next call deletes it before
     * reading.
     */
    String readAllEvents() {
        deleteFailedEvents();
        Cursor cursor = database.rawQuery("SELECT * FROM (SELECT h.json_str As 'json', h.metrics_id as 'id', 0 FROM head_metrics h UNION ALL SELECT e.json_str as 'json', e.metrics_id as 'id', 1 FROM events e) ORDER BY 2, 3", null);
        StringBuilder builder = new StringBuilder();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    builder.append(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        incrementUploadTimes();//已分配metrics_id的数据上传次数加1
        return builder.toString();
    }

    /**
     * Writes each event's JSON and its upload_times to the debug log under TAG plus the given
     * suffix; the variable json is reused for both columns.
     */
    private void logEvents(String suffix) {
        Cursor cursor = database.rawQuery("SELECT e.json_str as 'json', e.upload_times as times FROM events e", null);
        String json;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    json = cursor.getString(0);//json字段
                    Logger.debug(TAG + suffix, "json: " + json);
                    json = cursor.getString(1);//上传次数
                    Logger.debug(TAG + suffix, "upload times: " + json);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Null when there is no row or the column is NULL.
     */
    String getAppKey() {
        Cursor cursor = database.query("information", new String[]{"app_key"}, null, null, null, null, null);
        String key = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                key = cursor.getString(0);
            }
            cursor.close();
        }
        return key;
    }

    boolean setAppKey(String appKey) {
        ContentValues values = new ContentValues();
        values.put("app_key", appKey);
        return database.update("information", values, null, null) > 0;
    }

    /**
     * onCreate and the version 4 upgrade both store an empty string here, so a database that was
     * never given a user id returns an empty string rather than null.
     */
    String getUserId() {
        Cursor cursor = database.query("information", new String[]{"user_id"}, null, null, null, null, null);
        String key = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                key = cursor.getString(0);
            }
            cursor.close();
        }
        return key;
    }

    boolean setUserId(String userId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        return database.update("information", values, null, null) > 0;
    }

    /**
     * Events not yet tagged with a metrics_id, that is, not yet part of any batch.
     */
    long getUnsentEventCount() {
        Cursor cursor = database.rawQuery("select count(*) from events where metrics_id is NULL", null);
        long value = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getLong(0);
            }
            cursor.close();
        }
        return value;
    }

    /**
     * The update and the read share one transaction, so the value returned is the count after this
     * increment; for example, 4 becomes 5 and 5 is returned. Returns 0 if no information row
     * exists.
     */
    long incrementSessionNum() {
        database.beginTransaction();
        try {
            database.execSQL("UPDATE information SET last_session_num = (last_session_num + 1)");
            Cursor cursor = database.query("information", new String[]{"last_session_num"}, null, null, null, null, null);
            long value = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = cursor.getLong(0);
                }
                cursor.close();
            }
            database.setTransactionSuccessful();
            return value;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same pattern as incrementSessionNum, for the upload counter. It starts at 0 in onCreate, so
     * the first call returns 1.
     */
    long incrementUploadNum() {
        database.beginTransaction();
        try {
            database.execSQL("UPDATE information SET last_upload_num = (last_upload_num + 1)");
            Cursor cursor = database.query("information", new String[]{"last_upload_num"}, null, null, null, null, null);
            long value = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = cursor.getLong(0);
                }
                cursor.close();
            }
            database.setTransactionSuccessful();
            return value;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the new row id, which equals its autoincrement metrics_id, or -1 on failure.
     * readAllEvents places this row before the events tagged with that same id.
     */
    long insertHeadMetrics(String json, long uploadNum) {
        ContentValues values = new ContentValues();
        values.put("json_str", json);
        values.put("upload_num", uploadNum);
        return database.insert("head_metrics", null, values);
    }

    /**
     * A new event gets a NULL metrics_id and upload_times 0 from the column defaults. The result
     * is true unless insert returns -1.
     */
    boolean insertEvent(String json) {
        Logger.info(TAG, "save to db: " + json);
        ContentValues values = new ContentValues();
        values.put("json_str", json);
        return database.insert("events", null, values) != -1L;
    }

    /**
     * Creates schema version 5 on a new file and moves older files up one version step at a time.
     */
    private static final class DatabaseOpenHelper extends SQLiteOpenHelper {
        private static final String CREATE_EVENTS = "CREATE TABLE events (event_id INTEGER PRIMARY KEY AUTOINCREMENT, metrics_id INTEGER, json_str TEXT NOT NULL, upload_times INTEGER DEFAULT 0)";
        private static final String CREATE_HEAD_METRICS = "CREATE TABLE head_metrics (metrics_id INTEGER PRIMARY KEY AUTOINCREMENT, upload_num INTEGER, json_str TEXT)";
        /**
         * onCreate inserts exactly one row into this table, and every getter and setter in the
         * outer class works on it.
         */
        private static final String CREATE_INFORMATION = "CREATE TABLE information (scheme_version INTEGER PRIMARY KEY, last_upload_num INTEGER, last_session_num INTEGER, last_session_start INTEGER, last_close_event_id INTEGER, last_close_event_json TEXT, app_key CHAR(64), opt_out BOOLEAN, persisted_time INTEGER, activated BOOLEAN, super_properties TEXT , user_id TEXT , app_activated BOOLEAN)";
        private static final int DATABASE_VERSION = 5;
        private static final String INSERT_INFORMATION = "INSERT INTO information (scheme_version, last_upload_num, last_session_num, opt_out, persisted_time, activated, super_properties, user_id , app_activated) values (5, 0, 0, 0, 0, 0, '{}','', 0)";
        private static final String LOG_TAG = "DA.DatabaseHelper";

        public DatabaseOpenHelper(Context context) {
            // DATABASE_VERSION must stay equal to the scheme_version inserted in onCreate.
            super(context, "mobidroid.sqlite", null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL("PRAGMA auto_vacuum = FULL;");
            db.execSQL("PRAGMA foreign_keys = ON;");
            db.execSQL(CREATE_HEAD_METRICS);
            db.execSQL(CREATE_EVENTS);
            db.execSQL(CREATE_INFORMATION);
            db.execSQL(INSERT_INFORMATION);
            ContentValues values = new ContentValues();
            values.put("persisted_time", System.currentTimeMillis() / 1000L);
            db.update("information", values, null, null);
        }

        /**
         * Each step checks only oldVersion, so a version 1 file runs steps 2, 3, 4 and 5 in order,
         * and each step writes its own scheme_version. A failure in step 2 propagates out of
         * onUpgrade. Steps 3 to 5 log the error and continue, and because endTransaction then runs
         * without the success mark, that step rolls back.
         */
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Logger.warn(EventDatabase.DatabaseOpenHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + "...");
            if (oldVersion < 2) {
                try {
                    database.beginTransaction();
                    database.execSQL("ALTER TABLE information ADD activated BOOLEAN");
                    database.execSQL("UPDATE information set activated = 0");
                    database.execSQL("UPDATE information set scheme_version = 2");
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            if (oldVersion < 3) {
                try {
                    database.beginTransaction();
                    database.execSQL("ALTER TABLE information ADD super_properties TEXT");
                    database.execSQL("ALTER TABLE information ADD app_activated BOOLEAN");
                    database.execSQL("UPDATE information set app_activated=0,super_properties='{}'");
                    database.execSQL("UPDATE information set scheme_version = 3");
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.warn(LOG_TAG, "Upgrading abort: " + e.getLocalizedMessage());
                } finally {
                    database.endTransaction();
                }
            }
            if (oldVersion < 4) {
                try {
                    database.beginTransaction();
                    database.execSQL("ALTER TABLE information ADD user_id TEXT");
                    database.execSQL("UPDATE information set user_id=''");
                    database.execSQL("UPDATE information set scheme_version = 4");
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.warn(LOG_TAG, "Upgrading abort: " + e.getLocalizedMessage());
                } finally {
                    database.endTransaction();
                }
            }
            if (oldVersion < 5) {
                try {
                    database.beginTransaction();
                    database.execSQL("ALTER TABLE events ADD upload_times INTEGER DEFAULT 0");
                    database.execSQL("UPDATE information set scheme_version = 5");
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.warn(LOG_TAG, "Upgrading abort: " + e.getLocalizedMessage());
                } finally {
                    database.endTransaction();
                }
            }
        }
    }


    /**
     * A NULL or empty stored value comes back as "{}", so callers get JSON object text either way.
     */
    public String getSuperProperties() {
        Cursor cursor = database.query("information", new String[]{"super_properties"}, null, null, null, null, null);
        String json = "{}";
        if (cursor != null) {
            cursor.moveToFirst();
            json = cursor.getString(0);
            cursor.close();
        }
        if (json == null || json.equals("")) {
            json = "{}";
        }
        return json;
    }

    boolean setSuperProperties(String json) {
        ContentValues value = new ContentValues();
        value.put("super_properties", json);
        return database.update("information", value, null, null) > 0;
    }

    /**
     * True only when the stored flag equals 1.
     */
    boolean isActivated() {
        Cursor cursor = database.query("information", new String[]{"activated"}, null, null, null, null, null);
        int flag = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            flag = cursor.getInt(0);
            cursor.close();
        }

        return flag == 1;
    }

    /**
     * Sets the flag to 1; no method here sets it back to 0.
     */
    boolean setActivated() {
        ContentValues value = new ContentValues();
        value.put("activated", 1);
        return database.update("information", value, null, null) > 0;
    }

    /**
     * Same check as isActivated, on the separate app_activated column.
     */
    boolean isAppActivated() {
        Cursor cursor = database.query("information", new String[]{"app_activated"}, null, null, null, null, null);
        int flag = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            flag = cursor.getInt(0);
            cursor.close();
        }
        return flag == 1;
    }

    boolean setAppActivated() {
        ContentValues value = new ContentValues();
        value.put("app_activated", 1);
        return database.update("information", value, null, null) > 0;
    }
}
