/*
 * Keeps the service's events and per-package settings in one SQLite database with two tables. Rows
 * in events are written with replace-on-duplicate semantics. They are read back in event-id order
 * and deleted one at a time or by age. Their source column can be rewritten for a whole session at
 * once. Rows in packages hold one row per package, created lazily by an update-then-insert helper
 * whenever a config, traffic count or reset time is first written.
 */
package com.meizu.statsapp.v3.lib.plugin.vccoffline.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meizu.statsapp.v3.lib.plugin.emitter.EmittableEvents;
import com.meizu.statsapp.v3.lib.plugin.emitter.EmitterConfig;
import com.meizu.statsapp.v3.lib.plugin.emitter.EventBean;
import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;
import com.meizu.statsapp.v3.lib.plugin.utils.log.Logger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's store: every package's events, keyed by (package name, the app's event id), and
 * each package's config, mobile traffic counter and the time that counter was last reset.
 */
public class EventStore extends SQLiteOpenHelper {
    private static final String TAG = EventStore.class.getSimpleName();
    private static final String EVENTS = "events";
    private static final String PACKAGES = "packages";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long OLD_EVENT_MILLIS = 7 * 24 * 60 * 60 * 1000L;

    public EventStore(Context context) {
        // Schema version 1; onUpgrade is empty, so raising this number alone changes no table.
        super(context, "vcc_offline_stats.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key lets two packages use the same event id, while a repeated (package,
        // id) pair replaces the earlier row.
        db.execSQL("CREATE TABLE " + EVENTS + " (package_name TEXT NOT NULL, event_id INTEGER NOT NULL, "
                + "payload TEXT NOT NULL, session_id TEXT, source TEXT, insert_time INTEGER NOT NULL, "
                + "PRIMARY KEY (package_name, event_id))");
        // Serves updateEventSource, whose WHERE clause filters on session_id alone, across all
        // packages.
        db.execSQL("CREATE INDEX events_session ON " + EVENTS + " (session_id)");
        // The defaults mean a row first created by insertEmitterConfig reads traffic 0 and last
        // reset 0 until those are written.
        db.execSQL("CREATE TABLE " + PACKAGES + " (package_name TEXT PRIMARY KEY, config TEXT, "
                + "traffic INTEGER NOT NULL DEFAULT 0, last_reset_time INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the event, replacing one with the same package and id. Returns the row id, -1 on
     * failure.
     */
    public long insertEvent(String packageName, long eventId, TrackerPayload payload) {
        // An exception from opening the database or from the payload is reported as -1, the same
        // value insertWithOnConflict gives on failure.
        try {
            return insert(getWritableDatabase(), packageName, eventId, payload);
        } catch (Exception e) {
            Logger.w(TAG, "insertEvent failed: " + e);
            return -1;
        }
    }

    /**
     * Stores all the events in one transaction: all or none.
     */
    public boolean bulkInsertEvent(String packageName, List<Long> eventIds, List<TrackerPayload> payloads) {
        // eventIds and payloads are paired by index; if payloads is shorter, get throws, the catch
        // returns false and the batch rolls back. An empty eventIds commits nothing and returns
        // true.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < eventIds.size(); i++) {
                // Returning before setTransactionSuccessful makes endTransaction roll back the
                // rows already inserted in this batch.
                if (insert(db, packageName, eventIds.get(i), payloads.get(i)) == -1) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.w(TAG, "bulkInsertEvent failed: " + e);
            return false;
        } finally {
            // Runs on every path and commits only when the transaction was marked successful.
            db.endTransaction();
        }
    }

    /**
     * Has no exception handling of its own; both callers catch around it.
     */
    private long insert(SQLiteDatabase db, String packageName, long eventId, TrackerPayload payload) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("event_id", eventId);
        // The whole payload is kept as text; sid and source are also copied into their own columns
        // so they can be filtered and rewritten without parsing the JSON.
        values.put("payload", payload.toString());
        values.put("session_id", payload.getString("sid"));
        values.put("source", payload.getString("source"));
        // Set on every write, including a replace, so replacing an event restarts its seven-day
        // age.
        values.put("insert_time", System.currentTimeMillis());
        // CONFLICT_REPLACE deletes the old (package, id) row and inserts the new one; the result
        // is the new row id or -1.
        return db.insertWithOnConflict(EVENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * All of the package's events, by event id.
     */
    public EmittableEvents getEmittableEvents(String packageName) {
        List<TrackerPayload> payloads = new ArrayList<TrackerPayload>();
        List<Long> eventIds = new ArrayList<Long>();
        // source is read from its own column rather than from the payload text, because
        // updateEventSource rewrites only that column.
        Cursor cursor = getReadableDatabase().query(EVENTS, new String[]{"event_id", "payload", "source"},
                "package_name = ?", new String[]{packageName}, null, null, "event_id ASC");
        try {
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);
                payloads.add(EventBean.toPayload(new EventBean(eventId, cursor.getString(1), cursor.getString(2))));
                // The two lists stay parallel: eventIds[i] is the id of payloads[i].
                eventIds.add(eventId);
            }
        } finally {
            // Closed even if building a payload throws.
            cursor.close();
        }
        return new EmittableEvents(payloads, eventIds);
    }

    public long getEventsCountForPackageName(String packageName) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), EVENTS, "package_name = ?", new String[]{packageName});
    }

    public void removeEvent(String packageName, long eventId) {
        // The id is bound as text; the column's INTEGER affinity converts it for the comparison.
        // Deleting an absent row is a no-op.
        getWritableDatabase().delete(EVENTS, "package_name = ? AND event_id = ?",
                new String[]{packageName, String.valueOf(eventId)});
    }

    /**
     * Deletes the package's events stored more than seven days ago.
     */
    public void clearOldEventsIfNecessary(String packageName) {
        // Example: now = 1,000,000,000,000 gives before = 999,395,200,000, and rows with
        // insert_time strictly below that are deleted.
        long before = System.currentTimeMillis() - OLD_EVENT_MILLIS;
        int count = getWritableDatabase().delete(EVENTS, "package_name = ? AND insert_time < ?",
                new String[]{packageName, String.valueOf(before)});
        Logger.d(TAG, "clearOldEventsIfNecessary, " + packageName + " deleted: " + count);
    }

    /**
     * The packages that have stored events.
     */
    public List<String> getPackageNames() {
        List<String> packageNames = new ArrayList<String>();
        // distinct=true lists each package once. Only the events table is queried, so a package
        // with a config but no events is not listed.
        Cursor cursor = getReadableDatabase().query(true, EVENTS, new String[]{"package_name"},
                null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                packageNames.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return packageNames;
    }

    public void insertEmitterConfig(String packageName, EmitterConfig emitterConfig) {
        ContentValues values = new ContentValues();
        // Stored as EmitterConfig's toString text and parsed back with EmitterConfig.fromJson in
        // getEmitterConfig, so the two must agree on the format.
        values.put("config", emitterConfig.toString());
        updatePackage(packageName, values);
    }

    /**
     * The package's config, null when none is stored.
     */
    public EmitterConfig getEmitterConfig(String packageName) {
        String config = getPackageColumn(packageName, "config");
        try {
            // Unparsable config text is logged and treated like a missing one.
            return config == null ? null : EmitterConfig.fromJson(config);
        } catch (JSONException e) {
            Logger.w(TAG, "getEmitterConfig failed: " + e);
            return null;
        }
    }

    public int getTraffic(String packageName) {
        String traffic = getPackageColumn(packageName, "traffic");
        // With no package row the result is 0; with a row the column is NOT NULL, so its integer
        // text is parsed.
        return traffic == null ? 0 : Integer.parseInt(traffic);
    }

    public void updateTraffic(String packageName, int traffic) {
        ContentValues values = new ContentValues();
        values.put("traffic", traffic);
        updatePackage(packageName, values);
    }

    /**
     * When the package's traffic counter was last reset, 0 when never.
     */
    public long getLastResetTime(String packageName) {
        String lastResetTime = getPackageColumn(packageName, "last_reset_time");
        return lastResetTime == null ? 0 : Long.parseLong(lastResetTime);
    }

    public void updateLastResetTime(String packageName, long lastResetTime) {
        ContentValues values = new ContentValues();
        values.put("last_reset_time", lastResetTime);
        updatePackage(packageName, values);
    }

    /**
     * Sets the source of every stored event of the session. True when any event was updated.
     */
    public boolean updateEventSource(String sessionId, String source) {
        ContentValues values = new ContentValues();
        values.put("source", source);
        // Touches rows of every package with that session id; rows stored with a null session_id
        // never match.
        return getWritableDatabase().update(EVENTS, values, "session_id = ?", new String[]{sessionId}) > 0;
    }

    private String getPackageColumn(String packageName, String column) {
        // Every column comes back as a string whatever its type; null when the package has no row,
        // or when the column is NULL (only config can be).
        Cursor cursor = getReadableDatabase().query(PACKAGES, new String[]{column},
                "package_name = ?", new String[]{packageName}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * synchronized makes the update-then-insert step atomic for threads sharing this instance.
     * Without it, two first writes for a package could both find no row, and the second insert
     * would fail on the primary key.
     */
    private synchronized void updatePackage(String packageName, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(PACKAGES, values, "package_name = ?", new String[]{packageName}) == 0) {
            // This mutates the caller's ContentValues, adding the key only for the insert path.
            values.put("package_name", packageName);
            // A new row gets only the given column; the rest take their defaults (traffic 0,
            // last_reset_time 0, config NULL).
            db.insert(PACKAGES, null, values);
        }
    }
}
